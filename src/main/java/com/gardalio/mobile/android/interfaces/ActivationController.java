package com.gardalio.mobile.android.interfaces;

import android.app.Activity;

import com.gardalio.mobile.android.browser.InjectableWebViewClient;
import com.gardalio.ui.view.WSSWebView;

/**
 * Runs the partner sign-in activation in a host's web view: the host hands over its web view and
 * client and listens for the activation status.
 */
public interface ActivationController {

    /**
     * Binds the controller to the host. accountKey is null for the partner activation.
     */
    void init(Activity activity, WSSWebView webView, String accountKey, InjectableWebViewClient webClient);

    void addActivationStatusListener(ActivationStatusListener listener);

    /**
     * Asks the activation service to activate this device with the partner sign-in cookie.
     */
    void activateWSConnect(String sessionToken);
}
