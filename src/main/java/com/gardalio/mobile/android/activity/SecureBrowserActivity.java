/*
 * Makes BrowserActivity use the secure browser fragment instead of the plain one.
 */
package com.gardalio.mobile.android.activity;

import com.actionbarsherlock.app.SherlockFragment;
import com.gardalio.mobile.android.fragments.BrowserFragment;
import com.gardalio.mobile.android.fragments.SecureBrowserFragment;

public class SecureBrowserActivity extends BrowserActivity
{
    @Override
    protected SherlockFragment getBrowserFragment()
    {
        // Reuses the fragment registered under the tag BrowserFragment if there is one; otherwise
        // a new SecureBrowserFragment is made but not yet added.
        SecureBrowserFragment browserFragment = (SecureBrowserFragment) getSupportFragmentManager().findFragmentByTag("BrowserFragment");
        if (browserFragment == null)
        {
            browserFragment = (SecureBrowserFragment) BrowserFragment.instantiate(this, SecureBrowserFragment.class.getName());
        }

        return browserFragment;
    }
}
