/*
 * Close handler for the chooser screen. It casts the chooser's parent fragment to BrowserFragment
 * and asks it to close the fastpay panel.
 */
package com.gardalio.mobile.android.fragments;

import android.view.View;

class ChooserRightIconListener implements View.OnClickListener {

    ChooserRightIconListener(FastpayChooserFragment fragment) {
        this.fragment = fragment;
    }

    final FastpayChooserFragment fragment;

    @Override
    public void onClick(View v) {
        BrowserFragment browser = (BrowserFragment)fragment.getParentFragment();
        browser.closeFastpay();
    }

}
