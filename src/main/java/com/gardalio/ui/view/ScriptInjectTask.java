/*
 * Unless the view is destroyed or is not a WSSWebView, this asks the page to call back through the
 * Android bridge while gardalio is undefined.
 */
package com.gardalio.ui.view;

class ScriptInjectTask implements Runnable {
    final ScriptInjector injector;
    final WSSWebView webView;

    ScriptInjectTask(ScriptInjector scriptInjector, WSSWebView view) {
        injector = scriptInjector;
        webView = view;
    }

    @Override
    public void run() {
        // Android.inject reaches the client's inject method, which posts a ClientScriptTask to
        // fetch and insert the script.
        if (!WSSWebView.isViewDestroyed(webView))
            webView.runJavascript("if (typeof(gardalio) === 'undefined') { \n" +
                    "Android.inject(); \n" +
                    "}");
    }
}
