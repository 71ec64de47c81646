/*
 * Click handler that hides whichever view was clicked; the contact info screen uses it to dismiss
 * its copy button.
 */
package com.gardalio.mobile.android.fragments;

import android.view.View;

class CopyDismissListener implements View.OnClickListener {

    CopyDismissListener(FastpayContactInfoFragment fragment) {
        this.fragment = fragment;
    }

    final FastpayContactInfoFragment fragment;

    @Override
    public void onClick(View v) {
        v.setVisibility(View.GONE);
    }

}
