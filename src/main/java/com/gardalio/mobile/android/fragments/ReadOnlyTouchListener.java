package com.gardalio.mobile.android.fragments;

import android.view.MotionEvent;
import android.view.View;

/**
 * A tap on a field of the read-only card form sends that field's value to the page.
 */
class ReadOnlyTouchListener implements View.OnTouchListener {

	private final CreditCardDetailsFragment fragment;

	ReadOnlyTouchListener(CreditCardDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			fragment.highlightField(v);
		}
		return true;
	}
}
