/*
 * Returns the result of stored-Pin validation to the Fragment behind a FragmentPinChallenge by
 * calling its onActivityResult directly. Success sends RESULT_OK with the Pin characters under
 * "WantPin"; failure runs the challenge's PinLauncher to show the Pin screen.
 */
package com.gardalio.mobile.android.security;

import android.app.Activity;
import android.content.Intent;

import com.gardalio.mobile.android.interfaces.CharsCallback;

class FragmentPinChallengeListener implements CharsCallback {
    final FragmentPinChallenge challenge;

    FragmentPinChallengeListener(FragmentPinChallenge challenge) {
        this.challenge = challenge;
    }

    @Override
    public void onResult(final boolean success, final Object pin) {
        if (success) {
            Intent intent = new Intent();
            intent.putExtra("WantPin", (char[]) pin);
            // The call goes straight to the fragment, with the same request code the Pin screen's
            // result would carry, so one handler serves both paths.
            challenge.fragment.onActivityResult(challenge.requestCode, Activity.RESULT_OK, intent);
        } else {
            challenge.callback.launch();
        }
    }
}
