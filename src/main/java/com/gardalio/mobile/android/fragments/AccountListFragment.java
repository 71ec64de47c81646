package com.gardalio.mobile.android.fragments;

import android.content.Intent;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.fragments.dialogs.DialogHelper;
import com.gardalio.mobile.android.webservice.DbIdLookup;

/**
 * The accounts tab. Adding an account shows the type chooser in place of the list; the browser is
 * started as an activity. The tablet list overrides these hooks.
 */
public class AccountListFragment extends AccountsListFragment
{
	/**
	 * Set when a sync import changed the stored accounts; the list reloads on its next resume.
	 */
	public static boolean dataChanged = false;

	@Override
	public void onResume()
	{
		if (dataChanged)
		{
			dataChanged = false;
			refreshNeeded = true;
		}
		super.onResume();
	}

	@Override
	protected void addAccount()
	{
		showAddAccount();
	}

	/**
	 * Replaces the list with the account type chooser.
	 */
	protected void showAddAccount()
	{
		super.addAccount();
	}

	@Override
	protected void launchIntent(Intent i)
	{
		onIntentSelected(i);
	}

	@Override
	protected void launchIntentForResult(Intent i, int code)
	{
		onIntentSelectedForResult(i, code);
	}

	protected void onIntentSelected(Intent intent)
	{
		super.launchIntent(intent);
	}

	protected void onIntentSelectedForResult(Intent intent, int requestId)
	{
		super.launchIntentForResult(intent, requestId);
	}

	/**
	 * No partner account is saved yet: the partner provider is looked up, and its answer
	 * (onResult) starts recording a new partner login.
	 */
	@Override
	public void showNoAccounts()
	{
		DialogHelper.hideProgress(getSherlockActivity());
		DbIdLookup.lookupByDbId(getString(R.string.partner_db_id), getSherlockActivity(), this, "");
	}
}
