package com.gardalio.mobile.android.browser;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a message from the sign-on script as a toast, on the UI thread.
 */
final class ShowToastRunnable implements Runnable {
    final Context context;
    final String message;

    ShowToastRunnable(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
