/*
 * Back-arrow handler for the contact info screen; popping the fragment manager's back stack
 * returns to the fragment shown before it was pushed.
 */
package com.gardalio.mobile.android.fragments;

import android.support.v4.app.FragmentManager;
import android.view.View;

class ContactInfoLeftIconListener implements View.OnClickListener {

    ContactInfoLeftIconListener(FastpayContactInfoFragment fragment) {
        this.fragment = fragment;
    }

    final FastpayContactInfoFragment fragment;

    @Override
    public void onClick(View v) {
        // The manager is looked up on each click, from the contact info fragment.
        FragmentManager fm = fragment.getFragmentManager();
        fm.popBackStack();
    }

}
