package com.gardalio.mobile.android.fragments;

import android.view.View;

/**
 * The expiry month field opens the expiry picker when it gains focus.
 */
class ExpMonthFocusListener implements View.OnFocusChangeListener {

	private final CreditCardDetailsFragment fragment;

	ExpMonthFocusListener(CreditCardDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			fragment.showExpiryPicker();
		}
	}
}
