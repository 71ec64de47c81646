/*
 * Drives a web view through recording or replaying an account sign-on, and forwards each finished
 * page into the static state of SignOnManager. initBrowserAddAccountActivity must run first: it
 * sets the view, builds the Account from the ProviderInfo, and registers this object with the web
 * client as ready-to-inject, page-finished and URL-override listener; release undoes that. For the
 * FINANCIAL category, a gateway redirect URL is looked up with DbIdLookup, and the result comes
 * back through onResult. onResult builds new account data and either starts an IP lookup, which
 * comes back through IpCheckCallback, or calls loadAfterIpCheck directly to open the sign-on URI.
 * Page-finished events go to SignOnManager for recording or playback, depending on its status.
 */
package com.gardalio.mobile.android.activation;

import android.annotation.SuppressLint;
import android.webkit.WebView;

import com.gardalio.mobile.android.activity.WSActivity;
import com.gardalio.mobile.android.backup.BackgroundTask;
import com.gardalio.mobile.android.backup.IpChecker;
import com.gardalio.mobile.android.backup.IpLookupTask;
import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.backup.web.WebClientHelper;
import com.gardalio.mobile.android.bizdata.Account;
import com.gardalio.mobile.android.bizdata.AccountManager;
import com.gardalio.mobile.android.bizdata.CategoryType;
import com.gardalio.mobile.android.browser.InjectableWebViewClient;
import com.gardalio.mobile.android.browser.PageFinishedEvent;
import com.gardalio.mobile.android.browser.ReadyToInjectEvent;
import com.gardalio.mobile.android.browser.SignOnManager;
import com.gardalio.mobile.android.browser.UrlLoadingEvent;
import com.gardalio.mobile.android.fragments.dialogs.DialogHelper;
import com.gardalio.mobile.android.interfaces.AddPlayController;
import com.gardalio.mobile.android.interfaces.PageFinishedListener;
import com.gardalio.mobile.android.interfaces.ReadyToInjectListener;
import com.gardalio.mobile.android.interfaces.ResultCallback;
import com.gardalio.mobile.android.interfaces.UrlOverrideListener;
import com.gardalio.mobile.android.webservice.ApiResponse;
import com.gardalio.mobile.android.webservice.DbIdLookup;
import com.gardalio.mobile.android.webservice.ProviderInfo;
import com.gardalio.mobile.android.pinpad.RecordingState;
import com.gardalio.ui.view.WSSWebView;

public class AccountsAddPlayController implements AddPlayController, PageFinishedListener, ReadyToInjectListener, ResultCallback<ApiResponse>, UrlOverrideListener {
    WSActivity activity;
    String accKey;
    CategoryType categoryType;
    Account accountSecureData;
    
    WebView webView = null;
    private InjectableWebViewClient webClient = null;
    private ProviderInfo siteInfo = null;
    private String redirectUrl;

    /**
     * Static, so it is shared by every instance for the whole process. The first playback that
     * reaches the last page raises it from 0 to 1; every later one shows the rate dialog instead.
     */
    private static int skippedLoginCount = 0;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void initBrowserAddAccountActivity(WSSWebView browserWebView, WSActivity wsActivity, String accountKey, CategoryType category, InjectableWebViewClient injectableWebViewClient, ProviderInfo providerInfo) {
       Logger.verbose("AccountsAddPlayController", "initBrowserAddAccountActivity");
        webView = browserWebView;
        activity = wsActivity;
        accKey = accountKey;
        categoryType = category;
        
        // The sign-on pages rely on JavaScript, because recording and playback run injected
        // scripts in the page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);      


        siteInfo = providerInfo;
        // Without a ProviderInfo there is no account data, and SignOnManager is given null. A
        // PARTNER category is written onto the new Account so that it overrides whatever category
        // the provider data carries.
        if (providerInfo != null){
            accountSecureData = new Account(providerInfo);
            if (category == CategoryType.PARTNER) {
                accountSecureData.setCategory(CategoryType.PARTNER);
            }        
        }
        else 
            accountSecureData = null;
        // Resets the shared page counter so recording or playback of this account starts at page
        // 0.
        SignOnManager.mCurrentPage = 0;
        SignOnManager.setAccountSecureData(accountSecureData);

        // When no client is passed in, a new one is created and registered as new; a passed-in
        // client is registered as existing. Either way, the three listeners below are added to it.
        if (injectableWebViewClient == null) {
            this.webClient = new InjectableWebViewClient();
            WebClientHelper.registerNewClient(activity, this.webClient);
        } else {
           this.webClient = injectableWebViewClient;
           WebClientHelper.registerExistingClient(activity, this.webClient);
        }
        browserWebView.setWSSWebViewClient(this.webClient);
        this.webClient.getInjector().addReadyToInjectListener(this);
        this.webClient.addPageFinishedListener(this);
        this.webClient.setUrlOverrideListener(this);
      }

