package com.gardalio.mobile.android.browser;

/**
 * Hands the current sign-on account data, the given cookie name and URL, and the account key
 * to the browser fragment held by the SignOnManager.
 */
class ScriptInjectRunnable implements Runnable {
    final String url;
    final String cookieName;
    final SignOnManager owner;
    
    ScriptInjectRunnable(SignOnManager ownerCall, String cookieNameCall, String urlCall) {
        owner = ownerCall;
        cookieName = cookieNameCall;
        url = urlCall;
    }
    
    /**
     * The account data and key are read from SignOnManager's static fields when this runs, not
     * when it is built, so changes made in between are picked up.
     */
    @Override
    public void run() {
        ((com.gardalio.mobile.android.fragments.BrowserFragment)owner.hostFragment).injectSignOnData(
            SignOnManager.accountSecureData, cookieName, url, SignOnManager.accKey);
    }
}
