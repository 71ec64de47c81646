/*
 * Hosts a retained WebView that shows a partner start page tagged with device, store, version and
 * token query parameters. onCreateView reuses one inflated layout and configures the WebView again
 * each time. onResume registers a connectivity receiver and reloads the start page unless the view
 * already shows exactly that page; onPause undoes both. loadUrl falls back to a bundled offline
 * page when no network is available, and handleUrl routes a URL to a store handler, an app launch
 * or an in-app browser. Subclasses supply the start URL and the partner-host test.
 */
package com.gardalio.mobile.android.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.activity.BrowserActivity;
import com.gardalio.mobile.android.backup.DeviceUtils;
import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.backup.store.Store;
import com.gardalio.mobile.android.backup.store.StoreHelper;
import com.gardalio.mobile.android.browser.WSCustomWebView;
import com.gardalio.mobile.android.tablet.activity.HomeActivity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Partner services (plain html) frontend
 *
 */
public abstract class PartnerWebFragment extends BaseTrackedFragment {

    /* View */
    WSCustomWebView webView;
    /**
     * Inflated once and kept across view recreations, because the fragment instance is retained.
     */
    private View rootView;

    /* State logic */
    boolean progressVisible = false;
    /**
     * True between onResume and onPause; onPause passes its false value on to hide the progress
     * indicator.
     */
    boolean resumed = false;
    /**
     * Filled from the instance_tag argument when that key is present, and empty otherwise.
     */
    private String instanceTag = "";

    /* Connection status */
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver(this);

    /* Impl */
    boolean needsReload = true;
    /**
     * Last URL built by loadUrl, with the query parameters appended. It is recorded even when the
     * offline page is shown instead.
     */
    String currentUrl = "";

