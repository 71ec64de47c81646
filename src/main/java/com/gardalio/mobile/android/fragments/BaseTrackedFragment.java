package com.gardalio.mobile.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.fragments.dialogs.DialogListener;
import com.gardalio.mobile.android.interfaces.BackPressHandler;

import java.util.ArrayList;

/**
 * Tracks screen views.
 */
public abstract class BaseTrackedFragment extends SherlockFragment implements
        DialogListener,
        BackPressHandler {

    /**
     * Callbacks run whenever this fragment starts.
     */
    private ArrayList<FragmentStartCallback> startCallbacks = new ArrayList<FragmentStartCallback>();

    // Google Analytics tracker
    private Tracker analyticsTracker;

    /**
     * onResume uses this tracker, so it relies on onCreate having run first.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        analyticsTracker = WSApplication.getInstance().getTracker();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Call all pending start callbacks before continuing.
        for (FragmentStartCallback startCallback : this.startCallbacks) {
            startCallback.onFragmentStart();
        }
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

    /**
     * Adds a child fragment.
     */
    public void addChildFragment(final Fragment f, final int containerId, final String tag, boolean addAsBackStackEntry) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(containerId, f, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (addAsBackStackEntry) {
            ft.addToBackStack(tag);
        }
        ft.commit();
    }

    /**
     * Unlike addChildFragment, this always adds a back-stack entry and sets no transition.
     */
    public void addChildFragmentToBackStack(final Fragment f, final int containerId, final String tag) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(containerId, f, tag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    /**
     * Replaces an existing child fragment.
     */
    public void replaceChildFragment(Fragment oldFrag, final Fragment newFrag, final String tag) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // The container is taken from the old fragment's id, so oldFrag must already sit in a
        // container. The back-stack entry lets Back undo the replace.
        ft.replace(oldFrag.getId(), newFrag, tag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    public void removeChildFragment(final Fragment f) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.remove(f);
        ft.commit();
    }

    public void popChildFragment() {
        getChildFragmentManager().popBackStack();
    }

    @Override
    public boolean onBackPressed() {
        boolean consumed = false;
        // Returns false when there is no child entry, so the caller handles Back itself.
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
        // Uses the top (last) entry, as BaseTrackedListFragment does.
        // The entry name must equal the fragment's tag, as the add and replace methods here
        // arrange, or the lookup finds nothing.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager childFM = getChildFragmentManager();
            String topEntryTag = childFM.getBackStackEntryAt(childFM.getBackStackEntryCount() - 1).getName();
            Fragment topFragment = childFM.findFragmentByTag(topEntryTag);
            // Keeps the low 16 bits, because the support library puts a fragment index in the
            // upper bits. Example: 0x00020005 & 0xFFFF = 5.
            topFragment.onActivityResult(requestCode & 0xFFFF, resultCode, data);
        }
    }

}
