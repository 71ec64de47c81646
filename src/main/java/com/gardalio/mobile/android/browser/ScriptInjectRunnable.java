package com.gardalio.mobile.android.browser;

/**
 * Hands the current sign-on account data, the given account name and login elements JSON, and
 * the account key to the browser fragment held by the SignOnManager.
 */
class ScriptInjectRunnable implements Runnable {
    final String loginElementsJson;
    final String accountName;
    final SignOnManager owner;
    
    ScriptInjectRunnable(SignOnManager owner, String accountName, String loginElementsJson) {
        this.owner = owner;
        this.accountName = accountName;
        this.loginElementsJson = loginElementsJson;
    }
    
    /**
     * The account data and key are read from SignOnManager's static fields when this runs, not
     * when it is built, so changes made in between are picked up.
     */
    @Override
    public void run() {
        ((com.gardalio.mobile.android.fragments.BrowserFragment)owner.hostFragment).injectSignOnData(
            SignOnManager.accountSecureData, accountName, loginElementsJson, SignOnManager.accKey);
    }
}
