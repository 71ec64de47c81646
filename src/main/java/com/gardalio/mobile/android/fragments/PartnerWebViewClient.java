package com.gardalio.mobile.android.fragments;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.gardalio.ui.view.WSSWebView;
import com.gardalio.ui.view.WSSWebViewClient;

/**
 * Keeps the partner's own pages in the partner view and hands every other link to the fragment;
 * shows the progress indicator while a page loads.
 */
class PartnerWebViewClient extends WSSWebViewClient {

    final PartnerWebFragment fragment;

    PartnerWebViewClient(PartnerWebFragment partnerWebFragment) {
        fragment = partnerWebFragment;
    }

    @Override
    public boolean handleUrl(WSSWebView view, String url) {
        if (fragment.isPartnerUrl(url))
            return false;
        return fragment.handleUrl(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        showProgress(true);
    }

    @Override
    public void onPageLoaded(WSSWebView view, String url) {
        showProgress(false);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        showProgress(false);
    }

    private void showProgress(boolean visible) {
        fragment.progressVisible = visible;
        if (fragment.resumed && fragment.getSherlockActivity() != null)
            fragment.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(visible);
    }

    @Override
    public void onLoaded() {
        // The partner pages use no fill script.
    }

    @Override
    public void onFieldCount(int count) {
        // The partner pages use no fill script.
    }
}
