/*
 * Reacts to the compat switch that SettingsFragment shows when fingerprint use is available.
 * Turning it on starts EnterPinActivity with request code 3, whose result
 * SettingsFragment.onActivityResult handles. Turning it off disables fingerprint use and deletes
 * the data stored under sec_key_pin. A code-3 result that is not OK unchecks the switch, which
 * lands in that off branch.
 */
package com.gardalio.mobile.android.fragments;

import android.content.Intent;
import android.widget.CompoundButton;

import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.activity.EnterPinActivity;
import com.gardalio.mobile.android.security.SecureKeyStore;

class RememberPinCheckListener implements CompoundButton.OnCheckedChangeListener {

    final SettingsFragment settings;

    RememberPinCheckListener(SettingsFragment settingsFragment) {
        this.settings = settingsFragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            Intent rememberIntent = new Intent(settings.getSherlockActivity().getApplicationContext(), EnterPinActivity.class);
            rememberIntent.putExtra("WantPin", true);
            settings.startActivityForResult(rememberIntent, 3);
        } else {
            WSApplication.getInstance().setFingerprintEnabled(false);
            SecureKeyStore.deleteStoredData("sec_key_pin");
        }
    }
}
