/*
 * Builds the main tabbed screen: three fixed tabs for accounts, cards and the browser, plus a
 * services tab and an options tab that two partner resource flags switch on. The static map gives
 * each shown tab an id equal to its position, and getTabIcon and getTabTitle turn that id back
 * into an icon or a string. Because of that, addTabs, the title code and getCurrentTab all use the
 * same numbering. Back presses go first to the visible browser tab, and getBrowser and getWebView
 * reach the browser through the tag that addTabs gives it. A new intent can close the screen or
 * switch tab.
 */
package com.gardalio.mobile.android.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.browser.InjectableWebViewClient;
import com.gardalio.mobile.android.fragments.AccountListFragment;
import com.gardalio.mobile.android.fragments.BrowserFragment;
import com.gardalio.mobile.android.fragments.CreditCardListFragment;
import com.gardalio.mobile.android.fragments.PartnerServicesFragment;
import com.gardalio.mobile.android.fragments.SettingsFragment;
import com.gardalio.mobile.android.interfaces.BackPressHandler;

import java.util.HashMap;

/**
 * Tabbed home screen
 */
public class HomeActivity extends AbstractHomeActivity
{
    /**
     * Maps each tab key to the id that getTabIcon and getTabTitle use; every shown tab's id is its
     * position. sync_id and help_id get ids but no tab.
     */
    private static final HashMap<String, Integer> tabIds = new HashMap<String, Integer>();

    /**
     * Only read, by isHomeEnabled; this class never sets it, so it stays true.
     */
    boolean tabMode = true;

    /**
     * This runs once, when the class loads, and reads resources through
     * WSApplication.getInstance(), so that instance must already exist. When options is shown as a
     * tab, options takes the position after the browser or services tab.
     */
    static
    {
        tabIds.put("account_id", 0);
        tabIds.put("card_id", 1);
        tabIds.put("search_id", 2);
        tabIds.put("services_id", 3);
        tabIds.put("options_id", 5);
        tabIds.put("sync_id", 6);
        tabIds.put("help_id", 7);

        // Worked cases: with options as a tab and benefits shown, services is 3 and options is 4,
        // matching five tabs at positions 0 to 4. With benefits hidden, options becomes 3 and
        // services moves to 5, which no tab uses because addTabs then skips the services tab.
        // Without options as a tab, the defaults 3 and 5 stand.
        if (WSApplication.getInstance().getResources().getBoolean(R.bool.partner_show_options_as_tab))
        {
            boolean benefits = WSApplication.getInstance().getResources().getBoolean(R.bool.partner_show_benefits_tab);
            tabIds.put("services_id", benefits ? 3 : 5);
            tabIds.put("options_id", benefits ? 4 : 3);
        }
    }

    @Override
    public boolean isHomeEnabled()
    {
        return tabMode;
    }

