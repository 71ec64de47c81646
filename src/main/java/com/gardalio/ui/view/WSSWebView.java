package com.gardalio.ui.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.backup.GsonProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>
 * A convenient sub-class of the {@link WebView} that comes with preset settings required
 * for injecting scripts and loading the Page Load lifecycle callbacks. It also automatically
 * loads the JavaScript from a CDN after the webpage content is loaded to allow
 * interaction with the page from Java.
 * <p/>
 */
public class WSSWebView extends WebView {

    private AtomicBoolean destroyed = new AtomicBoolean(false);

    public WSSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    public WSSWebView(Context context) {
        this(context, null);
    }

    public WSSWebView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    /**
     * Returns true for a null view or a destroyed {@link WSSWebView}; any other
     * {@link WebView} is also treated as unusable.
     */
    public static boolean isViewDestroyed(WebView webView) {
        return webView != null && webView instanceof WSSWebView ? ((WSSWebView) webView).isDestroyed() : true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setGeolocationEnabled(true);
        settings.setSupportZoom(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
        }
    }

    /**
     * Adds a chrome client provided by the wrapper application.
     */
    public void setWSSWebChromeClient(WSSWebChromeClient chromeClient) {
        super.setWebChromeClient(chromeClient);
    }

    /**
     * <p>
     * Adds a custom {@link WSSWebViewClient} provided by the wrapper application
     * and exposes it to the page as the <code>Android</code> JavaScript interface.
     * </p>
     *
     * @param gardaLioViewClient the client that receives the page callbacks
     */
    @SuppressLint("AddJavascriptInterface")
    public void setWSSWebViewClient(WSSWebViewClient gardaLioViewClient) {
        gardaLioViewClient.bindWebView(this);
        super.setWebViewClient(gardaLioViewClient);
        addJavascriptInterface(gardaLioViewClient, "Android");
    }

    /**
     * Use {@link #setWSSWebViewClient(WSSWebViewClient)} instead.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        throw new RuntimeException("Not supported. Use setWSSWebViewClient");
    }

    /**
     * Executes a Javascript snippet in the context of this webView. Will use the
     * newer <code>evaluateJavascript</code> API if supported by the Android
     * version, otherwise it will fallback to <code>loadUrl("javascript:" + jsString)</code>
     *
     * @param jsString the script to run
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void runJavascript(String jsString) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            super.evaluateJavascript(jsString, null);
        } else {
            loadUrl("javascript:" + jsString);
        }
    }

    /**
     * Allows fields to be filled from Java objects. The given maps are passed to the page
     * under the keys "user", "creditCard", "shippingAddress" and "billingAddress".
     *
     * @param user         user data, may be null
     * @param creditCard   card data; expireMonth and expireYear, if present, must be Integers
     * @param shippingInfo address; state, if not empty, must be 2 characters and zip must be a String
     * @param billingInfo  address; state, if not empty, must be 2 characters and zip must be a String
     * @throws ValidationException If the parameter to the <code>fillFields</code> doesn't pass
     *                             validation, an exception is thrown with the reason.
     */
    public void fillFields(Map user, Map creditCard, Map shippingInfo, Map billingInfo) throws ValidationException {
        Map bundle = new HashMap();
        Gson gson = GsonProvider.getGson();
        if (user != null) {
            bundle.put("user", user);
        }

        if (creditCard != null) {
            if (creditCard.containsKey("expireMonth") && !(creditCard.get("expireMonth") instanceof Integer)) {
                throw new ValidationException("Credit card expireMonth must be of Integer type");
            }
            if (creditCard.containsKey("expireYear") && !(creditCard.get("expireYear") instanceof Integer)) {
                throw new ValidationException("Credit card expireYear must be of Integer type");
            }

            bundle.put("creditCard", creditCard);
        }
        if (validateAddress(shippingInfo)) {
            bundle.put("shippingAddress", shippingInfo);
        }
        if (validateAddress(billingInfo)) {
            bundle.put("billingAddress", billingInfo);
        }
        runJavascript("gardalio.fillFields(" + gson.toJson(bundle) + ")");
    }

    private boolean validateAddress(Map address) throws ValidationException {
        if (address == null) {
            return true;
        }
        if (address.containsKey("state") && !TextUtils.isEmpty(address.get("state").toString()) &&
                address.get("state").toString().length() != 2) {
            throw new ValidationException("State on billing address must be 2 characters long");
        }
        if (address.containsKey("zip") && !(address.get("zip") instanceof String)) {
            throw new ValidationException("Zip on billing address must be of String type");
        }
        return true;
    }

    /**
     * Switches this view to a software layer on Android versions before 4.3.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setSoftwareLayerType() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                Method method = this.getClass().getMethod("setLayerType", new Class[]{int.class, Paint.class});
                if (method != null) {
                    method.invoke(this, WebView.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (NoSuchMethodException e) {
                Logger.error("Cannot change layer type : " + e.getMessage());
            } catch (InvocationTargetException e) {
                Logger.error("Cannot change layer type : " + e.getMessage());
            } catch (IllegalAccessException e) {
                Logger.error("Cannot change layer type : " + e.getMessage());
            }
        }
    }

    /**
     * Pauses the current web view
     */
    public void pauseWebView() {
        invokeWebViewMethod("onPause");
    }

    /**
     * Resumes the current web view
     */
    public void resumeWebView() {
        invokeWebViewMethod("onResume");
    }


    private void invokeWebViewMethod(String methodName) {
        try {
            Method method = WebView.class.getMethod(methodName);
            method.invoke(this);
            Logger.info("WSSWebView " + methodName);
        } catch (NoSuchMethodException e) {
            Logger.error("Error invoking " + methodName);
        } catch (IllegalAccessException e) {
            Logger.error("Error invoking " + methodName);
        } catch (InvocationTargetException e) {
            Logger.error("Error invoking " + methodName);
        }
    }

    public boolean isDestroyed() {
        return destroyed != null && destroyed.get();
    }

    @Override
    public void destroy() {
        destroyed.set(true);
        super.destroy();
    }
}
