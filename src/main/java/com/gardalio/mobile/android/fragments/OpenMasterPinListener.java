/*
 * Click handler that asks the PIN manager to reauthenticate with request code 1.
 * SettingsFragment.onActivityResult maps that code to creating a PIN.
 */
package com.gardalio.mobile.android.fragments;

import android.view.View;

import com.gardalio.mobile.android.security.PinSecurityManager;

class OpenMasterPinListener implements View.OnClickListener {
    final SettingsFragment settings;

    OpenMasterPinListener(SettingsFragment settingsFragment) {
        this.settings = settingsFragment;
    }

    @Override
    public void onClick(View v) {
        PinSecurityManager.getInstance().reauthenticateFragment(settings, 1);
    }
}
