package com.gardalio.mobile.android.fragments.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.bizdata.Account;
import com.gardalio.mobile.android.bizdata.AccountManager;

/**
 * Asks for a new name for the account named by "bundle_key_account_key". OK reports
 * onDialogResult with the typed name as "new_name"; a blank name reports nothing.
 */
public class EditAccountNameDialog extends BaseDialogFragment
{
	private EditText nameField;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_field, null);
		nameField = (EditText) contentView.findViewById(R.id.edit_field);
		Account account = AccountManager.getInstance().getAccount(getArguments().getString("bundle_key_account_key"));
		if (account != null && savedInstanceState == null)
		{
			nameField.setText(account.getName());
		}
		getArguments().putString(ARG_TITLE, getString(R.string.menu_edit_account_name));
		getArguments().putString(ARG_BUTTON1, getString(R.string.ok));
		getArguments().putString(ARG_BUTTON2, getString(R.string.cancel));
		getArguments().putBoolean(ARG_USE_CUSTOM_VIEW, true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which != DialogInterface.BUTTON_POSITIVE)
		{
			super.onClick(dialog, which);
			return;
		}
		String name = nameField.getText().toString().trim();
		DialogListener listener = getDialogListener();
		if (listener != null && name.length() > 0)
		{
			Bundle result = new Bundle();
			result.putString("new_name", name);
			listener.onDialogResult(getDialogId(), result);
		}
	}
}
