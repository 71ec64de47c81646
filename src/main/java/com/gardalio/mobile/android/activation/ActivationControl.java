/*
 * Watches a login in a web view and, once it succeeds, calls an activation web service and reports
 * progress to registered listeners. init must supply the activity, view, account key and client
 * before any callback runs. onFormSubmitted starts a login attempt. onFinalPageFinished then looks
 * for a non-blank CCDATA cookie on the finished page. Finding one marks the login as succeeded and
 * calls activateWSConnect, which sends the cookie value to the service; ActivationResponseCallback
 * stores the outcome in activationStatus. Web and SSL errors turn either status into an error
 * code. Two fields, loginStatus and activationStatus, are combined by notifyListeners into one
 * numeric status for every listener.
 */
package com.gardalio.mobile.android.activation;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.backup.BackgroundTask;
import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.browser.InjectableWebViewClient;
import com.gardalio.mobile.android.browser.PageFinishedEvent;
import com.gardalio.mobile.android.browser.UrlLoadingEvent;
import com.gardalio.mobile.android.browser.WebErrorEvent;
import com.gardalio.mobile.android.fragments.dialogs.DialogHelper;
import com.gardalio.mobile.android.interfaces.ActivationController;
import com.gardalio.mobile.android.interfaces.ActivationStatusListener;
import com.gardalio.mobile.android.interfaces.FormSubmitListener;
import com.gardalio.mobile.android.interfaces.PageFinishedListener;
import com.gardalio.mobile.android.interfaces.UrlOverrideListener;
import com.gardalio.mobile.android.interfaces.WebErrorListener;
import com.gardalio.mobile.android.webservice.ErrorContainer;
import com.gardalio.mobile.android.webservice.ServerConfig;
import com.gardalio.mobile.android.webservice.ServiceRequestTask;
import com.gardalio.mobile.android.pinpad.KeyMapping;
import com.gardalio.mobile.android.tracking.TrackingManager;
import com.gardalio.ui.view.WSSWebView;

import java.util.Locale;
import java.util.Vector;

/**
 * Used to gather cookie info, etc and notify others that activation is complete
 *
 */
public class ActivationControl implements ActivationController, PageFinishedListener, WebErrorListener, FormSubmitListener, UrlOverrideListener {

    /**
     * loginStatus and activationStatus hold one of these four states or one of the two negative
     * error codes below. STATE_FAILURE and STATE_SUCCESS are package-visible because
     * ActivationResponseCallback writes them.
     */
    private static int STATE_NOT_STARTED = 0;
    private static int STATE_STARTED     = 1;
    static        int STATE_FAILURE     = 2;
    static        int STATE_SUCCESS     = 3;

    private static int ERROR_GENERIC       = -1;
    private static int ERROR_NOT_SUBMITTED = -2;
    
    WSSWebView webView;
    private Activity activity;
    private String accountKey;
    private InjectableWebViewClient webClient = null;
    /**
     * Set by the first form submit of an attempt, and cleared on a detected login failure or a web
     * or SSL error. While it is set, further submits do not reset the attempt or change
     * injectedUrl.
     */
    private boolean loginSubmitted = false;
    private int loginStatus = STATE_NOT_STARTED;
    /**
     * Package-visible so ActivationResponseCallback can set the result of the service call.
     */
    int activationStatus = STATE_NOT_STARTED;
    private Vector<ActivationStatusListener> listeners = new Vector<ActivationStatusListener>();
    
    private String injectedUrl = "";    // lets onFinalPageFinished tell whether it is back on the original page

    @Override
    public void init(Activity activity, WSSWebView webView, String accountKey, InjectableWebViewClient webClient) {
        this.activity = activity;
        this.webView = webView;
        this.accountKey = accountKey;
        this.webClient = webClient;
    }

    @Override
    public void addActivationStatusListener(ActivationStatusListener listener) {
        listeners.add(listener);
    }
    
