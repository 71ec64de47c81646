package com.gardalio.mobile.android.interfaces;

/**
 * A screen part that handles the back key itself.
 */
public interface BackPressHandler
{
	/**
	 * @return true if back was handled here, false for the default behaviour
	 */
	boolean onBackPressed();
}
