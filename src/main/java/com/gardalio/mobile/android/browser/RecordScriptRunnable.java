package com.gardalio.mobile.android.browser;

import com.gardalio.ui.view.WSSWebView;

/**
 * Starts recording the login elements of the current page. Runs on the UI thread and loads the script into the view of the last finished page, unless
 * that view is gone.
 */
final class RecordScriptRunnable implements Runnable {
    final String js;

    RecordScriptRunnable(String js) {
        this.js = js;
    }

    @Override
    public void run() {
        if (!WSSWebView.isViewDestroyed(SignOnManager.finalPageEvent.getWebView()))
            SignOnManager.finalPageEvent.getWebView().loadUrl(js);
    }
}