    /**
     * A URL without a host gives an empty host, which matches neither domain.
     */
    private boolean isAllowedHost(String url) {
        String urlHost = "";
        Uri uri = Uri.parse(url);
        if (null != uri && null != uri.getHost()) {
            urlHost = Uri.parse(url).getHost().toLowerCase(Locale.getDefault());
        }
        return hostMatches(urlHost, "partner-isp.example") || hostMatches(urlHost, "sso-portal.example");
    }

    /**
     * Matches the domain itself or any subdomain. Example: "login.partner-isp.example" matches,
     * but "xpartner-isp.example" does not, because a dot must come before the domain.
     */
    private static boolean hostMatches(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }
    
    @Override
    public void onFormSubmitted(WebView view, String url) {  
        if (!loginSubmitted) {
            loginSubmitted = true;
            // Resetting activationStatus lets activateWSConnect run again for the new login.
            activationStatus = STATE_NOT_STARTED;   // new login
            loginStatus = STATE_STARTED;
            injectedUrl = url;
        }
        // The progress dialog is shown only for the allowed hosts and when the network is
        // available; onFinalPageFinished dismisses it.
        if (isAllowedHost(url)) {
            if (WSApplication.getInstance().isNetworkAvailable()) {
                DialogHelper.showProgress((SherlockFragmentActivity)activity, "");
            }
        }
    }
    
    @Override
    public boolean onShouldOverrideUrlLoading(UrlLoadingEvent event) {
        Logger.debug("ActivationControl", "entering 'onShouldOverrideUrlLoading' method");
        boolean bHandledUrl = false;
        String url = event.getUrl();
        String lowerUrl = url.toLowerCase(Locale.getDefault());
        String urlHost = "";
        Uri uri = Uri.parse(url);
        if (null != uri && null != uri.getHost()) {
            urlHost = Uri.parse(url).getHost().toLowerCase(Locale.getDefault());
        }
        // A URL is taken over only when its host is one of the two domains and the lowercased URL
        // contains "login", "sso" or "licensecookie". The view then loads it directly and true is
        // returned.
        if ((hostMatches(urlHost, "partner-isp.example") || hostMatches(urlHost, "sso-portal.example")) && (lowerUrl.contains("login") || lowerUrl.contains("sso") || lowerUrl.contains("licensecookie"))) {
            Logger.debug("ActivationControl", "shouldOverrideUrlLoadingEvent approves of url -> " +
                (url.length() > 50 ? url.substring(0, 50) : url.substring(0, url.length())));
            bHandledUrl = true;
            event.getWebView().loadUrl(url);
        } else {
            Logger.debug("ActivationControl", "shouldOverrideUrlLoadingEvent REJECTS url -> " +
                (url.length() > 50 ? url.substring(0, 50) : url.substring(0, url.length())) );
        }

        return bHandledUrl;
    }


