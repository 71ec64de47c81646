/*
 * Handles the fingerprint dialog started by reauthenticateFragment. A recognised finger triggers
 * validation of the stored Pin through the Pin service, and FragmentPinVerifierListener receives
 * the answer. A failed scan runs the PinLauncher to show the Pin screen. Cancelling reports
 * RESULT_CANCELED with no data to the fragment under requestCode.
 */
package com.gardalio.mobile.android.security;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.gardalio.mobile.android.interfaces.PinLauncher;

class FragmentPinVerifier extends FingerprintResultListener {
    final PinSecurityManager manager;
    final Fragment fragment;
    final int requestCode;
    final PinLauncher callback;

    FragmentPinVerifier(PinSecurityManager manager, Fragment fragment, int requestCode, PinLauncher callback) {
        super(manager);
        this.manager = manager;
        this.fragment = fragment;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        // getActivity() supplies the Activity that the service request task is built with;
        // validatePin reads the stored Pin itself.
        manager.validatePin(fragment.getActivity(), new FragmentPinVerifierListener(this));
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
