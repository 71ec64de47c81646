/*
 * Opens EnterPinActivity with "WantPin" set to true, through the fragment's own
 * startActivityForResult. The answer therefore comes to that fragment's onActivityResult under
 * requestCode. authenticateFragment uses it directly when fingerprint is unusable, and as
 * FragmentPinChallenge's fallback after a failed scan.
 */
package com.gardalio.mobile.android.security;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.gardalio.mobile.android.activity.EnterPinActivity;
import com.gardalio.mobile.android.interfaces.PinLauncher;

class FragmentWantPinLauncher implements PinLauncher {
    final PinSecurityManager manager;
    final Fragment fragment;
    final int requestCode;

    FragmentWantPinLauncher(PinSecurityManager manager, Fragment fragment, int requestCode) {
        this.manager = manager;
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    @Override
    public void launch() {
        // getActivity() must be non-null, so the fragment has to be attached when launch runs.
        Intent intent = new Intent( fragment.getActivity().getApplicationContext(), EnterPinActivity.class );
        intent.putExtra("WantPin", true);
        fragment.startActivityForResult(intent, requestCode);
    }
}
