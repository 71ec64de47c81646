package com.gardalio.mobile.android.activity;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.interfaces.PinLengthListener;

/**
 * Enables the submit button of the PIN screen from four digits on.
 */
class EnterPinBoxListener implements PinLengthListener {
	final EnterPinActivity owner;

	EnterPinBoxListener(EnterPinActivity activity) {
		owner = activity;
	}

	@Override
	public void onLengthChanged(int length) {
		owner.findViewById(R.id.create_pin_button).setEnabled(length >= 4);
	}
}
