/*
 * Shows PinCreateFragment to create a PIN, or to change one when the intent carries the old PIN
 * under "oldPinKey". It warns when offline and closes itself when a dialog with request code 2000
 * reports a result.
 */
package com.gardalio.mobile.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.fragments.PinCreateFragment;

public class CreatePinActivity extends WSActivity {

    @Override
    public void setupContent(Bundle savedInstanceState) {
        setLayoutWithTitle(R.layout.fragment_activity_layout, R.string.create_pin);

        char[] oldPin = getIntent().getCharArrayExtra("oldPinKey");

        // The fragment is built on every call, but the check below adds it only on first creation.
        PinCreateFragment f =
                PinCreateFragment.newInstance((getIntent().getCharArrayExtra("oldPinKey") != null), oldPin);

        // A recreated activity gets its pin fragment back from the fragment manager.
        if (savedInstanceState == null) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.fragment_container, f, "PinCreateFragmentTag");
            trans.commit();
        }

        // warn when there is no network connection
        if(!WSApplication.getInstance().isNetworkAvailable()) {
            WSApplication.getInstance().showNoInternetDialog(this);
        }
    }

    @Override
    public void onDialogResult(int requestCode, Bundle data) {
        // finish() runs first, and the base handling still receives every request code.
        if (requestCode == 2000) {
            finish();
        }

        super.onDialogResult(requestCode, data);
    }
}
