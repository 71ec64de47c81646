package com.gardalio.mobile.android.security;

import android.app.Activity;

import com.gardalio.mobile.android.activity.WSActivity;
import com.gardalio.mobile.android.interfaces.PinLauncher;

/**
 * ActivityPinChallenge listens for the fingerprint scan result when the Fingerprint dialog is presented to the user.
 * Upon success, the stored Pin is validated,
 * else Enter Pin Activity is launched in case of failure.
 */
class ActivityPinChallenge extends FingerprintResultListener {
    final PinSecurityManager manager;
    final Activity activity;
    final int requestCode;
    final PinLauncher callback;

    ActivityPinChallenge(PinSecurityManager manager, Activity activity, int requestCode, PinLauncher callback) {
        super(manager);
        this.manager = manager;
        this.activity = activity;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        manager.validatePin(activity, new ActivityPinChallengeListener(this));
    }

    @Override
    public void onFailure() {
        callback.launch();
    }

    @Override
    public void onCancelled() {
        ((WSActivity) activity).handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
    }
}
