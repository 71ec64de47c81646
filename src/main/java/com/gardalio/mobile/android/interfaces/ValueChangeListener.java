package com.gardalio.mobile.android.interfaces;

/**
 * Told the new value of a picker, as text, after every change.
 */
public interface ValueChangeListener {

	void onValueChanged(String value);
}
