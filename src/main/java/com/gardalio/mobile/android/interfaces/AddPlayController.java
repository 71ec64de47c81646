/*
 * Takes all it works on in a single init call, lets the category change afterwards, and ends with
 * release.
 */
package com.gardalio.mobile.android.interfaces;

import com.gardalio.mobile.android.activity.WSActivity;
import com.gardalio.mobile.android.bizdata.CategoryType;
import com.gardalio.mobile.android.browser.InjectableWebViewClient;
import com.gardalio.mobile.android.webservice.ProviderInfo;
import com.gardalio.ui.view.WSSWebView;

/**
 * Records or plays back an account's sign-on in the browser's web view.
 */
public interface AddPlayController {

    /**
     * The browser's web view and injectable client carry the sign-on, while accKey and category
     * pick the account it belongs to.
     */
    void initBrowserAddAccountActivity(WSSWebView browserWebView, WSActivity wsActivity, String accKey, CategoryType category, InjectableWebViewClient injectableWebViewClient, ProviderInfo providerInfo);

    void release();

    void setCategoryType(CategoryType cat);
}
