package com.gardalio.ui.view;

import android.webkit.WebChromeClient;

/**
 * The chrome client a wrapper application gives a {@link WSSWebView} through
 * {@link WSSWebView#setWSSWebChromeClient(WSSWebChromeClient)}.
 */
public class WSSWebChromeClient extends WebChromeClient {
}
