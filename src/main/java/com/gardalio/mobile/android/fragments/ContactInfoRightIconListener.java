/*
 * Close handler for the contact info screen. It casts that fragment's parent to BrowserFragment
 * and asks it to close the fastpay panel.
 */
package com.gardalio.mobile.android.fragments;

import android.view.View;

class ContactInfoRightIconListener implements View.OnClickListener {

    ContactInfoRightIconListener(FastpayContactInfoFragment fragment) {
        this.fragment = fragment;
    }

    final FastpayContactInfoFragment fragment;

    @Override
    public void onClick(View v) {
        BrowserFragment browser = (BrowserFragment)fragment.getParentFragment();
        browser.closeFastpay();
    }

}
