package com.gardalio.mobile.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardalio.mobile.android.WSApplication;

/**
 * Marks the partner page for a reload when the network goes away, and reloads its start page
 * when the network comes back while the offline page (or nothing) is showing.
 */
class ConnectivityReceiver extends BroadcastReceiver {

    final PartnerWebFragment fragment;

    ConnectivityReceiver(PartnerWebFragment partnerWebFragment) {
        fragment = partnerWebFragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!fragment.resumed || fragment.webView == null)
            return;
        if (!WSApplication.getInstance().isNetworkAvailable()) {
            fragment.needsReload = true;
            return;
        }
        String shown = fragment.webView.getUrl();
        if (fragment.needsReload && (shown == null || shown.contains("no_internet.html"))) {
            fragment.needsReload = false;
            fragment.loadUrl(fragment.getStartUrl());
        }
    }
}
