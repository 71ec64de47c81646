package com.gardalio.mobile.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.fragments.dialogs.DialogListener;
import com.gardalio.mobile.android.interfaces.BackPressHandler;

/**
 * Tracks screen views.
 */
public abstract class BaseTrackedListFragment extends SherlockListFragment implements
        DialogListener,
        BackPressHandler {

    // Google Analytics tracker
    private Tracker analyticsTracker;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // onResume uses this tracker, so onCreate must run first.
        analyticsTracker = WSApplication.getInstance().getTracker();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Send an analytics event for the current screen
        if(!TextUtils.isEmpty(getAnalyticsScreenName())) {
            analyticsTracker.setScreenName(getAnalyticsScreenName());
            analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Returns the screen name that will be used by analytics.
     *
     * @return The screen name, or an empty String to skip tracking.
     */
    protected abstract String getAnalyticsScreenName();

    @Override
    public boolean onBackPressed() {
        boolean consumed = false;
        // Returns false when there is nothing to pop, so the caller handles Back.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            consumed = true;
        }
        return consumed;
    }

    // Forwards the result to the fragment of the top child back stack entry.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager childFM = getChildFragmentManager();
            // The top entry sits at the last index; with 3 entries that is index 2.
            String topEntryTag = childFM.getBackStackEntryAt(childFM.getBackStackEntryCount() - 1).getName();
            Fragment topFragment = childFM.findFragmentByTag(topEntryTag);
            // Drops the fragment index that the support library keeps in the upper 16 bits;
            // 0x00010007 becomes 7.
            topFragment.onActivityResult(requestCode & 0xFFFF, resultCode, data);
        }
    }

}
