/*
 * Deferred action that SettingsFragment posts after a successful code-2 result, to open its PIN
 * timeout choices.
 */
package com.gardalio.mobile.android.fragments;

class OptionChoicesRunnable implements Runnable {
    final SettingsFragment settings;

    OptionChoicesRunnable(SettingsFragment settingsFragment) {
        this.settings = settingsFragment;
    }

    @Override
    public void run() {
        settings.showTimeoutChoices();
    }
}
