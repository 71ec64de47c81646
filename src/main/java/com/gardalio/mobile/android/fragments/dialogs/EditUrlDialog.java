package com.gardalio.mobile.android.fragments.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.gardalio.mobile.android.R;

/**
 * Asks for a new login URL, starting from "current_url". OK reports onDialogResult with the typed
 * URL as "new_url"; a blank URL reports nothing.
 */
public class EditUrlDialog extends BaseDialogFragment
{
	private EditText urlField;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_field, null);
		urlField = (EditText) contentView.findViewById(R.id.edit_field);
		urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		if (savedInstanceState == null)
		{
			urlField.setText(getArguments().getString("current_url"));
		}
		getArguments().putString(ARG_TITLE, getString(R.string.menu_edit_login_url));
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
		String url = urlField.getText().toString().trim();
		DialogListener listener = getDialogListener();
		if (listener != null && url.length() > 0)
		{
			Bundle result = new Bundle();
			result.putString("new_url", url);
			listener.onDialogResult(getDialogId(), result);
		}
	}
}
