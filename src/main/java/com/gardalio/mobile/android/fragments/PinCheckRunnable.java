/*
 * Finishes turning the PIN on once a PIN has been entered. It stores the PIN encrypted, turns on
 * the fingerprint flag, and sets the settings switch to checked without firing the switch's own
 * listener.
 */
package com.gardalio.mobile.android.fragments;

import android.content.Intent;
import android.widget.CompoundButton;

import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.security.SecureKeyStore;

class PinCheckRunnable implements Runnable {
    /**
     * intent carries the entered pin as a char[] extra
     */
    PinCheckRunnable(SettingsFragment owner, Intent intent, CompoundButton button) {
        this.owner = owner;
        this.intent = intent;
        this.button = button;
    }

    final SettingsFragment owner;
    final Intent intent;
    final CompoundButton button;

    @Override
    public void run() {
        // store the entered pin
        final char[] pin = intent.getCharArrayExtra("WantPin");
        // The intent must carry the "WantPin" extra; its characters become the String stored under
        // "sec_key_pin".
        SecureKeyStore.storeEncrypted(String.valueOf(pin), "sec_key_pin");
        WSApplication.getInstance().setFingerprintEnabled(true);

        // check the switch without triggering its listener
        button.setOnCheckedChangeListener(null);
        // The listener was detached on the line above, so this setChecked fires nothing. The
        // settings fragment's pinSwitchListener is then put back.
        button.setChecked(true);
        button.setOnCheckedChangeListener(owner.pinSwitchListener);
    }
}