    @Override
    public boolean onShouldOverrideUrlLoading(UrlLoadingEvent event) {
        Logger.verbose("AccountsAddPlayController", "onShouldOverrideUrlLoading ");
        boolean bHandledUrl = false;

        // Only the FINANCIAL category intercepts URLs; for any other category this returns false
        // and handles nothing.
        if(categoryType == CategoryType.FINANCIAL) {
            // Look for a TN redirect
            if (event.getUrl().contains("redirect=") && (event.getUrl().contains("account-gateway.example") || event.getUrl().contains("sso-portal.example"))) {
                bHandledUrl = true;
                String url = event.getUrl();
                int startIndex = url.indexOf("redirect=")+"redirect=".length();
                int stopIndex = url.indexOf("&", startIndex);
                if(stopIndex < 0 || stopIndex >= url.length())
                    stopIndex = url.length();
                redirectUrl = url.substring(startIndex, stopIndex);
                if (redirectUrl != null) {
                    // The lookup result arrives asynchronously in onResult, which reads
                    // redirectUrl again if the lookup fails.
                    DbIdLookup.lookupByDbId(redirectUrl, activity, this, "");                        
                }
            }
            else if(event.getUrl().contains("cgps:onPageSubmitted:")) {
                bHandledUrl = true;
                // A URL such as "cgps:onPageSubmitted:7" splits into three parts, so the page id
                // is "7". With fewer than three parts the id is empty. Either way the event is
                // handled as if a page had just finished.
                String[] split = event.getUrl().split(":");
                String pageId = (split.length > 2) ? split[2] : "";
                onFinalPageFinished(new PageFinishedEvent(event.getSource(), event.getWebView(), pageId));
            }
        }
           
        return bHandledUrl;
    } 

    @Override
    public void onFinalPageFinished(PageFinishedEvent event) {
        Logger.verbose("AccountsAddPlayController", "onFinalPageFinished");
        Logger.verbose("onFinalPageFinished SignOn", event.getUrl());
        
        // Pages whose URL contains "sso-portal" are neither recorded nor played back.
        if(event.getUrl().contains("sso-portal"))
            return;
        
        if (SignOnManager.getAccountsAddPlayStatus() == RecordingState.RECORDING) {
            SignOnManager.finalPageEvent = event;
            SignOnManager.setAccKey(accKey);
            boolean bHaveAllPages = true;
            // Account data that is present but not enabled means the page count comes from the
            // provider. Pages at or past that count are ignored, and recording is told that not
            // all pages are known.
            if(categoryType != CategoryType.OTHER) {
                if(accountSecureData != null && !accountSecureData.isEnabled()) {
                    bHaveAllPages = false;
                    if (SignOnManager.getCurrentPage() >= accountSecureData.getPageCount()) {
                        Logger.verbose("Skipping over extra pages count");
                        return;
                    }
                }
            }
            
            // Stays true when all pages are known or the first page is shown.
            boolean bIsLogin = true;
            
            // The page counts as a login page when all pages are known or it is the first page.
            // Example: bHaveAllPages false on page 2 gives bIsLogin false.
            if (bHaveAllPages || SignOnManager.getCurrentPage() == 0)
            {
                // bIsLogin stays true
            }
            else
                bIsLogin = false;

           
            SignOnManager.mAccType = categoryType;
            SignOnManager.recordLoginElements(bHaveAllPages, bIsLogin);
        } else if (SignOnManager.getAccountsAddPlayStatus() == RecordingState.PLAYBACK) {
            boolean bIsFinalPage = true;
            
            // Playback treats only page 0 as the final page.
            if (SignOnManager.getCurrentPage() == 0) {
                bIsFinalPage = true;
            } else {
                bIsFinalPage = false;
            }
            
            SignOnManager.finalPageEvent = event;
            SignOnManager.mAccType = categoryType;
            SignOnManager.setAccKey(accKey);
            SignOnManager.mSiteInfoResponseObject = siteInfo;
            SignOnManager.playBackLoginElements(bIsFinalPage);
            Account account = AccountManager.getInstance().getAccount(accKey);
            
            // The last page has been played when the next index equals the page count. Example:
            // with 3 pages, this happens on page 2. The IP check state is cleared after it.
            if(SignOnManager.getCurrentPage() + 1 == account.getPageCount()) {
                if (skippedLoginCount < 1) {
                    ++skippedLoginCount;
                }
                else {
                    activity.showRateDialog();
                }
                IpChecker.clear();
            }
        }    
    }

