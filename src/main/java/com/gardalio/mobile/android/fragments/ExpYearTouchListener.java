package com.gardalio.mobile.android.fragments;

/**
 * A tap on the expiry year field opens the expiry picker, as on the month field; the touch is
 * consumed, so the keyboard does not open.
 */
class ExpYearTouchListener extends ExpMonthTouchListener {

	ExpYearTouchListener(CreditCardDetailsFragment fragment) {
		super(fragment);
	}
}
