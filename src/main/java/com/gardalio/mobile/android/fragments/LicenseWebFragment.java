/*
 * Shows one license page in a WebView built in code. The URL and analytics screen name come from
 * the arguments LicenseListFragment sets. Pause and resume reach WebView.onPause and onResume by
 * looking them up by name. The view is destroyed in onDestroy, or earlier when a new view replaces
 * it.
 */
package com.gardalio.mobile.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.gardalio.mobile.android.backup.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LicenseWebFragment extends BaseTrackedFragment {

    private WebView webView;
    private boolean visible;
    private String screenName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // kill any existing views
        if (webView != null)
            webView.destroy();

        // Any WebView left from an earlier onCreateView was destroyed above, so only one is alive
        // per fragment.
        webView = new WebView(getSherlockActivity());
        // Links open inside this view through LicenseWebViewClient.
        webView.setWebViewClient(new LicenseWebViewClient(this));
        visible = true;

        Bundle args = getArguments();
        // Without arguments the page stays blank and screenName stays null.
        if (args != null)
        {
            if (args.containsKey("extra_screen_name"))
                screenName = args.getString("extra_screen_name");

            if (args.containsKey("extra_url"))
                webView.loadUrl(args.getString("extra_url"));
        }

        return webView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing happens after super.onPause; resuming, below, happens before super.onResume.
        pause(webView);
    }

    @Override
    public void onResume() {
        resume(webView);
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        visible = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (webView != null)
        {
            // Clearing the field keeps a later onCreateView from destroying the same view again.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    public void pause(WebView v) {
        invokeWebViewMethod("onPause", v);
    }

    public void resume(WebView v) {
        invokeWebViewMethod("onResume", v);
    }

    // calls the named no-argument WebView method through reflection
    private void invokeWebViewMethod(String method, WebView webview) {
        try
        {
            // getMethod finds only public methods, here one with no parameters. A missing method
            // or a failed call is logged, and the fragment carries on.
            Method m = WebView.class.getMethod(method);
            m.invoke(webview);
            Logger.debug("WebView " + method);
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            Logger.error("Error invoking " + method);
        }
    }

    @Override
    protected String getAnalyticsScreenName() {
        // Null when no extra_screen_name argument was given.
        return screenName;
    }

    @Override
    public void onDialogPositive(int id, Bundle resultData) {

    }

    @Override
    public void onDialogResult(int id, Bundle resultData) {

    }

    @Override
    public void onDialogNegative(int id, Bundle resultData) {

    }

    @Override
    public void onDialogCancel(int id, Bundle resultData) {

    }

}
