/*
 * Receives the result of the IP lookup started by AccountsAddPlayController.onResult. The progress
 * dialog is dismissed in every case. The sign-on page is loaded only when the lookup succeeded and
 * a current IP is known; otherwise an "IP Check" alert is shown and nothing is loaded.
 */
package com.gardalio.mobile.android.activation;

import android.text.TextUtils;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.backup.IpChecker;
import com.gardalio.mobile.android.backup.IpLookupListener;
import com.gardalio.mobile.android.backup.IpLookupResult;
import com.gardalio.mobile.android.fragments.dialogs.DialogHelper;
import com.gardalio.mobile.android.webservice.ProviderInfo;

class IpCheckCallback implements IpLookupListener {
    final AccountsAddPlayController owner;
    final String ipKey;
    final ProviderInfo siteInfo;
    
    IpCheckCallback(AccountsAddPlayController owner, String ipKey, ProviderInfo siteInfo) {
        this.owner = owner;
        this.ipKey = ipKey;
        this.siteInfo = siteInfo;
    }
      
    @Override
    public void onIpLookupFinished (IpLookupResult result){
        DialogHelper.dismiss(owner.activity);
        if(!result.isFailed() && !TextUtils.isEmpty(IpChecker.getCurrentIp())) {
            owner.loadAfterIpCheck(ipKey, siteInfo);
        }
        else {
            DialogHelper.showAlert(owner.activity, "IP Check", "Error finding IP", R.string.ok, 0, 0, 0, true);
            
        }
    }
}