    @Override
    public void setupContent(Bundle savedInstanceState)
    {
        super.setupContent(savedInstanceState);
        setContentView(R.layout.fragment_activity_layout);     
        setSupportProgressBarIndeterminateVisibility(false);

        // addTabs adds every tab, so it must run before anything reads the action bar's
        // tabs.
        addTabs(getSelectedTab());

	   	// In landscape the title is cleared; in portrait it is the name of the selected tab, found
	   	// through getTabTitle by the same number that chose the tab.
	   	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	getSupportActionBar().setTitle("");
        }
        else
        { 
        	String title = getTabTitle(getSelectedTab()).toString();
            getSupportActionBar().setTitle(title); 
       }
    }
 
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig); 
    	// Same title rule as setupContent, but it reads the tab the action bar shows now, since
    	// the user may have switched tabs since creation.
    	if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    	{ 
    	getSupportActionBar().setTitle(""); 
    	} else 
    	{
    		String title = getTabTitle(getCurrentTab()).toString();
           getSupportActionBar().setTitle(title);
    	} 
    }

    @Override
    protected void addTabs(int selectedTab)
    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Each tab starts selected only when selectedTab equals its position, so at most one tab
        // starts selected.
        actionBar.addTab(actionBar.newTab().setIcon(getTabIcon(tabIds.get("account_id")))
                        .setTabListener(new TabListener<AccountListFragment>(this, this, "AccountListFragmentTab", AccountListFragment.class, tabIds.get("account_id"), null)), selectedTab == 0);

        actionBar.addTab(actionBar.newTab().setIcon(getTabIcon(tabIds.get("card_id")))
                            .setTabListener(new TabListener<CreditCardListFragment>(this, this, "CreditCardListFragmentTab", CreditCardListFragment.class, tabIds.get("card_id"), null)), selectedTab == 1);

        // The tag BrowserFragmentTab is the one onBackPressed and getBrowserFragment look up, so
        // those strings must stay equal.
        actionBar.addTab(actionBar.newTab().setIcon(getTabIcon(tabIds.get("search_id")))
		                    .setTabListener(new TabListener<BrowserFragment>(this, this, "BrowserFragmentTab", BrowserFragment.class, tabIds.get("search_id"), null)), selectedTab == 2);

		// The services tab exists only when the benefits flag is set; its id is then 3, so
		// selectedTab == 3 picks it.
		if(WSApplication.getInstance().getResources().getBoolean(R.bool.partner_show_benefits_tab))
		{
			actionBar.addTab(actionBar.newTab().setIcon(getTabIcon(tabIds.get("services_id")))
				                     .setTabListener(new TabListener<PartnerServicesFragment>(this, this, "ServicesFragmentTab", PartnerServicesFragment.class, tabIds.get("services_id"), null)), selectedTab == 3);
		}

        // Options is matched against its mapped id, 4 or 3, because its position shifts with the
        // services tab.
        if(WSApplication.getInstance().getResources().getBoolean(R.bool.partner_show_options_as_tab))
        {
            actionBar.addTab(actionBar.newTab().setIcon(getTabIcon(tabIds.get("options_id")))
                                 .setTabListener(new TabListener<SettingsFragment>(this, this, "MenuSettingsFragmentTab", SettingsFragment.class, tabIds.get("options_id"), null)), selectedTab == tabIds.get("options_id"));
        }
    }

    @Override
    protected int getCurrentTab()
    {
        // The selected position, which equals the tab's id in tabIds, so getTabTitle and
        // getTabIcon accept it directly.
        return getSupportActionBar().getSelectedNavigationIndex();
    }

    public int getTabIcon(int tabId)
    {
        // Each branch compares against the current map values, so the answer follows the static
        // block's layout: with options as a tab and benefits hidden, id 3 gives the options icon,
        // not services. The ids are distinct in every layout, so branch order does not change the
        // result.
        if (tabId == tabIds.get("account_id"))
        {
            return R.drawable.menu_accounts;
        }
        else if (tabId == tabIds.get("search_id"))
        {
            return R.drawable.menu_search;
        }
        else if (tabId == tabIds.get("services_id"))
        {
            return R.drawable.menu_services;
        }
        else if (tabId == tabIds.get("card_id"))
        {
            return R.drawable.menu_ccs;
        }
        else if (tabId == tabIds.get("options_id"))
        {
            return R.drawable.menu_options;
        }
        else if (tabId == tabIds.get("sync_id"))
        {
            return R.drawable.menu_sync;
        }
        else if (tabId == tabIds.get("help_id"))
        {
            return R.drawable.menu_help;
        }

        // Any id not in the map, such as 8 or a negative number, gets -1.
        return -1;
    }

    public CharSequence getTabTitle(int tabId)
    {
        if (tabId == tabIds.get("account_id"))
        {
            return getString(R.string.logins);
        }
        else if (tabId == tabIds.get("search_id"))
        {
            return getString(R.string.browser);
        }
        else if (tabId == tabIds.get("services_id"))
        {
            return getString(R.string.services);
        }
        else if (tabId == tabIds.get("card_id"))
        {
            return getString(R.string.credit_cards);
        }
        else if (tabId == tabIds.get("options_id"))
        {
            return getString(R.string.options);
        }
        else if (tabId == tabIds.get("sync_id"))
        {
            return getString(R.string.sync);
        }
        else if (tabId == tabIds.get("help_id"))
        {
            return getString(R.string.help);
        }

        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getSupportMenuInflater().inflate(R.menu.main, menu);
        // When options is a tab, its menu item is hidden so it is not offered twice.
        if(WSApplication.getInstance().getResources().getBoolean(R.bool.partner_show_options_as_tab))
        {
            menu.findItem(R.id.menu_options).setVisible(false);
        }
        return true;
    }

    @Override
    public void onBackPressed()
    {
        Fragment current = getSupportFragmentManager().findFragmentByTag("BrowserFragmentTab");
        // Only a visible browser tab gets the press, and the cast requires it to implement
        // BackPressHandler; a false return falls through to the normal back behaviour.
        if ((current != null) && current.isVisible())
        {
            if (!((BackPressHandler) current).onBackPressed())
            {
                super.onBackPressed();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    private BrowserFragment getBrowserFragment()
    {
        BrowserFragment browserFragment = (BrowserFragment) getSupportFragmentManager().findFragmentByTag("BrowserFragmentTab");

        // If the browser tab has not been created yet, a new fragment is made but not added to the
        // fragment manager, so it has not created its view.
        if (browserFragment == null)
        {
            browserFragment = ((BrowserFragment) BrowserFragment.instantiate(this, BrowserFragment.class.getName()));
        }

        return browserFragment;
    }

    @Override
    public InjectableWebViewClient getBrowser()
    {
        return getBrowserFragment().getBrowser();
    }

    @Override
    public WebView getWebView()
    {
        return getBrowserFragment().getWebView();
    }

    @Override
    public void onDialogResult(int requestCode, Bundle extraData)
    {
        super.onDialogResult(requestCode, extraData);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // WSActivity sends a home intent with close_all after the subscriber dialog. finish() does
        // not return, so a TAB extra on the same intent is still applied.
        if (intent.getBooleanExtra("close_all", false))
        {
            finish();
        }

        if (intent.hasExtra("TAB"))
        {
            // TAB holds a tab position; if the extra is not an int, the value falls back to 0, the
            // accounts tab.
            int tabToSelect = intent.getIntExtra("TAB", 0);
            selectTab(tabToSelect);
        }
    }

    /**
     * Selects a tab
     * 
     * @param index the position of the tab to select
     */
    public void selectTab(int index)
    {
        getSupportActionBar().setSelectedNavigationItem(index);
    }
}
