/*
 * A WebView that replaces the user agent at construction with a fixed tablet or phone string,
 * keeping the original for getDefaultUserAgent. It switches to software layers on older API levels
 * and calls WebView's onPause and onResume through reflection. destroy records the destruction so
 * isDestroyed can report it.
 */
package com.gardalio.mobile.android.browser;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.gardalio.mobile.android.backup.DeviceUtils;
import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.ui.view.WSSWebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WSCustomWebView extends WSSWebView {
    
    private boolean destroyed = false;
    
    static Handler uiHandler = new Handler();
    
    private String defaultUserAgent;
    
    public WSCustomWebView(Context context) {
        // Every constructor ends in the two-argument one; the three-argument form ignores
        // defStyle.
        this(context, null);
    }
    
    public WSCustomWebView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }
    
    public WSCustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read before it is replaced, so it keeps the platform's default string.
        defaultUserAgent = getSettings().getUserAgentString();
        // DeviceUtils.isTablet chooses between the two fixed strings.
        if(DeviceUtils.isTablet(getContext())){
            //If its tablet apply below Useragent.
            getSettings().setUserAgentString("Mozilla/5.0 (iPad; CPU OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A5355d Safari/8536.25");
        }else{
            getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.1.2; en-us) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
        }
        
        setSoftwareLayerType();
    }
    
    @Override
    public void setSoftwareLayerType(){
        if(Build.VERSION.SDK_INT  < Build.VERSION_CODES.JELLY_BEAN_MR2){  //18
            try {
                // Looked up by reflection, so a missing or failing method is logged instead of
                // stopping construction.
                Method method_setLayerType = getClass().getMethod("setLayerType", Integer.TYPE, Paint.class);
                if(method_setLayerType != null) {
                    method_setLayerType.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (NoSuchMethodException e) {
                Logger.error("Cannot change layer type : "+e.getMessage());
            } catch (InvocationTargetException e) {
                Logger.error("Cannot change layer type : "+e.getMessage());
            } catch (IllegalAccessException e) {
                Logger.error("Cannot change layer type : "+e.getMessage());
            }
        }
    }
    
    public String getDefaultUserAgent() {
        return defaultUserAgent;
    }
    
    @Override
    public void pauseWebView(){
        invokeWebViewMethod("onPause");
    }
    
    @Override
    public void resumeWebView(){
        invokeWebViewMethod("onResume");
    }
    
    /**
     * Finds a public no-argument WebView method by name. Failures are only logged, so pause or
     * resume does nothing where the call cannot be made.
     */
    private void invokeWebViewMethod(String method){
        try {
            Method m = WebView.class.getMethod(method);
            m.invoke(this);
            Logger.debug("WebView "+method);
        } catch (NoSuchMethodException e) {
            Logger.error("Error invoking "+method);
        } catch (IllegalAccessException e) {
            Logger.error("Error invoking "+method);
        } catch (InvocationTargetException e) {
            Logger.error("Error invoking "+method);
        }
    }
    
    @Override
    public boolean isDestroyed(){
        return destroyed;
    }
    
    @Override
    public void destroy() {
        // The flag is set before super.destroy, so isDestroyed already returns true while
        // destruction runs.
        destroyed = true;
        super.destroy();
    }
}