    @Override
    public void onFinalPageFinished(PageFinishedEvent event) {
    	// Closes the progress dialog opened in onFormSubmitted, whatever the page turns out to be.
    	DialogHelper.dismiss((SherlockFragmentActivity)activity);
        Logger.debug("ActivationControl", "entering 'onFinalPageFinished' method.");
        String url = event.getUrl();
        Logger.debug("ActivationControl", "onFinalPageFinished url is: " +
            (url.length() > 150 ? url.substring(0, 150) : url.substring(0, url.length())) );
        // Cookies are examined only while a submitted login is still in progress. After success,
        // failure or an error, finished pages are ignored.
        if ((loginSubmitted) && (loginStatus == STATE_STARTED)) {
            Logger.debug("ActivationControl", "onFinalPageFinished found isSubmitted and login-started, about to look for cookie.");
            // findCookieForUrl never returns null and returns an empty string when the cookie is
            // absent, so only a blank value counts as no cookie.
            String strCookieValue = findCookieForUrl("CCDATA", event.getUrl());
            
            if((strCookieValue != null) && (strCookieValue.trim().length() > 0)) {
                Logger.debug("ActivationControl", "onFinalPageFinished found cookie -- login succeeded.");
                loginStatus = STATE_SUCCESS;
                TrackingManager.getInstance().trackLoginSuccess();
                activateWSConnect(strCookieValue);
            } else {
                Logger.debug("ActivationControl", "onFinalPageFinished failed to find cookie");
                boolean bIsOriginalSigninPage;
                
                Uri injectedUri = Uri.parse(injectedUrl);
                Uri pageUri = Uri.parse(url);

                String strAuthorityInjected = injectedUri.getAuthority();
                String strAuthorityThisPage = pageUri.getAuthority();
                
                String strPathInjected      = injectedUri.getPath();
                String strPathThisPage      = pageUri.getPath();
               

                bIsOriginalSigninPage = (injectedUri.getAuthority().equals(pageUri.getAuthority())) && (injectedUri.getPath().equals(pageUri.getPath()));
                
                
                Logger.debug("ActivationControl", "onFinalPageFinished found strAuthorityInjected = " + strAuthorityInjected);
                Logger.debug("ActivationControl", "onFinalPageFinished found strAuthorityThisPage = " + strAuthorityThisPage);
                Logger.debug("ActivationControl", "onFinalPageFinished found strPathInjected = " + strPathInjected);
                Logger.debug("ActivationControl", "onFinalPageFinished found strPathThisPage = " + strPathThisPage);


                if(bIsOriginalSigninPage) {
                    Logger.info("ActivationControl", "onFinalPageFinished with bIsOriginalSigninPage true -- login failed");
                    loginStatus = STATE_FAILURE;
                    // Clearing the flag lets the next form submit start a fresh attempt.
                    loginSubmitted = false;
                    notifyStatusChanged();
                    // Failed login, we are still on the signin page; scroll the body back to the far left after a delay.
                    int delayMs = 600;
                    // The Handler is bound to the looper of the thread running this callback, so
                    // the scroll runs on that thread 600 ms later.
                    new Handler().postDelayed(new ScrollBodyRunnable(this), delayMs);
                    
                }
            }
        }
    }
    
    @Override
    public void onErrorReceived(WebErrorEvent event) {
        // An error before or during login turns loginStatus into an error code and ends the
        // submitted attempt, so the next submit starts a new one. Once login is past that point,
        // only an activation in progress becomes ERROR_GENERIC.
        if ((loginStatus == STATE_STARTED) || (loginStatus == STATE_NOT_STARTED)) {
            loginSubmitted = false;
            if (accountKey != null) {
                loginStatus = ERROR_NOT_SUBMITTED;
            } else {
                loginStatus = ERROR_GENERIC;
            }
        } else if (activationStatus == STATE_STARTED) {
                activationStatus = ERROR_GENERIC;
        }
        // The page's own error text is shown while the network is up; otherwise a generic
        // no-internet message from resources is shown.
        WSApplication context = WSApplication.getInstance();
        String nativeErrorText = "Error: " + event.getErrorMessage();
        String errorText = context.isNetworkAvailable() ? nativeErrorText : context.getResources().getString(R.string.no_internet_error_message);
        this.notifyListeners(errorText);
    }

    @Override
    public void onSSLErrorReceived(WebErrorEvent event) {
        // Applies the same state changes as onErrorReceived but notifies listeners without error
        // text.
        if ((loginStatus == STATE_STARTED) || (loginStatus == STATE_NOT_STARTED)) {
            loginSubmitted = false;
            if (accountKey != null) {
                loginStatus = ERROR_NOT_SUBMITTED;
            } else {
                loginStatus = ERROR_GENERIC;
            }
        } else if (activationStatus == STATE_STARTED) {
                activationStatus = ERROR_GENERIC;
        }
        notifyStatusChanged();
    }

