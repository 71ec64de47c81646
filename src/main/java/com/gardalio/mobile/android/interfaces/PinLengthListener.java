package com.gardalio.mobile.android.interfaces;

/**
 * Told the number of digits in a PIN box after every add, delete or clear.
 */
public interface PinLengthListener {

	void onLengthChanged(int length);
}
