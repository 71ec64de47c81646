/*
 * Re-checks the year picker's arrow state on any month change; the new value string is not used.
 */
package com.gardalio.mobile.android.fragments;

import com.gardalio.mobile.android.interfaces.ValueChangeListener;

class MonthChangeListener implements ValueChangeListener
{
	final ExpirationDateDialog dialog;

	MonthChangeListener(ExpirationDateDialog expirationdatedialog)
	{
		this.dialog = expirationdatedialog;
	}

	@Override
	public void onValueChanged(String s)
	{
		this.dialog.updateArrows();
	}
}
