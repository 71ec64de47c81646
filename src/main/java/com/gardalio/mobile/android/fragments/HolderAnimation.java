package com.gardalio.mobile.android.fragments;

import android.view.animation.Animation;

/**
 * Animation that adds nothing of its own; it only holds its owning accounts list fragment.
 */
class HolderAnimation extends Animation {

    HolderAnimation(AccountsListFragment f) {
        this.owner = f;
    }

    final AccountsListFragment owner;
}
