/*
 * Acts as the address screen's back arrow by popping the top entry from the fragment manager that
 * holds the address fragment.
 */
package com.gardalio.mobile.android.fragments;

import android.view.View;

class AddressPopBackStackClickListener implements View.OnClickListener {

    final FastpayAddressFragment addressFragment;

    AddressPopBackStackClickListener(FastpayAddressFragment addressFrag){
        addressFragment = addressFrag;
    }

    @Override
    public void onClick(View view) {
        addressFragment.getFragmentManager().popBackStack();
    }

}
