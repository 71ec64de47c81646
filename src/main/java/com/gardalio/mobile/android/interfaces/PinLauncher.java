package com.gardalio.mobile.android.interfaces;

/**
 * Opens the PIN entry screen.
 */
public interface PinLauncher {

	void launch();
}
