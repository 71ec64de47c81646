package com.gardalio.mobile.android.fragments;

import android.view.MotionEvent;
import android.view.View;

/**
 * A tap on the card number field opens the keypad screen. The touch is consumed, so the field
 * never takes focus from it and the focus listener does not open the keypad a second time.
 */
class CardNumberTouchListener implements View.OnTouchListener {

	private final CreditCardDetailsFragment fragment;

	CardNumberTouchListener(CreditCardDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			CardNumberFocusListener.startNumberEntry(fragment);
		}
		return true;
	}
}
