package com.gardalio.mobile.android.browser;

import com.gardalio.mobile.android.fragments.BrowserFragment;

class SignOnRunnable implements Runnable {
    
    final SignOnManager owner;    
    final String pageKey;
    final String loginElements;
    
    SignOnRunnable(SignOnManager owner, String pageKey, String loginElements){
        this.owner = owner;
        this.pageKey = pageKey;
        this.loginElements = loginElements;
    }
    
    @Override
    public void run() {
        ((BrowserFragment)owner.hostFragment).onLoginRecorded(SignOnManager.accountSecureData, pageKey, loginElements, SignOnManager.accKey);
    }
    
}
