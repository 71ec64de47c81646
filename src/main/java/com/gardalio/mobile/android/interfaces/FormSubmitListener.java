/*
 * Receives the web view and URL of a submitted form.
 */
package com.gardalio.mobile.android.interfaces;

import android.webkit.WebView;

public interface FormSubmitListener {

    void onFormSubmitted(WebView view, String url);
}
