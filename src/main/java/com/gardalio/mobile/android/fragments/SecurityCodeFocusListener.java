/*
 * Starts the keypad screen for the security code when its field gains focus. startCodeEntry is
 * shared with the tap listener, so both paths build the same request.
 */
package com.gardalio.mobile.android.fragments;

import android.content.Intent;
import android.view.View;

import com.gardalio.mobile.android.activity.CreditCardNumberEntryActivity;

/**
 * The security code field opens the keypad screen when it gains focus; the code comes back as
 * CC_SEC_CODE_REQUEST.
 */
class SecurityCodeFocusListener implements View.OnFocusChangeListener {

	private final CreditCardDetailsFragment fragment;

	SecurityCodeFocusListener(CreditCardDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			startCodeEntry(fragment);
		}
	}

	static void startCodeEntry(CreditCardDetailsFragment fragment) {
		Intent i = new Intent(fragment.getActivity(), CreditCardNumberEntryActivity.class);
		i.putExtra("requestCode", CreditCardDetailsFragment.CC_SEC_CODE_REQUEST);
		// Gives the keypad the code the fragment already holds, under "alreadyEntered"; the answer
		// comes back to this fragment under the same request code.
		i.putExtra("alreadyEntered", fragment.securityCode);
		fragment.startActivityForResult(i, CreditCardDetailsFragment.CC_SEC_CODE_REQUEST);
	}
}
