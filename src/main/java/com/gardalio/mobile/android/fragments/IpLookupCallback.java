/*
 * Receives the result of the sign-on host lookup for an account being opened, and either reports
 * the failure or hands the address check back to the accounts list. The constructor captures the
 * URL, IP root and provider info when the lookup starts, so checkIpAndOpen later gets exactly
 * those values.
 */
package com.gardalio.mobile.android.fragments;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.backup.IpLookupListener;
import com.gardalio.mobile.android.backup.IpLookupResult;
import com.gardalio.mobile.android.fragments.dialogs.DialogHelper;
import com.gardalio.mobile.android.webservice.ProviderInfo;

/**
 * Continues opening an account once the sign-on host is resolved: the list then checks the address
 * against the provider's good IPs.
 */
class IpLookupCallback implements IpLookupListener
{
	final AccountsListFragment fragment;
	final String url;
	final String ipRoot;
	final ProviderInfo result;

	IpLookupCallback(AccountsListFragment f, String url, String ipRoot, ProviderInfo result)
	{
		this.fragment = f;
		this.url = url;
		this.ipRoot = ipRoot;
		this.result = result;
	}

	@Override
	public void onIpLookupFinished(IpLookupResult lookup)
	{
		// Hidden before either branch, so no progress dialog stays open after a failed lookup.
		DialogHelper.hideProgress(fragment.getSherlockActivity());
		if (lookup.isFailed())
		{
			DialogHelper.showAlert(fragment.getSherlockActivity(), "IP Check", "Error finding IP", R.string.ok, 0, 0, 0, true);
		}
		else
		{
			fragment.checkIpAndOpen(url, ipRoot, result);
		}
	}
}
