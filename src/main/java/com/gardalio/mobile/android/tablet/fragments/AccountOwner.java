package com.gardalio.mobile.android.tablet.fragments;

/** Runs the account actions it queued (AccountAction) and forgets each once it has run. **/
interface AccountOwner
{
	void handleAccountAction(String label, boolean enabled, String token);

	void removePendingAction(PendingAction action);
}
