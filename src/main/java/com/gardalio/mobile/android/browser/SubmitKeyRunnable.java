package com.gardalio.mobile.android.browser;

import android.view.KeyEvent;

import com.gardalio.ui.view.WSSWebView;

/**
 * Sends a key to the web view of the last finished page on the UI thread, unless that view is gone.
 */
final class SubmitKeyRunnable implements Runnable {
    final KeyEvent key;

    SubmitKeyRunnable(KeyEvent key) {
        this.key = key;
    }

    @Override
    public void run() {
        if (!WSSWebView.isViewDestroyed(SignOnManager.finalPageEvent.getWebView()))
            SignOnManager.finalPageEvent.getWebView().dispatchKeyEvent(key);
    }
}
