/*
 * Edits a login URL with a URI keyboard; the title, result key and starting text come from the
 * overrides below.
 */
package com.gardalio.mobile.android.fragments.dialogs;

import android.os.Bundle;
import android.text.InputType;

import com.gardalio.mobile.android.R;

/** Asks for a new login URL, starting from "current_url"; reports it as "new_url". */
public class EditUrlDialog extends EditFieldDialog
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, because that is where field is created.
		field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
	}

	@Override
	protected int getTitleId()
	{
		return R.string.menu_edit_login_url;
	}

	@Override
	protected String getResultKey()
	{
		return "new_url";
	}

	@Override
	protected String getInitialText()
	{
		return getArguments().getString("current_url");
	}
}
