package com.gardalio.mobile.android.activation;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.gardalio.mobile.android.interfaces.FormSubmitListener;

/**
 * Brings form submits from the page to a FormSubmitListener. The web view client loads SCRIPT into
 * every finished page; on a submit it calls submitted(location.href) through the JavaScript
 * interface NAME, and the listener hears of it on the main thread.
 */
public class FormSubmitBridge {

    public static final String NAME = "FormSubmit";
    public static final String SCRIPT = "document.addEventListener('submit', function() { " + NAME + ".submitted(location.href); }, true);";

    private final WebView webView;
    private final FormSubmitListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public FormSubmitBridge(WebView webView, FormSubmitListener listener) {
        this.webView = webView;
        this.listener = listener;
        webView.addJavascriptInterface(this, NAME);
    }

    @JavascriptInterface
    public void submitted(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFormSubmitted(webView, url);
            }
        });
    }
}
