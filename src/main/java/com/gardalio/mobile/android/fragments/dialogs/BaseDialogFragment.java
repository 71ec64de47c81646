package com.gardalio.mobile.android.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * The app's dialog. Its arguments give the title, message, up to three button labels, an icon,
 * the "dialogId" (request code) and extras. A button reports to the host activity's
 * DialogListener: the first as onDialogResult, the second as onDialogNegative, the third as
 * onDialogPositive; back or a touch outside as onDialogCancel, each with the dialogId and the
 * extras. With "useCustomView" set, contentView (set by a subclass before onCreate) is the
 * dialog's body.
 */
public class BaseDialogFragment extends SherlockDialogFragment implements DialogInterface.OnClickListener
{
	static final String ARG_TITLE = "title";
	static final String ARG_MESSAGE = "message";
	static final String ARG_BUTTON1 = "button1";
	static final String ARG_BUTTON2 = "button2";
	static final String ARG_BUTTON3 = "button3";
	static final String ARG_ICON = "icon";
	static final String ARG_EXTRAS = "extras";
	static final String ARG_PROGRESS = "progress";
	public static final String ARG_DIALOG_ID = "dialogId";
	public static final String ARG_USE_CUSTOM_VIEW = "useCustomView";

	protected View contentView;

	public static BaseDialogFragment newInstance(String title, String message, String button1, String button2, int dialogId)
	{
		BaseDialogFragment dialog = new BaseDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		args.putString(ARG_BUTTON1, button1);
		args.putString(ARG_BUTTON2, button2);
		args.putInt(ARG_DIALOG_ID, dialogId);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Shows this dialog under the tag of its id, which DialogHelper.dismissDialog finds.
	 */
	public void showDialog(FragmentManager manager, int dialogId)
	{
		if (getArguments() == null)
		{
			setArguments(new Bundle());
		}
		getArguments().putInt(ARG_DIALOG_ID, dialogId);
		manager.beginTransaction().add(this, DialogHelper.tagFor(dialogId)).commitAllowingStateLoss();
		DialogHelper.runPending(manager);
	}

	protected int getDialogId()
	{
		return (getArguments() != null) ? getArguments().getInt(ARG_DIALOG_ID) : 0;
	}

	/**
	 * The host activity, if it listens for dialog results; null otherwise.
	 */
	protected DialogListener getDialogListener()
	{
		FragmentActivity activity = getActivity();
		return (activity instanceof DialogListener) ? (DialogListener) activity : null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = (getArguments() != null) ? getArguments() : new Bundle();

		if (args.getBoolean(ARG_PROGRESS))
		{
			ProgressDialog progress = new ProgressDialog(getActivity());
			progress.setIndeterminate(true);
			progress.setMessage(args.getString(ARG_MESSAGE));
			return progress;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (args.getString(ARG_TITLE) != null)
		{
			builder.setTitle(args.getString(ARG_TITLE));
		}
		if (args.getBoolean(ARG_USE_CUSTOM_VIEW) && contentView != null)
		{
			builder.setView(contentView);
		}
		else if (args.getString(ARG_MESSAGE) != null)
		{
			builder.setMessage(args.getString(ARG_MESSAGE));
		}
		if (args.getInt(ARG_ICON) != 0)
		{
			builder.setIcon(args.getInt(ARG_ICON));
		}
		// The first label takes the dialog's positive slot, the second the negative, the third
		// the neutral one.
		if (args.getString(ARG_BUTTON1) != null)
		{
			builder.setPositiveButton(args.getString(ARG_BUTTON1), this);
		}
		if (args.getString(ARG_BUTTON2) != null)
		{
			builder.setNegativeButton(args.getString(ARG_BUTTON2), this);
		}
		if (args.getString(ARG_BUTTON3) != null)
		{
			builder.setNeutralButton(args.getString(ARG_BUTTON3), this);
		}
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		DialogListener listener = getDialogListener();
		if (listener == null)
		{
			return;
		}
		Bundle extras = getExtras();
		switch (which)
		{
			case DialogInterface.BUTTON_POSITIVE:
				listener.onDialogResult(getDialogId(), extras);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				listener.onDialogNegative(getDialogId(), extras);
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				listener.onDialogPositive(getDialogId(), extras);
				break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		DialogListener listener = getDialogListener();
		if (listener != null)
		{
			listener.onDialogCancel(getDialogId(), getExtras());
		}
	}

	private Bundle getExtras()
	{
		return (getArguments() != null) ? getArguments().getBundle(ARG_EXTRAS) : null;
	}
}
