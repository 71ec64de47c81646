package com.gardalio.mobile.android.fragments;

/**
 * The expiry year field opens the expiry picker when it gains focus, as the month field does.
 */
class ExpYearFocusListener extends ExpMonthFocusListener {

	ExpYearFocusListener(CreditCardDetailsFragment fragment) {
		super(fragment);
	}
}
