/*
 * Wraps one payload so that running it passes the string to the client's handleEventUrl, which
 * parses it as an event URL.
 */
package com.gardalio.ui.view;

class CallbackTask implements Runnable {
    final WSSWebViewClient client;
    final String message;

    CallbackTask(WSSWebViewClient webViewClient, String payload) {
        client = webViewClient;
        message = payload;
    }

    @Override
    public void run() {
        client.handleEventUrl(message);
    }
}
