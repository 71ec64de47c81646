/*
 * Drives one action-bar tab of the home screen. It owns the tab's fragment, which is found in the
 * fragment manager by tag or built from cls and args on first selection, and it attaches or
 * detaches that fragment in the transaction the action bar passes in. On selection it also sets
 * the bar title from the host in portrait and sends a tracking event for the browser,
 * partner-services and card-list tabs.
 */
package com.gardalio.mobile.android.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.fragments.BrowserFragment;
import com.gardalio.mobile.android.fragments.CreditCardListFragment;
import com.gardalio.mobile.android.fragments.PartnerServicesFragment;
import com.gardalio.mobile.android.tracking.TrackingManager;

/**
 * Shows one home tab's fragment in fragment_container under the tab's tag: added the first time
 * the tab is selected, then attached and detached as the tab is selected and left.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener
{
	private final SherlockFragmentActivity activity;
	private final AbstractHomeActivity host;
	private final String tag;
	private final Class<T> cls;
	private final int tabId;
	private final Bundle args;
	/**
	 * Null until found by tag or created; after that, this listener attaches and detaches the same
	 * instance.
	 */
	private Fragment fragment;

	public TabListener(SherlockFragmentActivity activity, AbstractHomeActivity host, String tag, Class<T> cls, int tabId, Bundle args)
	{
		this.activity = activity;
		this.host = host;
		this.tag = tag;
		this.cls = cls;
		this.tabId = tabId;
		this.args = args;

		// A fragment restored with the activity stays detached until its tab is selected.
		fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		if ((fragment != null) && !fragment.isDetached())
		{
			// The constructor has no action bar transaction to use, so it opens and commits one of
			// its own.
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			ft.detach(fragment);
			ft.commit();
		}
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft)
	{
		if (fragment == null)
		{
			// The constructor may have found nothing, so the tag is checked again before a second
			// fragment could be added under it.
			fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		}
		if (fragment == null)
		{
			fragment = Fragment.instantiate(activity, cls.getName(), args);
			ft.add(R.id.fragment_container, fragment, tag);
		}
		else
		{
			ft.attach(fragment);
		}

		// Portrait shows the selected tab's title, landscape none.
		if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			host.getSupportActionBar().setTitle(host.getTabTitle(tabId));
		}

		if (BrowserFragment.class.equals(cls))
		{
			TrackingManager.getInstance().trackSwitchToSearchTab();
		}
		else if (PartnerServicesFragment.class.equals(cls))
		{
			TrackingManager.getInstance().trackSwitchToServicesTab();
		}
		else if (CreditCardListFragment.class.equals(cls))
		{
			TrackingManager.getInstance().trackSwitchToCreditCardTab();
		}
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft)
	{
		if (fragment != null)
		{
			// Detaching keeps the fragment and its state in the manager, so the next selection
			// attaches this same instance instead of building a new one.
			ft.detach(fragment);
		}
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft)
	{
	}
}
