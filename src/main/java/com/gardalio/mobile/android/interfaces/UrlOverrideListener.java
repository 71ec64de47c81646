package com.gardalio.mobile.android.interfaces;

import com.gardalio.mobile.android.browser.UrlLoadingEvent;

public interface UrlOverrideListener {

    /**
     * @return true when the listener handled the URL and the web view must not load it
     */
    boolean onShouldOverrideUrlLoading(UrlLoadingEvent event);
}
