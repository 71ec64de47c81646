/*
 * Hides the clicked view itself by making it GONE; FastpayAddressFragment attaches this to its
 * copy button.
 */
package com.gardalio.mobile.android.fragments;

import android.view.View;

class AddressHideClickListener implements View.OnClickListener {

    final FastpayAddressFragment addressFragment;

    AddressHideClickListener(FastpayAddressFragment addressFrag){
        addressFragment = addressFrag;
    }

    @Override
    public void onClick(View v) {
        v.setVisibility(View.GONE);
    }
}
