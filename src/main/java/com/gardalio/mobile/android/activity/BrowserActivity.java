/*
 * Hosts a BrowserFragment under the tag "BrowserFragment" and serves as BrowserHost by forwarding
 * to that fragment. On first creation the fragment is made in mode 0 with the intent's extras as
 * its arguments; on recreation the fragment manager restores it. Back presses go to the fragment
 * first, and the activity closes only when the fragment does not handle them.
 */
package com.gardalio.mobile.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;
import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.browser.InjectableWebViewClient;
import com.gardalio.mobile.android.fragments.BrowserFragment;
import com.gardalio.mobile.android.interfaces.BrowserHost;

/**
 * Displays a fragment that manages a WebView
 */
public class BrowserActivity extends WSActivity implements BrowserHost {

    @Override
    public void setupContent(Bundle savedInstanceState) {

        // long overload, handled by ActionBarSherlock
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Content is set after requestWindowFeature because window features must be requested
        // before content is added.
        setContentView(R.layout.fragment_activity_layout);

        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This guard keeps a second fragment from being added over the one restored after
        // recreation.
        if (savedInstanceState == null) {

            SherlockFragment f = getBrowserFragment();

            Bundle b = getIntent().getExtras();
            ((BrowserFragment)f).setMode(0);
            f.setArguments(b);

            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

            // add browser fragment
            trans.add(R.id.fragment_container, f, "BrowserFragment");

            // wrap up
            trans.commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("BrowserFragment");

        if(f != null) {
            // goBack reports whether the fragment used the press. False falls through to the
            // default back handling, which finishes the activity.
            boolean handled = ((BrowserFragment)f).goBack();

            if(!handled)
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns the fragment already added under the tag, or else a new instance that is not
     * attached; this method never adds it.
     */
    protected SherlockFragment getBrowserFragment() {
        SherlockFragment f = (BrowserFragment)getSupportFragmentManager().findFragmentByTag("BrowserFragment");

        if (f == null) {
            f = (BrowserFragment)SherlockFragment.instantiate(BrowserActivity.this,
                    BrowserFragment.class.getName());
        }

        return f;
    }

    /* BrowserHost */

    @Override
    public InjectableWebViewClient getBrowser() {
        return ((BrowserFragment)getBrowserFragment()).getBrowser();
    }

    @Override
    public WebView getWebView() {
        return ((BrowserFragment)getBrowserFragment()).getWebView();
    }
}
