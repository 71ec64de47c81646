/*
 * Saves the tapped timeout row and updates the remember-PIN controls in PinTimeoutFragment. In
 * single-choice mode the list checks the tapped row before calling this listener, so the stored
 * value is the tapped position. Position 0 disables the controls, and any other position enables
 * them.
 */
package com.gardalio.mobile.android.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gardalio.mobile.android.WSApplication;

class PinTimeoutItemClickListener implements AdapterView.OnItemClickListener {

    final PinTimeoutFragment fragment;
    final WSApplication app;
    final ListView list;

    PinTimeoutItemClickListener(PinTimeoutFragment pinTimeoutFragment, WSApplication application, ListView optionsList) {
        this.fragment = pinTimeoutFragment;
        this.app = application;
        this.list = optionsList;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        app.setPinTimeoutDelay(this.list.getCheckedItemPosition());
        fragment.setControlsEnabled(position != 0);
    }
}
