/*
 * Deferred step that SettingsFragment posts after a successful code-1 result. It passes the char
 * array under the result intent's WantPin extra to createPin, or null when that extra is absent.
 */
package com.gardalio.mobile.android.fragments;

import android.content.Intent;

import com.gardalio.mobile.android.security.PinSecurityManager;

class PinResultRunnable implements Runnable {

    final SettingsFragment settings;
    private Intent result;

    PinResultRunnable(SettingsFragment settingsFragment, Intent data) {
        this.settings = settingsFragment;
        this.result = data;
    }

    @Override
    public void run() {
        PinSecurityManager.getInstance().createPin(settings, result.getCharArrayExtra("WantPin"));
    }
}
