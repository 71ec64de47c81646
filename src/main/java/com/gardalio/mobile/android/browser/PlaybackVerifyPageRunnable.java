package com.gardalio.mobile.android.browser;

import com.gardalio.ui.view.WSSWebView;

/**
 * Asks the page, while playing back, whether it is the page to fill. Runs on the UI thread and loads the script into the view of the last finished page, unless
 * that view is gone.
 */
final class PlaybackVerifyPageRunnable implements Runnable {
    final String js;

    PlaybackVerifyPageRunnable(String js) {
        this.js = js;
    }

    @Override
    public void run() {
        if (!WSSWebView.isViewDestroyed(SignOnManager.finalPageEvent.getWebView()))
            SignOnManager.finalPageEvent.getWebView().loadUrl(js);
    }
}
