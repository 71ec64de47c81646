package com.gardalio.mobile.android.security;

import android.app.Activity;
import android.content.Intent;

import com.gardalio.mobile.android.activity.EnterPinActivity;
import com.gardalio.mobile.android.interfaces.PinLauncher;

/**
 * Starts the Enter Pin Screen from an Activity for a result.
 */
class ActivityEnterPinLauncher implements PinLauncher {
    Activity activity;
    int requestCode;

    @Override
    public void launch() {
        Intent intent = new Intent( activity.getApplicationContext(), EnterPinActivity.class );
        activity.startActivityForResult(intent, requestCode);
    }
}
