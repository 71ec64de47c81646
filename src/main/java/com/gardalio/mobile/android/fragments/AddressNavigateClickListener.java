/*
 * Acts as the address screen's forward icon: the fragment's parent is cast to BrowserFragment,
 * which then shows the Fastpay page, so any other parent type throws ClassCastException.
 */
package com.gardalio.mobile.android.fragments;

import android.view.View;

class AddressNavigateClickListener implements View.OnClickListener {

    final FastpayAddressFragment addressFragment;

    AddressNavigateClickListener(FastpayAddressFragment addressFrag){
        addressFragment = addressFrag;
    }

    @Override
    public void onClick(View v) {

        BrowserFragment browserFrag = (BrowserFragment) addressFragment.getParentFragment();
        browserFrag.showFastpayPage();
    }
}