    private String findCookieForUrl( String cookieName, String url ) { 
        String cookieValue = "";
        String theCookies;
        Logger.debug("ActivationControl", "entering 'findCookieForUrl' method.");
        
        // CookieManager returns all cookies for the URL as one "name=value; name=value" string, or
        // null when there are none.
        theCookies = CookieManager.getInstance().getCookie(url);
        if (theCookies != null) {
            String[] perhapsCookies = theCookies.split(";");
            Logger.debug("", "findCookieForUrl found " + perhapsCookies.length + " cookie/value pairs.");
            for (int i = 0; i < perhapsCookies.length; i++) {
                // The split is limited to two parts, so a value that contains "=" stays whole. The
                // name is trimmed and compared ignoring case. Example: " ccdata=a=b" gives name
                // "CCDATA" and value "a=b".
                String[] cookie = perhapsCookies[i].split("=", 2);
                if((cookie.length == 2) && (cookie[0].trim().equalsIgnoreCase(cookieName))) {
                    Logger.info("ActivationControl", "findCookieForUrl found the desired cookie.");
                    cookieValue = cookie[1];
                    break;
                }
            }
        }
        Logger.debug("ActivationControl", "findCookieForUrl returns cookie value of length " + cookieValue.length());
        return(cookieValue);
    }

    @Override
    public void activateWSConnect(String sessionToken) {
        Logger.debug("ActivationControl", "entering 'activateWSConnect' method.");

        // Runs only from STATE_NOT_STARTED, so repeated successful pages do not send the request
        // twice until onFormSubmitted resets the status.
        if (activationStatus == STATE_NOT_STARTED) {
            Logger.debug("ActivationControl", "activateWSConnect finds activation has not yet started -- proceeding to call activation service.");
            activationStatus = STATE_STARTED;
            notifyStatusChanged();
            
            String serviceUrl = ServerConfig.getInstance().resolveUrl(R.string.url_wservice_activation, true);
            String tokenGuid = WSApplication.getInstance().getTokenGuid();
            int partnerId = Integer.parseInt(WSApplication.getInstance().getString(R.string.partner_id));
            // Locale.ENGLISH keeps the %d partner id in ASCII digits. The cookie value is
            // URI-encoded because it may contain reserved characters.
            final String theUrl  = String.format(Locale.ENGLISH, "%s?tokenId=%s&partnerId=%d&cookieID=%s", serviceUrl, tokenGuid, partnerId, Uri.encode(sessionToken));
            ServiceRequestTask<ErrorContainer> task = new ServiceRequestTask<ErrorContainer>(activity, ErrorContainer.class);
            // The callback writes activationStatus on this object and notifies listeners when the
            // request completes.
            task.setCallback(new ActivationResponseCallback(this, sessionToken));
            task.executeOnExecutor(BackgroundTask.executor, new String[]{theUrl});
        }
    }

    private void notifyListeners(String errorText) {
        if (listeners != null && !listeners.isEmpty()) {
            // The first matching condition wins, so ERROR_NOT_SUBMITTED outranks every activation
            // state, and activation states outrank login states. Example: loginStatus
            // STATE_SUCCESS with activationStatus STATE_STARTED gives 2. Both statuses at
            // NOT_STARTED fall through every check and give 0.
            int status = 0;
            if (loginStatus == ERROR_NOT_SUBMITTED) {
                status = -11;
            } else if (activationStatus == STATE_SUCCESS) {
                status = 3;
            } else if (activationStatus == STATE_FAILURE) {
                status = -2;
            } else if (activationStatus == ERROR_GENERIC) {
                status = -20;
            } else if (activationStatus == STATE_STARTED) {
                status = 2;
            } else if (loginStatus == STATE_FAILURE) {
                status = -1;
            } else if (loginStatus == ERROR_GENERIC) {
                status = -10;
            } else if (loginStatus == STATE_STARTED) {
                status = 1;
            }

            for (ActivationStatusListener listener: listeners) {
                listener.onActivationStatusChanged(new KeyMapping(status, errorText));
            }
        }
    }
    
    final void notifyStatusChanged() {
        notifyListeners(null);
    }
}
