package com.gardalio.mobile.android.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.activity.CreditCardNumberEntryActivity;

/**
 * The card number field opens the keypad screen when it gains focus; the number comes back as
 * CC_NUMBER_REENTRY_REQUEST.
 */
class CardNumberFocusListener implements View.OnFocusChangeListener {

	private final CreditCardDetailsFragment fragment;

	CardNumberFocusListener(CreditCardDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			startNumberEntry(fragment);
		}
	}

	/** Starts the keypad with the digits so far and the selected type, which sets the length. */
	static void startNumberEntry(CreditCardDetailsFragment fragment) {
		Intent i = new Intent(fragment.getActivity(), CreditCardNumberEntryActivity.class);
		i.putExtra("requestCode", CreditCardDetailsFragment.CC_NUMBER_REENTRY_REQUEST);
		i.putExtra("alreadyEntered", fragment.cardNumber);
		Spinner type = (Spinner) fragment.rootView.findViewById(R.id.cardType);
		i.putExtra("creditCardType", (String) type.getSelectedItem());
		fragment.startActivityForResult(i, CreditCardDetailsFragment.CC_NUMBER_REENTRY_REQUEST);
	}
}
