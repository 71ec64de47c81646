package com.gardalio.mobile.android.fragments.dialogs;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.bizdata.Account;
import com.gardalio.mobile.android.bizdata.AccountManager;

/** Asks for a new name for the account named by "bundle_key_account_key"; reports it as "new_name". */
public class EditAccountNameDialog extends EditFieldDialog
{
	@Override
	protected int getTitleId()
	{
		return R.string.menu_edit_account_name;
	}

	@Override
	protected String getResultKey()
	{
		return "new_name";
	}

	@Override
	protected String getInitialText()
	{
		Account account = AccountManager.getInstance().getAccount(getArguments().getString("bundle_key_account_key"));
		return account == null ? null : account.getName();
	}
}
