package com.gardalio.mobile.android.browser;

import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.bizdata.Account;
import com.gardalio.mobile.android.security.PinSecurityManager;
import com.gardalio.ui.view.WSSWebView;

import java.util.ArrayList;

/**
 * Builds the playback script for one page of a sign-on sequence and loads it into the web view
 * of the last finished page.
 */
final class PlaybackScriptRunnable implements Runnable {
    final Account accountData;
    final Account serverAccount;
    final int pageIndex;

    
    PlaybackScriptRunnable(Account acctData, Account serverAccount, int pageIdx) {
        this.accountData = acctData;
        this.serverAccount = serverAccount;
        this.pageIndex = pageIdx;
    }

    @Override
    public void run() {
        String playData = null;
        if (accountData != null) {
            // The secrets are decrypted with the current session data before the username and
            // password are copied onto the account. serverAccount must be non-null on both branches.
            serverAccount.decryptSecrets(PinSecurityManager.getInstance().getSessionData());
            accountData.setUsername(serverAccount.getUsername().getValue());
            accountData.setPassword(serverAccount.getPassword().getValue());
            
            SignOnManager.applyAccountSecurityKey(serverAccount);
            
            ArrayList pages = accountData.getPages();
 
            String pageJson = accountData.buildPageJson(pageIndex, true, pages);   

            playData = "javascript:Android_playback(" + pageJson + ");"; 
        } else {
            String  json =  serverAccount.buildPageJson(pageIndex, true, null);
            playData = "javascript:Android_playback(" + json + ");"; 
        }
        
        // The script holds login values; log only the page index.
        Logger.info("Android_playback page " + pageIndex);
        // When the view is destroyed the script is dropped, and nothing is loaded.
        if (!WSSWebView.isViewDestroyed(SignOnManager.finalPageEvent.getWebView())) 
            SignOnManager.finalPageEvent.getWebView().loadUrl (playData);
        
        // This runs whether or not the script was loaded, and it receives accountData as it
        // stands, null included.
        SignOnManager.applyAccountSecurityKey(accountData);
    }
}
