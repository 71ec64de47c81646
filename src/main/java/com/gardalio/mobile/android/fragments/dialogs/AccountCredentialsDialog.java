/*
 * Builds a custom body for the base dialog before BaseDialogFragment.onCreate runs. It looks up
 * the account and decrypts its secrets, then writes the name, the OK label and the custom-view
 * flag into the arguments that onCreateDialog reads.
 */
package com.gardalio.mobile.android.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.bizdata.Account;
import com.gardalio.mobile.android.bizdata.AccountManager;
import com.gardalio.mobile.android.security.PinSecurityManager;

/**
 * Shows the user name and password of the account named by "bundle_key_account_key", decrypted
 * with the session's vault key, under the account's name.
 */
public class AccountCredentialsDialog extends BaseDialogFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Account account = AccountManager.getInstance().getAccount(getArguments().getString("bundle_key_account_key"));
		contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_account_credentials, null);
		// With no matching account, the fields stay as inflated and no title is written here, but
		// the dialog still opens with OK.
		if (account != null)
		{
			account.decryptSecrets(PinSecurityManager.getInstance().getSessionData());
			getArguments().putString(ARG_TITLE, account.getName());
			((TextView) contentView.findViewById(R.id.credentials_username)).setText(toText(account.getUsername().getValue()));
			((TextView) contentView.findViewById(R.id.credentials_password)).setText(toText(account.getPassword().getValue()));
		}
		getArguments().putString(ARG_BUTTON1, getString(R.string.ok));
		getArguments().putBoolean(ARG_USE_CUSTOM_VIEW, true);
		super.onCreate(savedInstanceState);
	}

	/**
	 * A null secret shows as an empty field.
	 */
	private static String toText(char[] chars)
	{
		return (chars == null) ? "" : new String(chars);
	}
}
