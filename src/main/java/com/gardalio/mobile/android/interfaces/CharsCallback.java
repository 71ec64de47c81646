package com.gardalio.mobile.android.interfaces;

/**
 * Outcome of a stored-PIN check; on success pin is the char[] PIN, on failure null.
 */
public interface CharsCallback {

	void onResult(boolean success, Object pin);
}
