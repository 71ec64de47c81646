/*
 * Keeps the listeners that wait for a page to be ready for script, and the WebView that scripts
 * run in. notifyListeners sends one event to every listener in the order they were added.
 * injectScript runs the given code in the current WebView through a javascript: URL.
 */
package com.gardalio.mobile.android.browser;

import android.webkit.WebView;

import com.gardalio.mobile.android.interfaces.ReadyToInjectListener;
import com.gardalio.mobile.android.interfaces.ScriptInjector;

import java.util.Vector;

public class InjectableManager implements ScriptInjector {
    
    private Vector<ReadyToInjectListener> listeners = new Vector<ReadyToInjectListener>();
    private WebView webView;
    
    @Override
    public void addReadyToInjectListener(ReadyToInjectListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeReadyToInjectListener(ReadyToInjectListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void notifyListeners(ReadyToInjectEvent event) {
        int size = listeners.size();
        // The size is read once before the loop, so a listener added during notification is not
        // called for this event.
        for(int i = 0; i < size; i++ ){
            listeners.get(i).onReadyToInjectJS(event);
        }        
    }
    
    @Override
    public void injectScript(String js) {
        // Until setWebView has been called with a view, the script is dropped without any error.
        if(webView != null)
            webView.loadUrl("javascript:"+js);
        
    }
    
    @Override
    public void setWebView(WebView view){
        webView = view;
    }

}
