/*
 * Tablet credit card details screen with a two-tab strip, billing then shipping, that swaps which
 * address section is visible when a tab is selected. newInstance stores the browser, enable-views
 * and selected-card flags as arguments and retains the instance. A scan-card button is shown and
 * wired only on devices with a camera.
 */
package com.gardalio.mobile.android.tablet.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.interfaces.TabType;
import com.gardalio.mobile.android.views.BrowserTabListView;
import com.gardalio.mobile.android.views.TabSelectListener;

public class CreditCardDetailsFragment extends com.gardalio.mobile.android.fragments.CreditCardDetailsFragment implements View.OnClickListener, TabSelectListener
{
	/** Create an instance of {@link CreditCardDetailsFragment}. **/
	public static CreditCardDetailsFragment newInstance(boolean isBrowserKey, boolean enableViewsKey, String selectedCardKey)
	{
		CreditCardDetailsFragment frag = new CreditCardDetailsFragment();
		Bundle args = new Bundle();
		args.putBoolean("isBrowserKey", isBrowserKey);
		args.putBoolean("enableViewsKey", enableViewsKey);
		args.putString("selectedCardKey", selectedCardKey);
		frag.setArguments(args);
		frag.setRetainInstance(true);
		return frag;
	}

	private View rootView;
	/**
	 * True while tab 0, the billing tab, is the selected one.
	 */
	private boolean isBillingSelected = true;

	@Override
	protected String getAnalyticsScreenName()
	{
		return "Credit Card Details";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflateView(inflater, R.layout.tablet_credit_card_details);

		BrowserTabListView tabList = (BrowserTabListView) rootView.findViewById(R.id.tabs);
		// The listener is registered before tabs are added and selected, so any selection callback
		// raised by selectTab reaches onTabSelected.
		tabList.setTabSelectListener(this);

		tabList.addTab(getResources().getString(R.string.billingAddress), TabType.CREDIT_CARD_DETAILS);
		tabList.addTab(getResources().getString(R.string.shippingAddress), TabType.CREDIT_CARD_DETAILS);
		tabList.setTabsCloseable(false);
		tabList.setAddTabEnabled(false);
		tabList.selectTab(0);

		// Without a camera the scan button keeps the visibility the layout gives it and gets no
		// listener.
		View scanCard = rootView.findViewById(R.id.scanCard);
		// show card icon and register listener if
		// the device has a camera
		if (hasCamera())
		{
			scanCard.setVisibility(View.VISIBLE);
			scanCard.setOnClickListener(new ScanCardClickListener(this));
		}

		return rootView;
	}

	@Override
	public void onTabReselected(int arg0)
	{
	}

	@Override
	public void onTabSelected(int pos)
	{
		// Position 0 is billing and any other position is shipping; for example, pos 1 hides
		// billingAddress and shows shippingAddress.
		isBillingSelected = pos == 0;
		if (isBillingSelected)
		{
			rootView.findViewById(R.id.shippingAddress).setVisibility(View.GONE);
			rootView.findViewById(R.id.billingAddress).setVisibility(View.VISIBLE);
		}
		else
		{
			rootView.findViewById(R.id.billingAddress).setVisibility(View.GONE);
			rootView.findViewById(R.id.shippingAddress).setVisibility(View.VISIBLE);
		}
	}
}
