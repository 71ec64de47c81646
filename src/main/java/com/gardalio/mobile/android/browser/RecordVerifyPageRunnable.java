package com.gardalio.mobile.android.browser;

import com.gardalio.ui.view.WSSWebView;

/**
 * Asks the page, while recording, whether it is the page to record. Runs on the UI thread and loads the script into the view of the last finished page, unless
 * that view is gone.
 */
final class RecordVerifyPageRunnable implements Runnable {
    final String js;

    RecordVerifyPageRunnable(String js) {
        this.js = js;
    }

    @Override
    public void run() {
        if (!WSSWebView.isViewDestroyed(SignOnManager.finalPageEvent.getWebView()))
            SignOnManager.finalPageEvent.getWebView().loadUrl(js);
    }
}
