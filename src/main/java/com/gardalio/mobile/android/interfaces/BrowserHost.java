package com.gardalio.mobile.android.interfaces;

import android.webkit.WebView;

import com.gardalio.mobile.android.browser.InjectableWebViewClient;

/**
 * An activity that shows the in-app browser, giving its web view and web view client.
 */
public interface BrowserHost
{
	InjectableWebViewClient getBrowser();

	WebView getWebView();
}
