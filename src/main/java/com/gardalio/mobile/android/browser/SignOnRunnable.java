/*
 * Runs on the UI thread once a recording is accepted. It passes the shared account data, the
 * account name, the raw login elements and the account key to the host fragment, which must be a
 * BrowserFragment or the cast fails.
 */
package com.gardalio.mobile.android.browser;

import com.gardalio.mobile.android.fragments.BrowserFragment;

class SignOnRunnable implements Runnable {
    
    final SignOnManager owner;    
    final String accountName;
    final String loginElements;
    
    SignOnRunnable(SignOnManager owner, String accountName, String loginElements){
        this.owner = owner;
        this.accountName = accountName;
        this.loginElements = loginElements;
    }
    
    @Override
    public void run() {
        ((BrowserFragment)owner.hostFragment).onLoginRecorded(SignOnManager.accountSecureData, accountName, loginElements, SignOnManager.accKey);
    }
    
}
