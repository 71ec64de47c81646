package com.gardalio.mobile.android.fragments;

import android.view.MotionEvent;
import android.view.View;

/**
 * A tap on the security code field opens the keypad screen; the touch is consumed like the card
 * number's.
 */
class SecurityCodeTouchListener implements View.OnTouchListener {

	private final CreditCardDetailsFragment fragment;

	SecurityCodeTouchListener(CreditCardDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			SecurityCodeFocusListener.startCodeEntry(fragment);
		}
		return true;
	}
}
