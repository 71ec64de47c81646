/*
 * Turns a click on the expiration dialog's confirm button into a one-based month and a year, hands
 * both to the dialog's DateSelectListener and closes the dialog.
 */
package com.gardalio.mobile.android.fragments;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener
{
	final ExpirationDateDialog dialog;

	ConfirmClickListener(ExpirationDateDialog expirationdatedialog)
	{
		this.dialog = expirationdatedialog;
	}

	@Override
	public void onClick(View view)
	{
		// month picker values are zero-based
		this.dialog.listener.onDateSelected(1 + this.dialog.monthPicker.getValue(), this.dialog.yearPicker.getValue());
		this.dialog.getDialog().dismiss();
	}
}
