/*
 * Dialog offering two ways to add an account. Each button logs a tracking click, resolves its
 * partner URL through ServerConfig, dismisses the dialog and asks HomeActivity to show the
 * browser. The browser gets extras for the loading text, URL, account category and a recording
 * status. Only the financial path asks the browser to check the PIN.
 */
package com.gardalio.mobile.android.tablet.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.bizdata.CategoryType;
import com.gardalio.mobile.android.pinpad.RecordingState;
import com.gardalio.mobile.android.fragments.dialogs.BaseDialogFragment;
import com.gardalio.mobile.android.webservice.ServerConfig;
import com.gardalio.mobile.android.tablet.activity.HomeActivity;
import com.gardalio.mobile.android.tracking.TrackingManager;

/** Dialog that allows a user to choose between Financial and Other accounts **/
public class AccountTypeDialog extends BaseDialogFragment implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The content view and the useCustomView flag are set before super.onCreate so they are in
		// place when the base class runs; getArguments() is dereferenced, so the dialog needs an
		// arguments bundle before it is created.
		contentView = createView(savedInstanceState);
		getArguments().putBoolean("useCustomView", true);
		super.onCreate(savedInstanceState);
	}

	public View createView(Bundle savedInstanceState)
	{
		View v = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.fragment_choose_account_type, null);
		v.findViewById(R.id.btn_add_financial_account).setOnClickListener(this);
		v.findViewById(R.id.btn_add_other_account).setOnClickListener(this);

		// The help string is parsed as HTML so its markup shows as styled text.
		Spanned spanned = Html.fromHtml(getString(R.string.add_account_text));
		((TextView) v.findViewById(R.id.account_type_help)).setText(spanned);

		return v;
	}

	@Override
	public void onClick(View v)
	{
		// Clicks on any other view are ignored.
		switch (v.getId())
		{
		case R.id.btn_add_financial_account:
			openFinancialAccount();
			break;
		case R.id.btn_add_other_account:
			openOtherAccount();
			break;
		}
	}

	/** Show browser with content for adding a Financial account. **/
	private void openFinancialAccount()
	{
		TrackingManager.getInstance().trackClickAddFinancialAccount();
		String webUrl = ServerConfig.getInstance().resolveUrl(R.string.partner_url_wsite_add_financial_account, true);
		navigateToAddAccount(getResources().getString(R.string.add_financial_account), webUrl, CategoryType.FINANCIAL.getValue(), true);
	}

	/** Show browser with content for adding an Other account. **/
	private void openOtherAccount()
	{
		TrackingManager.getInstance().trackClickAddOtherAccount();
		String webUrl = ServerConfig.getInstance().resolveUrl(R.string.partner_url_wsite_add_other_account, true);
		navigateToAddAccount(getResources().getString(R.string.add_other_account), webUrl, CategoryType.OTHER.getValue(), false);
	}

	/** Convenience method for showing the browser activity. **/
	private void navigateToAddAccount(String loadingMsg, String urlString, int categoryVal, boolean checkPIN)
	{
		// Dismissal comes first so the dialog is gone before the browser appears; the host must be
		// a HomeActivity or the cast below fails.
		dismiss();
		Bundle extras = new Bundle();
		extras.putString("loading", loadingMsg);
		extras.putString("webUrl", urlString);
		extras.putInt("accountType", categoryVal);
		extras.putInt("accountStatus", RecordingState.RECORDING.getValue());
		// pass in extras for environment and communication
		((HomeActivity) getSherlockActivity()).showBrowser(checkPIN, extras);
	}
}
