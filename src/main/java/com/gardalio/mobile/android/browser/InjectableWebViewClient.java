/*
 * Tracks page loads for the in-app browser. onPageStarted marks a load as started, handleUrl
 * decides whether a navigation is consumed here or left to the WebView, and onPageLoaded injects
 * the configured script and notifies the page-finished listeners and the injector's ready
 * listeners. Load errors move pageState to the error state and are reported to the error
 * listeners. SSL errors of four listed kinds are either cancelled and reported, for partner hosts,
 * or shown to the user in a dialog whose answer SecurityWarningHandler applies. The script text
 * must be set, loaded or appended before pages load for it to be injected.
 */
package com.gardalio.mobile.android.browser;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.backup.DeviceUtils;
import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.backup.store.StoreHelper;
import com.gardalio.mobile.android.dependencyinjection.Injector;
import com.gardalio.mobile.android.interfaces.PageFinishedListener;
import com.gardalio.mobile.android.interfaces.PageStartListener;
import com.gardalio.mobile.android.interfaces.ScriptInjector;
import com.gardalio.mobile.android.interfaces.UrlOverrideListener;
import com.gardalio.mobile.android.interfaces.WebErrorListener;
import com.gardalio.mobile.android.fragments.dialogs.DialogHelper;
import com.gardalio.ui.view.WSSWebView;
import com.gardalio.ui.view.WSSWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@SuppressLint("InlinedApi")
public class InjectableWebViewClient extends WSSWebViewClient {
    
    public final int stateStarted = 1;
    public final int stateLoading = 2;
    public final int stateFinished = 3;
    public final int stateError = 4;
    public int pageState;    
    /**
     * Looked up from the dependency Injector in the no-argument constructor, which both other
     * constructors chain to.
     */
    private ScriptInjector injector;
    
    private Vector<PageFinishedListener> pageFinishedListeners = new Vector<PageFinishedListener>();
    private Vector<WebErrorListener> errorListeners = new Vector<WebErrorListener>();
    
    private UrlOverrideListener urlOverrideListener = null;
    /**
     * Starts empty, so onPageLoaded injects an empty javascript: URL until a script is set or
     * loaded.
     */
    private String injectedScript = "";
    /**
     * URL of the navigation in progress. handleUrl and onPageStarted set it and onPageLoaded
     * clears it. getSslErrorUrl falls back to it when the SSL error's own URL cannot be read.
     */
    private String currentUrl;
    
    
    /**
     * SSL primary error codes that onReceivedSslError answers with a report or a warning dialog;
     * any other code is cancelled with neither.
     */
    static List<Integer> sslErrorCodes = new ArrayList<Integer>();
    static{
        sslErrorCodes.add(SslError.SSL_EXPIRED);
        sslErrorCodes.add(SslError.SSL_IDMISMATCH);
        sslErrorCodes.add(SslError.SSL_INVALID);
        sslErrorCodes.add(SslError.SSL_UNTRUSTED);
    }
    
    /**
     * Recomputed by every handleUrl call that StoreHelper does not consume. It is true only when
     * the navigation's host equals the host of the partner URL from DeviceUtils.
     */
    boolean partnerHost;
    
    public InjectableWebViewClient() {
        super();
        injector = Injector.getInjector().getInstance(ScriptInjector.class);
    }

    /**
     * Creates a client that injects the JavaScript read from the given stream into loaded pages.
     * 
     * @param is - the input stream containing the javascript file to inject.
     */
    public InjectableWebViewClient(InputStream is) {
        // Chains to the no-argument constructor first, so the injector exists before the script is
        // read.
        this();        
        loadScriptFromStream(is);
    }

    /**
     * Creates a client that injects the JavaScript read from the given stream into loaded pages
     * and sets the injector to use the WebView passed in.
     * 
     * @param is - the input stream containing the javascript file to inject.
     * @param wv  - the web view that we want to call from the injector.
     * 
     */
    public InjectableWebViewClient(InputStream is, WebView wv) {
        this(is);
        // Pointing the injector at this view lets injectScript and the ready listeners reach it.
        injector.setWebView(wv);
    }
    
    public void setInjectedScript(String script) {
        injectedScript = script;
    }

    public void loadScriptFromStream(InputStream is) {
        try {
            // On a read failure the script is reset to empty instead of keeping an earlier one.
            // readScript closes the stream either way.
            injectedScript = readScript(is);
        } catch(IOException e) {
            e.printStackTrace();
            injectedScript = "";
        }
    }

    public void appendScript(String script) {            
        // Joins with no separator, so each piece must end its own statements, for example with a
        // semicolon, for the combined text to stay valid JavaScript.
        injectedScript = injectedScript.concat(script);
    }

