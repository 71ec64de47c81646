/*
 * Turns the WebView's geolocation permission requests into a GeolocationPromptDialog shown as a
 * child of the owning BrowserFragment. A show request stores the callback and the new dialog in
 * the fragment's fields. It passes the origin and dialog id 3019 as arguments, and adds the dialog
 * under tag "3019" with no back stack entry. A hide request removes the stored dialog if one
 * exists. A later show request replaces both stored references.
 */
package com.gardalio.mobile.android.fragments;

import android.os.Bundle;
import android.webkit.GeolocationPermissions;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.fragments.dialogs.GeolocationPromptDialog;
import com.gardalio.ui.view.BaseWebChromeClient;

class GeolocationPromptListener extends BaseWebChromeClient {

    final BrowserFragment fragment;

    GeolocationPromptListener(BrowserFragment browserFragment) {
        fragment = browserFragment;
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        Logger.log("onGeolocationPermissionsHidePrompt");
        if (fragment.geolocationPromptDialog != null) {
            fragment.removeChildFragment(fragment.geolocationPromptDialog);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        Logger.log("onGeolocationPermissionsShowPrompt: " + origin);

        fragment.geolocationCallback = callback;
        fragment.geolocationPromptDialog = new GeolocationPromptDialog();

        Bundle args = new Bundle();
        args.putString("DOMAIN", origin);
        args.putInt("dialogId", 3019);
        fragment.geolocationPromptDialog.setArguments(args);
        fragment.addChildFragment(fragment.geolocationPromptDialog, R.id.location_prompt, String.valueOf(3019), false);
    }
}
