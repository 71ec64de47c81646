package com.gardalio.mobile.android.activity;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.interfaces.PinLengthListener;

/**
 * Enables Save on the card keypad screen once enough digits are entered: 12 for a card number,
 * 3 for a security code, 1 otherwise.
 */
class CardNumberBoxListener implements PinLengthListener {

	private final CreditCardNumberEntryActivity activity;

	CardNumberBoxListener(CreditCardNumberEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLengthChanged(int length) {
		int entered = 0;
		for (char c : activity.digits) {
			if (c != 0) {
				entered++;
			}
		}
		int needed = activity.entryMode == 12 ? 12 : (activity.entryMode == 3 ? 3 : 1);
		activity.findViewById(R.id.save).setEnabled(entered >= needed);
	}
}