    public PartnerWebFragment() {
        // Keeps this instance across activity recreation, which is why onCreateView may find
        // rootView already inflated.
        setRetainInstance(true);
        Logger.debug(getClass().getSimpleName() + " Created");
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "Partner Services";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_services, null);
            Logger.debug("rootView is null");
        } else {
            // A view can have only one parent, so the kept layout is detached from its previous
            // container before it is returned for the new one.
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        // Runs on every view creation, so the WebView settings and clients are applied again even
        // to a reused layout.
        setupWebView(rootView);

        return rootView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(View view) {
        Bundle args = getArguments();
        if (args != null) {
            // The show_search argument can reveal the search bar, but the resource flag checked at
            // the end of this method hides it again whenever that flag is false.
            if (args.getBoolean("show_search")) {
                view.findViewById(R.id.search_container).setVisibility(View.VISIBLE);
            }

            if (args.containsKey("instance_tag")) {
                instanceTag = args.getString("instance_tag");
            }
        }
        // findView reads rootView, so this step must follow onCreateView assigning it.
        webView = (WSCustomWebView) findView(R.id.browser);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setFocusable(true);
        webView.setScrollbarFadingEnabled(true);
        webView.requestFocus();

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);

        // Lets pages open new windows, which BrowserChromeClient.onCreateWindow serves.
        webSettings.setSupportMultipleWindows(true);

        if(DeviceUtils.isTablet(WSApplication.getInstance())) {
            webSettings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0; en-us; AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30");
        }

        webView.setWSSWebViewClient(new PartnerWebViewClient(this));
        webView.setWSSWebChromeClient(new BrowserChromeClient(this, getSherlockActivity()));

        if(! WSApplication.getInstance().getResources().getBoolean(R.bool.partner_show_homescreen_searchbar)) {
            view.findViewById(R.id.search_container).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeWebView();
        }
        resumed = true;
        needsReload = true;

        IntentFilter intFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered on the application context, and onPause unregisters the same
        // receiver. The two calls must stay paired, or unregisterReceiver throws.
        getActivity().getApplicationContext().registerReceiver(connectivityReceiver, intFilter);

        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(progressVisible);
        // The check compares against the fully built start URL. Any page other than the start
        // page, including the offline page and a blank view, therefore sends the user back to the
        // start page on resume.
        if (TextUtils.isEmpty(webView.getUrl())
                || webView.getUrl().contains("no_internet.html")
                || !webView.getUrl().equals(buildUrl(getStartUrl()))) {
            loadUrl(getStartUrl());
        }
    }

    @Override
    public void onPause() {
        // The WebView is paused only while the activity is staying. When the activity is
        // finishing, onDestroy destroys the view instead.
        if ((webView != null)
                && (getSherlockActivity() != null)
                && !getSherlockActivity()
                .isFinishing()) {
            webView.pauseWebView();
        }
        resumed = false;
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(resumed);
        getActivity().getApplicationContext().unregisterReceiver(connectivityReceiver);

        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (this.webView != null)
            this.webView.freeMemory();
    }

    /**
     * The value starts at 4, or 3 on a tablet, and adds 2 for Store.AMAZON. A phone on that store
     * gives 6, a tablet gives 5.
     */
    static int getDeviceTypeId() {
        int deviceType = 4;
        if (DeviceUtils.isTablet(WSApplication.getInstance()))
            deviceType = 3;
        if (StoreHelper.getStore().equals(Store.AMAZON))
            deviceType += 2;
        return deviceType;
    }

    /**
     * Parameters are appended with '&', so the given URL must already carry a query. For example,
     * a start URL ending in ?a=1 on a phone becomes ...?a=1&dtid=4&pid=<partner_id>, followed by
     * the v, tid and b parameters from buildDeviceQuery.
     */
    protected String buildUrl(String url) {
        StringBuilder stringBuilder= new StringBuilder(url);
        stringBuilder.append('&').append("dtid").append('=').append(getDeviceTypeId());
        stringBuilder.append('&').append("pid").append('=').append(getString(R.string.partner_id));
        stringBuilder.append(buildDeviceQuery());
        return stringBuilder.toString();
    }


    void loadUrl(String url) {
        String newUrl = buildUrl(url);
        currentUrl = newUrl;
        Logger.debug(newUrl);
        // If we are currently connected, load the URL. Else, load the local "no_internet.html" page
        if(! WSApplication.getInstance().isNetworkAvailable()) {
            webView.loadUrl("file:///android_asset/no_internet.html");
        } else {
            Map<String,String> map = new HashMap<String,String>(1);
            // The default user agent travels in an extra X-User-Agent header. This is separate
            // from the user agent string that tablets override in setupWebView.
            map.put("X-User-Agent", webView.getDefaultUserAgent());
            webView.loadUrl(newUrl, map);
        }
    }

    protected String buildDeviceQuery() {
        StringBuilder sb = new StringBuilder();
        String versionInfo = WSApplication.getInstance().getVersionName();

        try {
            sb.append('&').append('v').append('=').append(URLEncoder.encode(versionInfo,"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.error("Error ", e.getMessage());
        }

        String tidInfo = WSApplication.getInstance().getTokenGuid();
        try {
            sb.append('&').append("tid").append('=').append(URLEncoder.encode(tidInfo,"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.error("Error ", e.getMessage());
        }

        String deviceManufacturer = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        int androidApi = Build.VERSION.SDK_INT;
        // Locale.US keeps the API level in ASCII digits. A device reporting model X1, API 23 and
        // maker Acme gives X1;23;Acme, which is encoded as X1%3B23%3BAcme.
        String devInfo = String.format(Locale.US, "%s;%d;%s", deviceModel, androidApi, deviceManufacturer);
        try {
            sb.append('&').append('b').append('=').append(URLEncoder.encode(devInfo,"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.error("Error ", e.getMessage());
        }

        return sb.toString();
    }

    /**
     * Every path returns true, so callers always see the URL as handled here. Only a URL whose
     * query contains '=' can reach the store handler or an app launch. Anything else, including a
     * malformed URL, opens in the in-app browser: HomeActivity on tablets, BrowserActivity
     * otherwise.
     */
    final boolean handleUrl(String url) {
        try {

            URL parsedUrl = new URL(url);
            String host = parsedUrl.getHost();
            String params = parsedUrl.getQuery();

            if(! TextUtils.isEmpty(params) && params.contains("=")) {
                // The store handler gets the first chance, so a link it accepts is never treated
                // as an app launch.
                if(StoreHelper.handleLink(getSherlockActivity(), url)) return true;

                else if(isLaunchHost(host)) {
                    // Launch the app whose package name is given in the query
                    String packageName = params.split("=", -1)[1];
                    // The package is the text after the first '=', so "?pkg=com.a.b" launches
                    // "com.a.b"; "?pkg=" gives an empty name, and nothing is launched.
                    launchPackage(packageName);
                    return true;
                }
            }

        } catch (MalformedURLException e) {
            Logger.debug("Error", e);
        }

        if(DeviceUtils.isTablet(getSherlockActivity())) {
            ((HomeActivity) getSherlockActivity()).openUrl(url);
        }else {
            Intent intent = new Intent(getSherlockActivity(), BrowserActivity.class);
            intent.putExtra("webUrl", url);
            startActivity(intent);
        }

        return true;
    }

    /**
     * Matches the fixed domain or any subdomain of it, ignoring case. A host that merely ends in
     * the same letters without the preceding dot does not match.
     */
    private static boolean isLaunchHost(String host) {
        if (TextUtils.isEmpty(host)) return false;
        String lowerHost = host.toLowerCase(Locale.US);
        return lowerHost.equals("cgps.com") || lowerHost.endsWith(".cgps.com");
    }

    private void launchPackage(String uri) {
        try {
            // Any exception from resolving or starting the launch intent is logged and goes no
            // further.
            Intent i = getSherlockActivity().getPackageManager().getLaunchIntentForPackage(uri);
            this.startActivity(i);

        } catch (Exception e) {
            Logger.debug("Unable to open app with package name " + uri, e);
        }
    }

    /**
     * Finds a view for this <code>PartnerWebFragment</code>
     * @param resourceId The identifier of the view requested
     * @return The view, or null if the requested view cannot be found inside the <code>PartnerWebFragment</code> layout
     */
    private View findView(int resourceId) {
        return rootView.findViewById(resourceId);
    }

    /**
     * Returns true if, for this fragment, the URL belongs to the partner's website.
     * @param url The url to check
     * @return True if the URL belongs to the partner, False otherwise.
     */
    protected abstract boolean isPartnerUrl(String url);

    /**
     * Returns the URL that this fragment must load on start.
     * @return The URL that this fragment must load on start.
     */
    protected abstract String getStartUrl();

    @Override
    public void onDestroy() {
        // Nulling the field after destroy makes the null checks in onResume and onLowMemory skip
        // the dead view.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDialogResult(int dialogId, Bundle arguments) {
        // Do nothing
    }

    @Override
    public void onDialogNegative(int dialogId, Bundle arguments) {
        // Do nothing
    }

    @Override
    public void onDialogPositive(int dialogId, Bundle arguments) {
        // Do nothing
    }

    @Override
    public void onDialogCancel(int dialogId, Bundle arguments) {
        // Do nothing
    }
}
