package com.gardalio.mobile.android.fragments;

import com.gardalio.mobile.android.bizdata.Account;

import java.util.Comparator;

/**
 * Orders the accounts list by name, ignoring case.
 */
class AccountComparator implements Comparator<Account>
{
	/**
	 * The list being sorted; the order does not depend on it.
	 */
	final AccountsListFragment fragment;

	AccountComparator(AccountsListFragment host)
	{
		fragment = host;
	}

	@Override
	public int compare(Account lhs, Account rhs)
	{
		return lhs.getName().compareToIgnoreCase(rhs.getName());
	}
}
