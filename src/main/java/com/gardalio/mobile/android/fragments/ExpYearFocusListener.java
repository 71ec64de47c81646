package com.gardalio.mobile.android.fragments;

import android.view.View;

/**
 * The expiry year field opens the expiry picker when it gains focus.
 */
class ExpYearFocusListener implements View.OnFocusChangeListener {

	private final CreditCardDetailsFragment fragment;

	ExpYearFocusListener(CreditCardDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			fragment.showExpiryPicker();
		}
	}
}
