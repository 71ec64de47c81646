package com.gardalio.mobile.android.backup;

/**
 * Told on the UI thread when an IpLookupTask has resolved (or failed to resolve) its host.
 */
public interface IpLookupListener
{
	void onIpLookupFinished(IpLookupResult result);
}
