/*
 * Opens EnterPinActivity for a result from an Activity, with the boolean extra "WantPin" set to
 * true. The answer comes back through the activity's onActivityResult under requestCode.
 * authenticateActivity uses it directly when fingerprint is unusable, and ActivityPinChallenge
 * runs it after a failed scan.
 */
package com.gardalio.mobile.android.security;

import android.app.Activity;
import android.content.Intent;

import com.gardalio.mobile.android.activity.EnterPinActivity;
import com.gardalio.mobile.android.interfaces.PinLauncher;

class ActivityWantPinLauncher implements PinLauncher {
    final PinSecurityManager manager;
    final Activity activity;
    final int requestCode;

    ActivityWantPinLauncher(PinSecurityManager manager, Activity activity, int requestCode) {
        this.manager = manager;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void launch() {
        // The application context only fills in the target class. The result is still tied to
        // activity because startActivityForResult is called on it.
        Intent intent = new Intent(activity.getApplicationContext(), EnterPinActivity.class);
        intent.putExtra("WantPin", true);
        activity.startActivityForResult(intent, requestCode);
    }
}
