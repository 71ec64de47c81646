package com.gardalio.ui.view;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardalio.mobile.android.backup.Logger;

import java.lang.ref.WeakReference;

/**
 * <p>
 * Provides the Page Lifecycle callbacks to be associated with a
 * {@link WSSWebView}. Also provides secondary lifecycle callbacks
 * that depend on the injected script.
 * </p>
 */
public abstract class WSSWebViewClient extends WebViewClient {
    WeakReference<WSSWebView> viewRef;

    void bindWebView(WSSWebView webView) {
        viewRef = new WeakReference<WSSWebView>(webView);
    }

    static Handler handler = new Handler();

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("wssevent")) {
            return handleEventUrl(url);
        } else {
            return handleUrl((WSSWebView) view, url);
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        WSSWebView wsWebView = (WSSWebView) view;
        ScriptInjector.getInstance().scheduleInjection(wsWebView);
        onPageLoaded(wsWebView, url);
    }

    @JavascriptInterface
    public final void inject() {
        handler.post(new ClientScriptTask(this));
    }

    @JavascriptInterface
    public final boolean callback(String payload) {
        handler.post(new CallbackTask(this, payload));
        return true;
    }

    final boolean handleEventUrl(String urlString) {
        Uri uri = Uri.parse(urlString);
        String eventName = uri.getHost();
        if ("loaded".equalsIgnoreCase(eventName)) {
            onLoaded();
        } else if ("fields".equalsIgnoreCase(eventName)) {
            String countString = uri.getQueryParameter("count");
            int count = 0;
            if (!TextUtils.isEmpty(countString)) {
                try {
                    count = Integer.parseInt(countString);
                } catch (NumberFormatException ne) {
                    Logger.error("Could not parse the parameter as Integer", ne);
                }
            }
            onFieldCount(count);
        } else {
            onEventUri(uri);
        }
        return true;
    }

    /**
     * Called for event URLs that have no specific handler. Does nothing by default.
     *
     * @param eventUri the parsed event URL
     */

    void onEventUri(Uri eventUri) {
    }

    /**
     * Intercept all URLs being navigated to from within the web page
     *
     * @param view the web view loading the URL
     * @param url  the URL about to be loaded
     * @return true to stop the web view from loading the URL, false to let it load
     */
    public abstract boolean handleUrl(WSSWebView view, String url);

    /**
     * Called when the injected script reports a "loaded" event.
     */
    public abstract void onLoaded();

    /**
     * Called when the injected script reports a "fields" event with the
     * number of fields it found on the current page.
     *
     * @param count The number of fields found, or 0 if the count is missing
     *              or not a number.
     */
    public abstract void onFieldCount(int count);

    /**
     * Invoked when the page has finished loading, after the script
     * injection has been scheduled.
     *
     * @param view the web view that finished loading
     * @param url  the URL of the page
     */
    public abstract void onPageLoaded(WSSWebView view, String url);
}
