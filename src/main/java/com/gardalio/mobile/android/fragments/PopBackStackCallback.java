/*
 * When the animation ends, every child back stack entry of the BrowserFragment is popped, since a
 * null name with POP_BACK_STACK_INCLUSIVE pops them all. The fragment's overlayVisibility is then
 * recorded as GONE.
 */
package com.gardalio.mobile.android.fragments;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.gardalio.mobile.android.interfaces.AnimationEndListener;

class PopBackStackCallback implements AnimationEndListener {

    final BrowserFragment fragment;

    PopBackStackCallback(BrowserFragment browserFragment) {
        fragment = browserFragment;
    }

    @Override
    public void onAnimationEnd() {
        fragment.getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragment.overlayVisibility = View.GONE;
    }
}
