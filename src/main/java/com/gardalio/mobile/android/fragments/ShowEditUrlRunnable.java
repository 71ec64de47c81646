package com.gardalio.mobile.android.fragments;

/**
 * Shows the login URL editor for the selected account once the context menu has closed.
 */
class ShowEditUrlRunnable implements Runnable
{
	final AccountsListFragment fragment;

	ShowEditUrlRunnable(AccountsListFragment f)
	{
		fragment = f;
	}

	@Override
	public void run()
	{
		fragment.showEditUrlDialog();
	}
}
