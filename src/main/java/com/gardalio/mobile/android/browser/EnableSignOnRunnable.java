/*
 * Re-enables sign-on capture on its owning SignOnManager when run. scheduleSignOnReset posts it
 * after a delay, so duplicate reports are ignored until then.
 */
package com.gardalio.mobile.android.browser;

class EnableSignOnRunnable implements Runnable {
    
    final SignOnManager owner;
    
    EnableSignOnRunnable(SignOnManager owner){
        this.owner = owner;
    }
    
    @Override
    public void run() {
        owner.signOnEnabled = true;
    }
}
