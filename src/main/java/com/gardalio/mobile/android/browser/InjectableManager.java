package com.gardalio.mobile.android.browser;

import android.webkit.WebView;

import com.gardalio.mobile.android.interfaces.InjectionListener;
import com.gardalio.mobile.android.interfaces.ScriptInjector;

import java.util.Vector;

public class InjectableManager implements ScriptInjector {
    
    private Vector<InjectionListener> listeners = new Vector<InjectionListener>();
    private WebView webView;
    
    @Override
    public void addListener(InjectionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void notifyListeners(InjectionEvent event) {
        int size = listeners.size();
        for(int i = 0; i < size; i++ ){
            listeners.get(i).onInjection(event);
        }        
    }
    
    @Override
    public void injectScript(String js) {
        if(webView != null)
            webView.loadUrl("javascript:"+js);
        
    }
    
    @Override
    public void setWebView(WebView w){
        webView = w;
    }

}
