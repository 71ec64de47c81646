package com.gardalio.mobile.android.fragments.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.gardalio.mobile.android.R;

import java.util.ArrayList;

/**
 * Shows the app's dialogs on a FragmentActivity. Buttons are string resource ids, 0 for none; the
 * first, second and third button and a cancel report onDialogResult, onDialogNegative,
 * onDialogPositive and onDialogCancel to the activity's DialogListener with the request code and
 * extras (see BaseDialogFragment). One progress dialog at a time is shown by showProgress and
 * closed by hideProgress or dismiss.
 */
public final class DialogHelper
{
	private static final String PROGRESS_TAG = "dialog_progress";

	private DialogHelper()
	{
	}

	static String tagFor(int requestCode)
	{
		return "dialog_" + requestCode;
	}

	/**
	 * Runs the pending add at once, so that a dismiss that follows finds the dialog. Inside a
	 * running transaction that is not allowed; the add then runs with that transaction.
	 */
	static void runPending(FragmentManager manager)
	{
		try
		{
			manager.executePendingTransactions();
		}
		catch (IllegalStateException e)
		{
			// already executing transactions
		}
	}

	public static void show(FragmentActivity activity, String title, String message, int button1, int button2, int button3, int iconRes, boolean cancelable, int requestCode, Bundle extras)
	{
		Bundle args = new Bundle();
		args.putString(BaseDialogFragment.ARG_TITLE, title);
		args.putString(BaseDialogFragment.ARG_MESSAGE, message);
		if (button1 != 0) args.putString(BaseDialogFragment.ARG_BUTTON1, activity.getString(button1));
		if (button2 != 0) args.putString(BaseDialogFragment.ARG_BUTTON2, activity.getString(button2));
		if (button3 != 0) args.putString(BaseDialogFragment.ARG_BUTTON3, activity.getString(button3));
		args.putInt(BaseDialogFragment.ARG_ICON, iconRes);
		args.putBundle(BaseDialogFragment.ARG_EXTRAS, extras);

		BaseDialogFragment dialog = new BaseDialogFragment();
		dialog.setArguments(args);
		dialog.setCancelable(cancelable);
		dialog.showDialog(activity.getSupportFragmentManager(), requestCode);
	}

	public static void showDialog(FragmentActivity activity, String title, String message, int button1, int button2, int button3, int iconRes, boolean cancelable, int requestCode, Bundle extras)
	{
		show(activity, title, message, button1, button2, button3, iconRes, cancelable, requestCode, extras);
	}

	public static void showDialog(FragmentActivity activity, String title, String message, int button1, int button2, int button3, int iconRes, boolean cancelable, int requestCode)
	{
		show(activity, title, message, button1, button2, button3, iconRes, cancelable, requestCode, null);
	}

	public static void showDialog(FragmentActivity activity, String title, String message, int button1, int button2, int button3, int iconRes, int requestCode)
	{
		show(activity, title, message, button1, button2, button3, iconRes, true, requestCode, null);
	}

	/**
	 * A dialog whose buttons need no answer; they report request code 0.
	 */
	public static void showDialog(FragmentActivity activity, String title, String message, int button1, int button2, int button3, int iconRes, boolean cancelable)
	{
		show(activity, title, message, button1, button2, button3, iconRes, cancelable, 0, null);
	}

	public static void showAlert(FragmentActivity activity, String title, String message, int button1, int button2, int button3, int iconRes, boolean cancelable, int requestCode)
	{
		show(activity, title, message, button1, button2, button3, iconRes, cancelable, requestCode, null);
	}

	public static void showAlert(FragmentActivity activity, String title, String message, int button1, int button2, int button3, int iconRes, int requestCode)
	{
		show(activity, title, message, button1, button2, button3, iconRes, true, requestCode, null);
	}

	public static void showAlert(FragmentActivity activity, String title, String message, int button1, int button2, int button3, int iconRes, boolean cancelable)
	{
		show(activity, title, message, button1, button2, button3, iconRes, cancelable, 0, null);
	}

	/**
	 * Tells that the sign-on scripts could not be updated.
	 */
	public static void showUpdateFailedDialog(FragmentActivity activity)
	{
		show(activity, activity.getString(R.string.error_generic_title), activity.getString(R.string.script_update_failed_message), R.string.ok, 0, 0, 0, true, 0, null);
	}

	/**
	 * Shows a spinner with the message; while one is showing, further calls leave it as it is.
	 */
	public static void showProgress(FragmentActivity activity, String message)
	{
		FragmentManager manager = activity.getSupportFragmentManager();
		if (manager.findFragmentByTag(PROGRESS_TAG) != null)
		{
			return;
		}
		Bundle args = new Bundle();
		args.putBoolean(BaseDialogFragment.ARG_PROGRESS, true);
		args.putString(BaseDialogFragment.ARG_MESSAGE, message);
		BaseDialogFragment dialog = new BaseDialogFragment();
		dialog.setArguments(args);
		dialog.setCancelable(false);
		manager.beginTransaction().add(dialog, PROGRESS_TAG).commitAllowingStateLoss();
		runPending(manager);
	}

	public static void hideProgress(FragmentActivity activity)
	{
		dismissTag(activity, PROGRESS_TAG);
	}

	/**
	 * Same as hideProgress.
	 */
	public static void dismiss(FragmentActivity activity)
	{
		hideProgress(activity);
	}

	/**
	 * Closes the dialog shown with this request code, if it is showing.
	 */
	public static void dismissDialog(FragmentActivity activity, int requestCode)
	{
		dismissTag(activity, tagFor(requestCode));
	}

	/**
	 * Closes every dialog and the progress shown on the activity.
	 */
	public static void dismissDialogs(FragmentActivity activity)
	{
		if (activity == null || activity.getSupportFragmentManager().getFragments() == null)
		{
			return;
		}
		for (Fragment fragment : new ArrayList<Fragment>(activity.getSupportFragmentManager().getFragments()))
		{
			if (fragment instanceof BaseDialogFragment)
			{
				((DialogFragment) fragment).dismissAllowingStateLoss();
			}
		}
	}

	private static void dismissTag(FragmentActivity activity, String tag)
	{
		// Without an activity (a task started with none) there is nothing to close.
		if (activity == null)
		{
			return;
		}
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment instanceof DialogFragment)
		{
			((DialogFragment) fragment).dismissAllowingStateLoss();
		}
	}
}
