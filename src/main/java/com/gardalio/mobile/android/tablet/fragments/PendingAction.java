package com.gardalio.mobile.android.tablet.fragments;

/** An action to be executed. **/
interface PendingAction
{
	/**
	 * An implementation may remove itself from its owner afterwards, as AccountAction does.
	 */
	void execute();
}
