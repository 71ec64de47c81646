/*
 * Tablet account list that routes activity lookups and result-bearing launches through its parent
 * fragment when it has one. It shows the account-type dialog for adding an account and opens
 * selected intents in the HomeActivity browser pane rather than starting them. The instance is
 * retained across configuration changes.
 */
package com.gardalio.mobile.android.tablet.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.gardalio.mobile.android.activity.SecureBrowserActivity;
import com.gardalio.mobile.android.fragments.BaseTrackedFragment;
import com.gardalio.mobile.android.fragments.dialogs.DialogHelper;
import com.gardalio.mobile.android.tablet.activity.HomeActivity;
import com.gardalio.mobile.android.backup.Logger;

public class AccountListFragment extends com.gardalio.mobile.android.fragments.AccountListFragment
{
	public AccountListFragment()
	{
		super();
		setRetainInstance(true);
		Logger.debug(getClass().getSimpleName() + " Created");
	}

	public static String fragmentTag = "Home_AccountListFragment";

	@Override
	public SherlockFragmentActivity getSherlockActivity()
	{
		// Falls back to this fragment's own activity when there is no parent or the parent has no
		// activity yet; any parent that is not a BaseTrackedFragment throws ClassCastException
		// here.
		if (getParentFragment() != null && ((BaseTrackedFragment) getParentFragment()).getSherlockActivity() != null)
		{
			return ((BaseTrackedFragment) getParentFragment()).getSherlockActivity();
		}
		return super.getSherlockActivity();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		// Launching through the parent ties the request to the parent fragment rather than this
		// nested one.
		if (getParentFragment() != null)
			getParentFragment().startActivityForResult(intent, requestCode);
		else
			super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void showAddAccount()
	{
		DialogHelper.dismissDialogs(getSherlockActivity());
		AccountTypeDialog addDialog = new AccountTypeDialog();
		Bundle args = new Bundle();
		args.putInt("dialogId", 3018);
		addDialog.setArguments(args);
		addDialog.showDialog(getSherlockActivity().getSupportFragmentManager(), 3018);
	}

	private boolean isSecureBrowserIntent(Intent intent)
	{
		// True only for a non-null intent whose explicit component is SecureBrowserActivity;
		// implicit intents give false.
		return (intent != null && intent.getComponent() != null && SecureBrowserActivity.class.getName()
				.equals(intent.getComponent().getClassName()));
	}

	@Override
	protected void onIntentSelected(Intent intent)
	{
		((HomeActivity) getSherlockActivity()).showBrowser(isSecureBrowserIntent(intent), intent.getExtras());
	}

	/**
	 * The request id is not used, so this opens the browser exactly as onIntentSelected does.
	 */
	@Override
	protected void onIntentSelectedForResult(Intent intent, int requestId)
	{
		((HomeActivity) getSherlockActivity()).showBrowser(isSecureBrowserIntent(intent), intent.getExtras());
	}
}
