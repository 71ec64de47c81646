package com.gardalio.mobile.android.security;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.gardalio.mobile.android.interfaces.PinLauncher;

/**
 * FragmentPinChallenge listens for the fingerprint scan result when the Fingerprint dialog is presented to the user.
 * Upon success, the stored Pin is validated,
 * else Enter Pin Activity is launched in case of failure.
 */
class FragmentPinChallenge extends FingerprintResultListener {
    final PinSecurityManager manager;
    final Fragment fragment;
    final int requestCode;
    final PinLauncher callback;

    FragmentPinChallenge(PinSecurityManager manager, Fragment fragment, int requestCode, PinLauncher callback) {
        super(manager);
        this.manager = manager;
        this.fragment = fragment;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        manager.validatePin(fragment.getActivity(), new FragmentPinChallengeListener(this));
    }

    @Override
    public void onFailure() {
        callback.launch();
    }

    @Override
    public void onCancelled() {
        fragment.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
    }
}
