package com.gardalio.mobile.android.fragments;

/**
 * Shows the selected account's credentials once the context menu has closed.
 */
class ShowCredentialsRunnable implements Runnable
{
	final AccountsListFragment fragment;

	ShowCredentialsRunnable(AccountsListFragment f)
	{
		fragment = f;
	}

	@Override
	public void run()
	{
		fragment.showAccountDialog();
	}
}
