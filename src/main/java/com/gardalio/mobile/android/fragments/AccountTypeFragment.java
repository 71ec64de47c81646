/*
 * Shows the chooser and sends both buttons to onClick. Each button first tracks its click, then
 * navigateToAddAccount builds the browser intent with the loading message, the resolved
 * add-account URL, the category and the recording state, and starts it.
 */
package com.gardalio.mobile.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.activity.BrowserActivity;
import com.gardalio.mobile.android.activity.SecureBrowserActivity;
import com.gardalio.mobile.android.bizdata.CategoryType;
import com.gardalio.mobile.android.pinpad.RecordingState;
import com.gardalio.mobile.android.tracking.TrackingManager;
import com.gardalio.mobile.android.webservice.ServerConfig;

/**
 * Phone chooser between a Financial account (recorded in the secure browser) and an Other account
 * (recorded in the plain browser). It leaves the back stack once the browser starts, so returning
 * shows the list.
 */
public class AccountTypeFragment extends BaseTrackedFragment implements View.OnClickListener
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_choose_account_type, container, false);
		v.findViewById(R.id.btn_add_financial_account).setOnClickListener(this);
		v.findViewById(R.id.btn_add_other_account).setOnClickListener(this);
		((TextView) v.findViewById(R.id.account_type_help)).setText(Html.fromHtml(getString(R.string.add_account_text)));
		return v;
	}

	@Override
	protected String getAnalyticsScreenName()
	{
		return "Choose Account Type";
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_add_financial_account:
				TrackingManager.getInstance().trackClickAddFinancialAccount();
				navigateToAddAccount(SecureBrowserActivity.class, getString(R.string.add_financial_account),
						ServerConfig.getInstance().resolveUrl(R.string.partner_url_wsite_add_financial_account, true), CategoryType.FINANCIAL);
				break;
			case R.id.btn_add_other_account:
				TrackingManager.getInstance().trackClickAddOtherAccount();
				navigateToAddAccount(BrowserActivity.class, getString(R.string.add_other_account),
						ServerConfig.getInstance().resolveUrl(R.string.partner_url_wsite_add_other_account, true), CategoryType.OTHER);
				break;
			default:
				break;
		}
	}

	private void navigateToAddAccount(Class<?> browser, String loadingMsg, String webUrl, CategoryType category)
	{
		Intent i = new Intent(getActivity(), browser);
		i.putExtra("loading", loadingMsg);
		i.putExtra("webUrl", webUrl);
		// The category goes as its int value (FINANCIAL 1, OTHER 4). BrowserFragment.readCategory
		// maps it back and falls back to OTHER for a value it does not know.
		i.putExtra("accountType", category.getValue());
		// BrowserFragment reads this extra into its SignOnManager as the starting state.
		i.putExtra("accountStatus", RecordingState.RECORDING.getValue());
		startActivity(i);
		getFragmentManager().popBackStack();
	}

	/**
	 * This screen opens no dialogs, so each dialog callback is empty.
	 */
	@Override
	public void onDialogResult(int requestCode, Bundle extraData) {}

	@Override
	public void onDialogNegative(int requestCode, Bundle extraData) {}

	@Override
	public void onDialogPositive(int requestCode, Bundle extraData) {}

	@Override
	public void onDialogCancel(int requestCode, Bundle extraData) {}
}
