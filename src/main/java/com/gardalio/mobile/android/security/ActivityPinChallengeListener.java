/*
 * Delivers the outcome of stored-Pin validation back to the WSActivity that began an
 * ActivityPinChallenge. On success the Pin characters go into a result Intent under "WantPin" with
 * RESULT_OK for the challenge's request code. On failure the challenge's PinLauncher shows the Pin
 * screen.
 */
package com.gardalio.mobile.android.security;

import android.app.Activity;
import android.content.Intent;

import com.gardalio.mobile.android.activity.WSActivity;
import com.gardalio.mobile.android.interfaces.CharsCallback;

class ActivityPinChallengeListener implements CharsCallback {
    final ActivityPinChallenge challenge;

    ActivityPinChallengeListener(ActivityPinChallenge challenge) {
        this.challenge = challenge;
    }

    @Override
    public void onResult(final boolean success, final Object pin) {
        if (success) {
            Intent intent = new Intent();
            // The pin argument is cast to char[], so a non-null value of any other type throws
            // ClassCastException here.
            intent.putExtra("WantPin", (char[]) pin);
            ((WSActivity) challenge.activity).handleActivityResult(challenge.requestCode,
                    Activity.RESULT_OK, intent);
        } else {
            challenge.callback.launch();
        }
    }
}
