package com.gardalio.mobile.android.fragments;

import android.view.MotionEvent;
import android.view.View;

/**
 * A tap on the expiry year field opens the expiry picker; the touch is consumed,
 * so the keyboard does not open.
 */
class ExpYearTouchListener implements View.OnTouchListener {

	private final CreditCardDetailsFragment fragment;

	ExpYearTouchListener(CreditCardDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			fragment.showExpiryPicker();
		}
		return true;
	}
}
