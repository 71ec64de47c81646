package com.gardalio.mobile.android.fragments.dialogs;

import android.os.Bundle;

/**
 * Receives the button a dialog was closed with, by the request code the dialog was shown with,
 * together with the extras it was shown with (or the data the dialog returns).
 */
public interface DialogListener
{
	/** The first button (for example OK). */
	void onDialogResult(int requestCode, Bundle extraData);

	/** The second button. */
	void onDialogNegative(int requestCode, Bundle extraData);

	/** The third button. */
	void onDialogPositive(int requestCode, Bundle extraData);

	/** Closed with back or a touch outside, without a button. */
	void onDialogCancel(int requestCode, Bundle extraData);
}
