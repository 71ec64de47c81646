/*
 * Base for the home screen activity. It builds a launch intent that picks the tablet or phone home
 * activity, sets up the window, keeps the selected tab across recreation and handles the shared
 * options menu. The tab is saved from getCurrentTab() in onSaveInstanceState and read back into
 * selectedTab in setupContent, where getSelectedTab() exposes it. Subclasses supply the tabs and
 * their titles through the abstract methods.
 */
package com.gardalio.mobile.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.view.MenuItem;
import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.backup.DeviceUtils;
import com.gardalio.mobile.android.interfaces.BrowserHost;
import com.gardalio.mobile.android.tracking.TrackingManager;

public abstract class AbstractHomeActivity extends WSActivity implements
        BrowserHost {

    /**
     * Picks the target class by device kind, using the application singleton as context. The
     * intent has no flags or extras, so callers add any they need.
     */
    public static Intent createHomeIntent() {
        Intent i = new Intent();

        WSApplication app = WSApplication.getInstance();

        if (DeviceUtils.isTablet(app)) {
            i.setClass(app, com.gardalio.mobile.android.tablet.activity.HomeActivity.class);
        } else {
            i.setClass(app, HomeActivity.class);
        }

        return i;
    }
    
    public boolean isHomeEnabled() {
        return true;
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        // long overload, handled by ActionBarSherlock
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Only a recreated activity has saved state. On first launch selectedTab keeps its default
        // of 0, the first tab.
        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getInt(SelectedTabId);
        }
    }
    
    private int selectedTab = 0;
    public int getSelectedTab() { return selectedTab; } 
    protected abstract int getCurrentTab();
    protected abstract void addTabs(int selectedTab);
    /** The title TabListener shows in portrait for the tab with this id. */
    public abstract CharSequence getTabTitle(int tabId);
    private static final String SelectedTabId = "selected_tab";
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Stores the tab showing now rather than selectedTab, so a tab switched after creation
        // survives rotation.
        outState.putInt(SelectedTabId, getCurrentTab());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        // Items with a submenu return false so the framework opens the submenu. Every other item,
        // including ids not listed below, is reported as handled.
        if (item.getSubMenu() == null)
        {
            switch (item.getItemId())
            {
                case R.id.menu_options:
                    startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                    break;

                case R.id.menu_sync:
                    // Without a network only the no-internet dialog shows; neither the sync
                    // tracking nor the sync screen runs.
                    if (!WSApplication.getInstance().isNetworkAvailable())
                    {
                        WSApplication.getInstance().showNoInternetDialog(this);
                    }
                    else
                    {
                        TrackingManager.getInstance().trackSyncClicked();
                        startActivity(new Intent(getApplicationContext(), SyncActivity.class));
                    }
                    break;

                case R.id.menu_help:
                    startActivity(new Intent(getApplicationContext(), SupportActivity.class));
                    break;

                default:
                    break;
            }
        }
        else
        {
            result = false;
        }

        return result;
    }
}
