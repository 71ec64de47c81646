/*
 * Gets page load errors and SSL errors apart, each as a WebErrorEvent.
 */
package com.gardalio.mobile.android.interfaces;

import com.gardalio.mobile.android.browser.WebErrorEvent;

public interface WebErrorListener {

    void onErrorReceived(WebErrorEvent event);

    void onSSLErrorReceived(WebErrorEvent event);
}