    @Override
    public void onReadyToInjectJS(ReadyToInjectEvent readyToInjectEvent) {
        Logger.verbose("AccountsAddPlayController", "onReadyToInjectJS");
        // Replaces the stored view with the one that is ready for injection, so loadAfterIpCheck
        // loads the sign-on URI into that view.
        webView = readyToInjectEvent.getWebView();
    }
    
    @Override
    public void onResult(ApiResponse response) {
        // A missing response or missing ProviderInfo is reported as a failure for the current
        // redirectUrl, and nothing is loaded.
        if (response == null || response.getAs(ProviderInfo.class) == null) {
            Logger.verbose("TN site data fail");
        
            activity.reportTnFailure(redirectUrl);
            Logger.verbose("The Data Returns ");
            return;
        }
        ProviderInfo siteInfo = response.getAs(ProviderInfo.class);
        accountSecureData  = new  Account(siteInfo);
                
        // A PARTNER category is kept and stamped onto the new account. Any other category is taken
        // from the provider data, which decides whether later URL overrides are intercepted as
        // FINANCIAL.
        if (categoryType == CategoryType.PARTNER) {
            accountSecureData.setCategory(CategoryType.PARTNER);
        } else {
            categoryType = accountSecureData.getCategory();
        }
        SignOnManager.setAccountSecureData(accountSecureData);
        final String loadUrl = siteInfo.signOnUri;
        // The account's login page value serves as the IP key. When it is set, a progress dialog
        // is shown and the IP lookup runs on the background executor. IpCheckCallback then
        // dismisses the dialog and calls loadAfterIpCheck only when the lookup succeeds.
        String ipKey = accountSecureData.getLoginPage();
        if(ipKey != null) {
            try {
                DialogHelper.showProgress(activity, "");
                new IpLookupTask(new IpCheckCallback(this, ipKey, siteInfo)).executeOnExecutor(
                        BackgroundTask.executor, new String[]{loadUrl}
                );
            } catch (Exception e) {
                // If the lookup task cannot be started, this is only logged, and the sign-on page
                // is not loaded.
                Logger.info("Error getting ip");
            }
        }
        else
        {
            loadAfterIpCheck(ipKey, siteInfo);
        }
        Logger.verbose("The Data Returns ");
    }

    /**
     * Loads the sign-on URI only when no IP key is given, or when IpChecker matches the key. On a
     * mismatch, the current IP is reported along with the redirect URL, and nothing is loaded.
     * IpChecker is cleared on both paths.
     */
    final void loadAfterIpCheck(String ipKey, ProviderInfo siteInfo)
    {
        if(ipKey != null) {
            if(!IpChecker.matches(ipKey)) {
                Logger.verbose("IP Not found", IpChecker.getCurrentIp());
                activity.reportIpFailure(redirectUrl, IpChecker.getCurrentIp());
                IpChecker.clear();
                return;
            }
        }
        // Skips loading into a view that has already been destroyed.
        if (!WSSWebView.isViewDestroyed(webView))
            webView.loadUrl(siteInfo.signOnUri);
        IpChecker.clear();
    }
    
    @Override
    public void release() {
        // Removes the three listeners added in initBrowserAddAccountActivity.
        webClient.removePageFinishedListener(this);
        webClient.getInjector().removeReadyToInjectListener(this);
        webClient.setUrlOverrideListener(null);
    }

    @Override
    public void setCategoryType(CategoryType cat) {
        // Takes effect on the next intercepted URL or lookup result, because both read
        // categoryType when they run.
        categoryType = cat;
    }
}
