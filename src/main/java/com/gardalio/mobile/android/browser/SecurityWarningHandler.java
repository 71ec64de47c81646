/*
 * Applies the user's answer from the SSL warning dialog to the pending SslErrorHandler. Message
 * what 1 lets the load proceed, what 2 cancels it, and any other value leaves the handler
 * undecided.
 */
package com.gardalio.mobile.android.browser;

import android.os.Handler;
import android.os.Message;
import android.webkit.SslErrorHandler;

import com.gardalio.mobile.android.backup.Logger;

class SecurityWarningHandler extends Handler{
    
    final InjectableWebViewClient client;
    final SslErrorHandler sslHandler;
    
    SecurityWarningHandler(InjectableWebViewClient client, SslErrorHandler sslHandler){
        // The no-argument Handler constructor binds to the calling thread's Looper. It must
        // therefore be created on a thread that has one, as it is from the WebViewClient callback
        // in showSecurityWarning.
        super();
        this.client = client;
        this.sslHandler = sslHandler;
    }
    
    @Override
    public void handleMessage(Message msg){
        switch(msg.what){
            case 1:{
                Logger.debug("Proceeding after security warning.");
                sslHandler.proceed();
                break;
            }
            case 2:{      
                Logger.debug("Backing out after security warning.");
                sslHandler.cancel();                
                break;
            }
        }        
    }
    
}
