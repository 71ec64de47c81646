/*
 * A Runnable that downloads the script into the shared ScriptInjector and injects it into the
 * client's bound view, but only while that view can still be reached.
 */
package com.gardalio.ui.view;

import com.gardalio.mobile.android.backup.Logger;

import java.io.IOException;

class ClientScriptTask implements Runnable {
    final WSSWebViewClient client;

    ClientScriptTask(WSSWebViewClient webViewClient) {
        client = webViewClient;
    }

    @Override
    public void run() {
        // viewRef is a weak reference set by bindWebView, so a null here means the view is gone or
        // was never bound.
        WSSWebView view = client.viewRef.get();
        if (view != null) {
            ScriptInjector injector = ScriptInjector.getInstance();
            try {
                injector.loadScript();
            } catch (IOException e) {
                Logger.error("Failed to inject script content", e);
            }
            // This still runs after a failed download; injectScript only evaluates when scriptText
            // is non-empty.
            injector.injectScript(view);
        }
    }
}
