package com.gardalio.mobile.android.fragments;

import android.widget.EditText;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.interfaces.DateSelectListener;

/**
 * Writes the date confirmed in the expiry picker into the form's month and year fields.
 */
class ExpiryDateListener implements DateSelectListener {

	private final CreditCardDetailsFragment fragment;

	ExpiryDateListener(CreditCardDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onDateSelected(int month, int year) {
		((EditText) fragment.rootView.findViewById(R.id.expMonth)).setText(String.valueOf(month));
		((EditText) fragment.rootView.findViewById(R.id.expYear)).setText(String.valueOf(year));
	}
}
