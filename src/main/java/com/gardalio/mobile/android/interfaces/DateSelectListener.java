package com.gardalio.mobile.android.interfaces;

/**
 * Told the confirmed date of the expiry picker: month 1 to 12 and the full year.
 */
public interface DateSelectListener {

	void onDateSelected(int month, int year);
}
