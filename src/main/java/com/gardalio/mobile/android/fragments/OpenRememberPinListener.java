/*
 * Click handler that asks the PIN manager to authenticate with request code 2.
 * SettingsFragment.onActivityResult answers an OK result with that code by opening the timeout
 * choices.
 */
package com.gardalio.mobile.android.fragments;

import android.view.View;

import com.gardalio.mobile.android.security.PinSecurityManager;

class OpenRememberPinListener implements View.OnClickListener {
    final SettingsFragment settings;

    OpenRememberPinListener(SettingsFragment settingsFragment) {
        this.settings = settingsFragment;
    }

    @Override
    public void onClick(View v) {
        PinSecurityManager.getInstance().authenticateFragment(settings, 2);
    }
}
