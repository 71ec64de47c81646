/*
 * Writes the state of the remember-PIN switch in PinTimeoutFragment straight into the application
 * setting. Every state change, including a programmatic one, is saved at once.
 */
package com.gardalio.mobile.android.fragments;

import android.widget.CompoundButton;

import com.gardalio.mobile.android.WSApplication;

class PinRememberCheckListener implements CompoundButton.OnCheckedChangeListener {

    final PinTimeoutFragment fragment;
    final WSApplication app;

    PinRememberCheckListener(PinTimeoutFragment pinTimeoutFragment, WSApplication application) {
        this.fragment = pinTimeoutFragment;
        this.app = application;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
            boolean isChecked) {
        app.setRememberPin(isChecked);
    }
}
