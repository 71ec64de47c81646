package com.gardalio.mobile.android.interfaces;

/**
 * Receives the keys of a PinPad: a digit, delete (one digit back) and clear (all digits).
 */
public interface KeypadListener {

	void onDelete();

	void onClear();

	void onDigit(char digit);
}