    public void appendScriptFromStream(InputStream is) {
        try {
            // On a read failure the existing script is kept unchanged, unlike in
            // loadScriptFromStream.
            injectedScript = injectedScript.concat(readScript(is));
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stream to its end, however its reads are split, and closes it.
     */
    private static String readScript(InputStream is) throws IOException {
        try {
            // read may return fewer bytes than the chunk holds, so bytes collect in a buffer until
            // it returns -1. For example, a 10000-byte script read in full chunks arrives as 4096,
            // 4096 and 1808 bytes.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int count;
            while ((count = is.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
            // The bytes are decoded with the platform default charset.
            return new String(buffer.toByteArray());
        } finally {
            is.close();
        }
    }
    
    /**
     * sets the Listener that will be called for each override page between partner sites
     * @param listener -- the url override listener
     */
    public void setUrlOverrideListener(UrlOverrideListener listener) {        
        // A null listener is logged but still stored; handleUrl then returns false for every
        // non-partner link.
        Logger.debug("Injectable", "Entered setShouldOverrideUrlListener");
        if (listener == null) {
            Logger.debug("Injectable", "setShouldOverrideUrlListener with listener = null!!!");            
        }
        this.urlOverrideListener = listener;          
    }
    
    public void addPageFinishedListener(PageFinishedListener listener){
        pageFinishedListeners.add(listener);
    }
    
    public void removePageFinishedListener(PageFinishedListener listener){
        pageFinishedListeners.remove(listener);
    }
    
    private PageStartListener pageStartListener;

    public void addErrorListener(WebErrorListener listener){
        errorListeners.add(listener);
    }

    public void setPageStartListener(PageStartListener listener){
        pageStartListener = listener;
    }
    
    @Override
    public boolean handleUrl(WSSWebView view, String url){
        // Stays true only when StoreHelper.handleLink consumes the link. Otherwise it becomes
        // false for a partner host, and for other hosts takes the listener's answer, or false when
        // no listener is set.
        boolean handled = true;
        Logger.debug("Injectable", "Entering shouldOverrideUrlLoading");		

        Logger.debug("Injectable", "shouldOverrideUrlLoading after call to 'super'.");
        boolean linkHandled = StoreHelper.handleLink(view.getContext(), url);            
        if(!linkHandled){
            currentUrl = url;
    
            try{
                Uri uri = Uri.parse(url);
                // Reset before parsing, so a parse failure or a URL without a host counts as not a
                // partner host.
                partnerHost = false;
                if ((uri != null) && (uri.getHost() != null)) {
                    final String partnerUrl = DeviceUtils.getPartnerUrl(false);
                    String partnerHostName = Uri.parse(partnerUrl).getHost();
                    // The comparison is exact, so a subdomain of the partner host is not treated
                    // as a partner host.
                    partnerHost = uri.getHost().equals(partnerHostName);
                }
            }catch(Exception e){
                Logger.debug("Error", e);
                partnerHost = false;
            }
                            
            if (partnerHost) { 
                handled = false;
            }else{
                // Applies only to API levels above GINGERBREAD_MR1 and below KITKAT. Forcing
                // stateStarted there lets the next onPageLoaded pass its check and inject.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {	
                    pageState = stateStarted;	  // we should have gotten onPageStarted by now - just in case
                }
                final String logMsg = "shouldOverrideUrlLoading";
                if (urlOverrideListener != null) {
                    Logger.error("Injectable", logMsg + " calls listener because isPartnerHost is false");
                    handled = urlOverrideListener.onShouldOverrideUrlLoading(new UrlLoadingEvent(this, view, url));
                } else {
                    Logger.error("Injectable", logMsg + " returns false because listener is null ");
                    handled = false;
                }
            }
        }                 
        return handled;        
    }

    @Override
    public void onPageLoaded(WSSWebView view, String url) {
        Logger.debug("Injectable", "entering onPageFinished for url = " + url);
        currentUrl = null;        
        
        // Injection runs once per started load, because pageState then becomes finished and later
        // calls for the same load are skipped. The exception is a sign-on account with two or more
        // pages: then every load injects, whatever the state, including after an error.
        if ( (pageState == stateStarted) || (SignOnManager.accountSecureData != null  && 
              SignOnManager.accountSecureData.getPageCount() >= 2)) {
            Logger.debug("Injectable", "onPageFinished about to load our javascript file.");
            // The whole script goes out as a single javascript: URL. Page-finished listeners are
            // then called in order, and the injector's ready-to-inject listeners come last.
            view.loadUrl("javascript:" + injectedScript);
            int size = pageFinishedListeners.size();
            for(int i=0; i < size; i++){
                pageFinishedListeners.get(i).onFinalPageFinished(new PageFinishedEvent(this, view, url));
            }            
            injector.notifyListeners(new ReadyToInjectEvent(this, view, url));            
            pageState = stateFinished;
        }
    } 
    
    
    @Override
    public void onLoaded() {
        // Nothing to do here.
    }

    @Override
    public void onFieldCount(int fields) {
        // Nothing to do here.
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.debug("Injectable", "entering onPageStarted for url = " + url);
        super.onPageStarted(view, url, favicon);
        currentUrl = url;
        // The state is set before the start listener runs, so the listener already sees the load
        // as started.
        pageState = stateStarted;
        if(pageStartListener != null)
            pageStartListener.onPageStarted(view, url);
    }
    
    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {
        Logger.error("Injectable", "onReceivedError with failingUrl = " + failingUrl);
        Logger.error("Injectable", "onReceivedError with description = " + description);
        Logger.error("Injectable", "entering onReceivedError with errorCode = " + errorCode);
        super.onReceivedError(view, errorCode, description, failingUrl); 
        // The size is read once, so an error listener added during the loop does not get this
        // error.
        int size = errorListeners.size();
        for(int i = 0; i < size; i++){
            errorListeners.get(i).onErrorReceived(new WebErrorEvent(this, view, errorCode, description, failingUrl));
        }
        // The error state makes the next onPageLoaded skip injection, unless the sign-on account
        // has two or more pages.
        pageState = stateError;
    }
    
    private String getSslErrorUrl(SslError err){
        String errorUrl = null;
        try{
            // getUrl is looked up by reflection. Where it is missing or fails, the error is logged
            // and the URL of the current navigation is used instead.
            Method getUrlMethod = SslError.class.getMethod("getUrl");
            if(getUrlMethod != null)
                errorUrl = getUrlMethod.invoke(err).toString();
        }catch (Exception e) {
            Logger.error("Error getUrl for Ssl check : "+e.getMessage());
        }
        if(errorUrl == null){
            errorUrl = currentUrl;
        }
        return errorUrl;
    }
    
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        String errorUrl = getSslErrorUrl(error);
        // Only an error whose code is in sslErrorCodes and whose URL is known gets a report or a
        // dialog. A null error, any other code or no URL at all cancels the load straight away.
        if(error != null && sslErrorCodes.contains(error.getPrimaryError())){
            if(errorUrl != null) {
                
                Uri uri = Uri.parse(errorUrl);
                // Hosts containing the partner marker are cancelled at once and reported to the
                // error listeners with code 0 and the text from getSslErrorMessage. Any other host
                // gets the warning dialog, and the handler stays pending until the user answers.
                if(uri.getHost().contains("isp-partner.example")){
                    handler.cancel();
                    int size = errorListeners.size();
                    for(int i = 0; i < size; i++){
                        errorListeners.get(i).onSSLErrorReceived( new WebErrorEvent(this, view, 0, getSslErrorMessage(error.getPrimaryError()), errorUrl) );
                    }
                    pageState = stateError;
                }else{
                    this.showSecurityWarning(view, handler, error.getPrimaryError());
                }
                return;
            }
        }
        handler.cancel();
    }
    
    @SuppressLint("HandlerLeak")
    private void showSecurityWarning(WebView view, SslErrorHandler handler, int errorCode){
        
        Bundle extras = new Bundle();
        // The handler's Messenger travels in the dialog extras so the answer can reach
        // SecurityWarningHandler, which proceeds on what 1 and cancels on what 2.
        Handler errorHandler = new SecurityWarningHandler(this, handler);
        extras.putParcelable("messenger", new Messenger(errorHandler));
        StringBuilder message = new StringBuilder();
        
        message.append(view.getContext().getString(R.string.security_warning_message)).append(" ").append(getSslErrorMessage(errorCode));
        
        // The view's context must be a FragmentActivity, otherwise this cast throws a
        // ClassCastException.
        DialogHelper.showDialog(
                (FragmentActivity)view.getContext(), 
                view.getContext().getString(R.string.security_warning), 
                message.toString(), 
                R.string.button_stop, 
                R.string.button_continue, 
                0, 
                R.drawable.ic_dialog_alert_holo_light,
                false,
                3016, 
                extras);
    }
    
    /**
     * @return the injector
     */
    public ScriptInjector getInjector() {
        return injector;
    }
    
    /**
     * Maps the four listed SSL codes to fixed English text; any other code gives an empty string.
     * For example, SSL_EXPIRED gives "The certificate has expired".
     */
    static String getSslErrorMessage(int errorCode){
        String message = "";
        switch (errorCode) {
            case SslError.SSL_UNTRUSTED: {
                message = "The certificate authority is not trusted";
                break;
            }
            case SslError.SSL_EXPIRED: {
                message = "The certificate has expired";
                break;
            }
            case SslError.SSL_IDMISMATCH: {
                message = "Hostname mismatch";
                break;
            }    
            case SslError.SSL_INVALID: {
                message = "A generic error occurred";
                break;
            }
        }       
        return message;
    }
}
