/*
 * Clears a browser fragment's child fragments once an animation ends: the callback pops the whole
 * child back stack and records that the child container is now hidden.
 */
package com.gardalio.mobile.android.fragments;

import android.view.View;

import com.gardalio.mobile.android.interfaces.AnimationEndListener;

class BackStackCallback implements AnimationEndListener {

    final BrowserFragment fragment;

    BackStackCallback(BrowserFragment browserFragment) {
        this.fragment = browserFragment;
    }

    @Override
    public void onAnimationEnd() {
        fragment.getChildFragmentManager().popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragment.childContainerVisibility = View.GONE;
    }
}
