package com.gardalio.mobile.android.tablet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.activity.AbstractHomeActivity;
import com.gardalio.mobile.android.activity.TabListener;
import com.gardalio.mobile.android.browser.InjectableWebViewClient;
import com.gardalio.mobile.android.fragments.BrowserFragment;
import com.gardalio.mobile.android.fragments.CreditCardListFragment;
import com.gardalio.mobile.android.fragments.PartnerServicesFragment;
import com.gardalio.mobile.android.fragments.SecureBrowserFragment;
import com.gardalio.mobile.android.tablet.fragments.AccountListFragment;

/**
 * Tablet home: the section tabs (logins, cards, services) beside a browser pane. Logins the list
 * opens, accounts being added and links from partner pages are shown in the pane instead of a
 * browser activity.
 */
public class HomeActivity extends AbstractHomeActivity
{
	private static final String BROWSER_TAG = "BrowserFragment";

	@Override
	public void setupContent(Bundle savedInstanceState)
	{
		super.setupContent(savedInstanceState);
		setContentView(R.layout.tablet_home);
		setSupportProgressBarIndeterminateVisibility(false);

		// The tabs show in fragment_container, so the dialogs a tab opens report back to it; the
		// pane starts as the search browser.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction().add(R.id.browser_pane, new BrowserFragment(), BROWSER_TAG).commit();
		}
		addTabs(getSelectedTab());
	}

	/**
	 * Opens a browser in the pane with the extras a browser activity would get (webUrl, loading,
	 * accountType, accountStatus, account_key, account_data); secure gives the secure browser.
	 */
	public void showBrowser(boolean secure, Bundle extras)
	{
		BrowserFragment browser = secure ? new SecureBrowserFragment() : new BrowserFragment();
		browser.setMode(0);
		browser.setArguments(extras);
		getSupportFragmentManager().beginTransaction().replace(R.id.browser_pane, browser, BROWSER_TAG).commit();
	}

	/** Opens a page in the pane. **/
	public void openUrl(String url)
	{
		Bundle extras = new Bundle();
		extras.putString("webUrl", url);
		showBrowser(false, extras);
	}

	private BrowserFragment getBrowserFragment()
	{
		return (BrowserFragment) getSupportFragmentManager().findFragmentByTag(BROWSER_TAG);
	}

	@Override
	public InjectableWebViewClient getBrowser()
	{
		BrowserFragment browser = getBrowserFragment();
		return (browser != null) ? browser.getBrowser() : null;
	}

	@Override
	public WebView getWebView()
	{
		BrowserFragment browser = getBrowserFragment();
		return (browser != null) ? browser.getWebView() : null;
	}

	/**
	 * The phone home's section tabs less the browser, which is the pane: logins, cards, then
	 * services if the benefits flag is set. Each tab's id is its position.
	 */
	@Override
	protected void addTabs(int selectedTab)
	{
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setIcon(R.drawable.menu_accounts)
				.setTabListener(new TabListener<AccountListFragment>(this, this, AccountListFragment.fragmentTag, AccountListFragment.class, 0, null)), selectedTab == 0);
		actionBar.addTab(actionBar.newTab().setIcon(R.drawable.menu_ccs)
				.setTabListener(new TabListener<CreditCardListFragment>(this, this, "CreditCardListFragmentTab", CreditCardListFragment.class, 1, null)), selectedTab == 1);
		if (getResources().getBoolean(R.bool.partner_show_benefits_tab))
		{
			actionBar.addTab(actionBar.newTab().setIcon(R.drawable.menu_services)
					.setTabListener(new TabListener<PartnerServicesFragment>(this, this, "ServicesFragmentTab", PartnerServicesFragment.class, 2, null)), selectedTab == 2);
		}
	}

	@Override
	protected int getCurrentTab()
	{
		return getSupportActionBar().getSelectedNavigationIndex();
	}

	@Override
	public CharSequence getTabTitle(int tabId)
	{
		return getString(new int[] { R.string.logins, R.string.credit_cards, R.string.services }[tabId]);
	}

	@Override
	public void onBackPressed()
	{
		// The pane goes back first: the Fastpay panel, then the page history.
		BrowserFragment browser = getBrowserFragment();
		if (browser == null || !browser.goBack())
		{
			super.onBackPressed();
		}
	}

	/*
	 * The pane's certificate warning (3016) and location prompt (3019) are answered by the browser;
	 * every other dialog by the list, through WSActivity.
	 */

	private BrowserFragment browserDialog(int requestCode)
	{
		return (requestCode == 3016 || requestCode == 3019) ? getBrowserFragment() : null;
	}

	@Override
	public void onDialogResult(int requestCode, Bundle extraData)
	{
		if (browserDialog(requestCode) != null)
			browserDialog(requestCode).onDialogResult(requestCode, extraData);
		else
			super.onDialogResult(requestCode, extraData);
	}

	@Override
	public void onDialogPositive(int requestCode, Bundle extraData)
	{
		if (browserDialog(requestCode) != null)
			browserDialog(requestCode).onDialogPositive(requestCode, extraData);
		else
			super.onDialogPositive(requestCode, extraData);
	}

	@Override
	public void onDialogNegative(int requestCode, Bundle extraData)
	{
		if (browserDialog(requestCode) != null)
			browserDialog(requestCode).onDialogNegative(requestCode, extraData);
		else
			super.onDialogNegative(requestCode, extraData);
	}

	@Override
	public void onDialogCancel(int requestCode, Bundle extraData)
	{
		if (browserDialog(requestCode) != null)
			browserDialog(requestCode).onDialogCancel(requestCode, extraData);
		else
			super.onDialogCancel(requestCode, extraData);
	}

	/** The same menu as the phone home: options, sync and help. **/
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}


	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// WSActivity sends close_all (CLEAR_TOP, SINGLE_TOP) when the subscription lapses.
		if (intent.getBooleanExtra("close_all", false))
		{
			finish();
		}
	}
}
