/*
 * Gives subclasses a one-field edit dialog on top of BaseDialogFragment. onCreate inflates and
 * fills the field, and sets the title, OK, Cancel and the custom-view flag before the base
 * onCreate runs. onClick replaces the OK report with a bundle holding only the trimmed text.
 * Subclasses supply the title, the result key and the starting text.
 */
package com.gardalio.mobile.android.fragments.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.gardalio.mobile.android.R;

/**
 * A dialog with one text field, starting from initialText(). OK reports onDialogResult with the
 * typed text under resultKey(); a blank entry reports nothing.
 */
public abstract class EditFieldDialog extends BaseDialogFragment
{
	protected EditText field;

	protected abstract int getTitleId();

	protected abstract String getResultKey();

	protected abstract String getInitialText();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_field, null);
		field = (EditText) contentView.findViewById(R.id.edit_field);
		String text = getInitialText();
		if (text != null && savedInstanceState == null)
		{
			field.setText(text);
		}
		getArguments().putString(ARG_TITLE, getString(getTitleId()));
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
		// Trimming makes a field of only spaces count as blank: "  " becomes "" and nothing is
		// reported. The shown extras are not passed on here; the new bundle takes their place.
		String text = field.getText().toString().trim();
		DialogListener listener = getDialogListener();
		if (listener != null && text.length() > 0)
		{
			Bundle result = new Bundle();
			result.putString(getResultKey(), text);
			listener.onDialogResult(getDialogId(), result);
		}
	}
}
