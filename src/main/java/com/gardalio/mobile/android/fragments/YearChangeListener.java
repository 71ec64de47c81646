/*
 * Stores the year picker's new value as the dialog's selected year, then updates the arrows; a
 * non-numeric string makes Integer.parseInt throw NumberFormatException.
 */
package com.gardalio.mobile.android.fragments;

import com.gardalio.mobile.android.interfaces.ValueChangeListener;

class YearChangeListener implements ValueChangeListener
{
	final ExpirationDateDialog dialog;

	YearChangeListener(ExpirationDateDialog expirationdatedialog)
	{
		this.dialog = expirationdatedialog;
	}

	@Override
	public void onValueChanged(String s)
	{
		this.dialog.selectedYear = Integer.parseInt(s);
		this.dialog.updateArrows();
	}
}
