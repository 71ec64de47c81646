package com.gardalio.mobile.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.action.ActionHandler;
import com.gardalio.mobile.android.action.ActionType;
import com.gardalio.mobile.android.activation.AccountsAddPlayController;
import com.gardalio.mobile.android.activity.WSActivity;
import com.gardalio.mobile.android.animation.CollapseHeightAnimation;
import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.backup.web.WebClientHelper;
import com.gardalio.mobile.android.bizdata.Account;
import com.gardalio.mobile.android.bizdata.AccountManager;
import com.gardalio.mobile.android.bizdata.CategoryType;
import com.gardalio.mobile.android.browser.InjectableWebViewClient;
import com.gardalio.mobile.android.browser.PageFinishedEvent;
import com.gardalio.mobile.android.browser.SignOnManager;
import com.gardalio.mobile.android.browser.WSCustomWebView;
import com.gardalio.mobile.android.browser.WebErrorEvent;
import com.gardalio.mobile.android.fragments.dialogs.DialogHelper;
import com.gardalio.mobile.android.fragments.dialogs.GeolocationPromptDialog;
import com.gardalio.mobile.android.interfaces.PageFinishedListener;
import com.gardalio.mobile.android.interfaces.PageStartListener;
import com.gardalio.mobile.android.interfaces.WebErrorListener;
import com.gardalio.mobile.android.pinpad.RecordingState;
import com.gardalio.mobile.android.security.PinSecurityManager;
import com.gardalio.mobile.android.webservice.ProviderInfo;

/**
 * The browser: the search tab of Home and the content of the (secure) browser activity. It records
 * a login the page reports and saves it after a PIN check, plays a saved login back, and hosts the
 * Fastpay panel and the geolocation prompt as child fragments.
 */
public class BrowserFragment extends BaseTrackedFragment implements PageStartListener, PageFinishedListener, WebErrorListener, View.OnClickListener, TextView.OnEditorActionListener {

    /** Mode of the browser activities; any other mode is the Home tab, which opens the search page. */
    static final int MODE_ACTIVITY = 0;
    static final int MODE_TAB = 1;

    /** The name the sign-on script calls its Java side by. */
    static final String SIGN_ON_INTERFACE = "SignOnManager";

    static final String FASTPAY_TAG = "FastpayCardListFragment";

    private static final int REQUEST_SAVE_LOGIN = 18;

    int childContainerVisibility = View.GONE;
    int overlayVisibility = View.GONE;
    GeolocationPromptDialog geolocationPromptDialog;
    GeolocationPermissions.Callback geolocationCallback;

    private int mode = MODE_TAB;
    private View rootView;
    private WSCustomWebView webView;
    private EditText address;
    private ImageButton stopRefresh;
    private View childContainer;
    private InjectableWebViewClient client;
    SignOnManager signOnManager;
    private AccountsAddPlayController addPlayController;

    private boolean pageLoading = false;
    private boolean progressShown = false;
    private String pageUrl;

    private Account pendingAccount;
    private String pendingAccountKey;
    /** SignOnManager's state is shared by every browser: this one's, kept while another is shown. */
    private RecordingState signOnState;

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "Browser";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view, and with it the page history, is kept while the fragment lives (tab switches).
        if (rootView != null) {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_browser, container, false);
        webView = (WSCustomWebView) rootView.findViewById(R.id.browser);
        address = (EditText) rootView.findViewById(R.id.address);
        stopRefresh = (ImageButton) rootView.findViewById(R.id.stopRefresh);
        childContainer = rootView.findViewById(R.id.child_container);

        rootView.findViewById(R.id.creditCard).setOnClickListener(this);
        stopRefresh.setOnClickListener(this);
        address.setOnEditorActionListener(this);

        setupBrowser();
        return rootView;
    }

    private void setupBrowser() {
        Bundle args = (getArguments() != null) ? getArguments() : new Bundle();
        String webUrl = args.getString("webUrl");
        String loadingMessage = args.getString("loading");
        String accKey = args.getString("account_key");
        RecordingState state = RecordingState.NONE.readState(args, "accountStatus");
        CategoryType category = readCategory(args.get("accountType"));
        ProviderInfo providerInfo = (ProviderInfo) args.getSerializable("account_data");

        // The sign-on script the JS update keeps in the database goes into every finished page.
        client = new InjectableWebViewClient();
        client.setInjectedScript(WebClientHelper.getSignOnScript());
        client.getInjector().setWebView(webView);
        client.setPageStartListener(this);
        client.addPageFinishedListener(this);
        client.addErrorListener(this);

        signOnManager = new SignOnManager(this, state);
        webView.addJavascriptInterface(signOnManager, SIGN_ON_INTERFACE);

        // Sets the client on the view and listens to it for recording and playback.
        addPlayController = new AccountsAddPlayController();
        addPlayController.initBrowserAddAccountActivity(webView, (WSActivity) getActivity(), accKey, category, client, providerInfo);

        webView.setWSSWebChromeClient(new GeolocationPromptListener(this));
        webView.setOnTouchListener(new FocusTouchListener(this));

        if (!TextUtils.isEmpty(loadingMessage)) {
            DialogHelper.showProgress(getActivity(), loadingMessage);
            progressShown = true;
        }
        if (mode != MODE_ACTIVITY && TextUtils.isEmpty(webUrl)) {
            webUrl = (String) ActionHandler.getInstance().dispatch(ActionType.GET_SEARCH_URL, getActivity());
        }
        if (!TextUtils.isEmpty(webUrl)) {
            webView.loadUrl(webUrl);
        }
    }

    /**
     * The account type comes as a CategoryType from the accounts list and as its int value from the
     * add-account screens; OTHER when absent.
     */
    static CategoryType readCategory(Object accountType) {
        if (accountType instanceof CategoryType) {
            return (CategoryType) accountType;
        }
        if (accountType instanceof Integer) {
            for (CategoryType type : CategoryType.values()) {
                if (type.getValue() == (Integer) accountType) {
                    return type;
                }
            }
        }
        return CategoryType.OTHER;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Handed back before onActivityResult, which may still change it (a login saved after the PIN).
        if (signOnState != null) {
            SignOnManager.setAccountsAddPlayStatus(signOnState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeWebView();
            // The injector is shared by every browser; scripts go to the one on screen.
            client.getInjector().setWebView(webView);
        }
    }

    @Override
    public void onPause() {
        signOnState = SignOnManager.getAccountsAddPlayStatus();
        if (webView != null) {
            webView.pauseWebView();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (addPlayController != null) {
            addPlayController.release();
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    public InjectableWebViewClient getBrowser() {
        return client;
    }

    public WebView getWebView() {
        return webView;
    }

    /* Page state */

    @Override
    public void onPageStarted(WebView view, String url) {
        pageLoading = true;
        if (address != null && url != null && !url.startsWith("javascript:")) {
            address.setText(url);
        }
        if (stopRefresh != null) {
            stopRefresh.setContentDescription(getString(R.string.browser_stop));
        }
        showActivityProgress(true);
    }

    @Override
    public void onFinalPageFinished(PageFinishedEvent event) {
        pageUrl = event.getUrl();
        pageStopped();
    }

    @Override
    public void onErrorReceived(WebErrorEvent event) {
        pageStopped();
    }

    @Override
    public void onSSLErrorReceived(WebErrorEvent event) {
        pageStopped();
    }

    private void pageStopped() {
        pageLoading = false;
        if (stopRefresh != null && isAdded()) {
            stopRefresh.setContentDescription(getString(R.string.browser_refresh));
        }
        showActivityProgress(false);
        if (progressShown) {
            progressShown = false;
            DialogHelper.hideProgress(getActivity());
        }
    }

    private void showActivityProgress(boolean visible) {
        if (getSherlockActivity() != null) {
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(visible);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.creditCard:
                if (childContainer.getVisibility() == View.VISIBLE) {
                    closeFastpay();
                } else {
                    showFastpayPage();
                }
                break;
            case R.id.stopRefresh:
                if (pageLoading) {
                    webView.stopLoading();
                    pageStopped();
                } else {
                    webView.reload();
                }
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String url = v.getText().toString().trim();
        if (actionId != EditorInfo.IME_ACTION_GO && event == null || TextUtils.isEmpty(url)) {
            return false;
        }
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        webView.loadUrl(url);
        return true;
    }

    /* Back */

    /**
     * Closes the Fastpay panel a step at a time, then goes back through the page history.
     *
     * @return false when there is nothing left to go back to
     */
    public boolean goBack() {
        int entries = getChildFragmentManager().getBackStackEntryCount();
        if (entries > 1) {
            popChildFragment();
            return true;
        }
        if (entries == 1) {
            closeFastpay();
            return true;
        }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return goBack();
    }

    /* Fastpay panel */

    /**
     * Opens the Fastpay panel on its card list, or goes back to that list when the panel is open.
     */
    public void showFastpayPage() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(FASTPAY_TAG, 0);
            return;
        }
        childContainer.clearAnimation();
        childContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        childContainer.setVisibility(View.VISIBLE);
        childContainerVisibility = View.VISIBLE;
        addChildFragmentToBackStack(FastpayCardListFragment.newInstance(), R.id.child_container, FASTPAY_TAG);
    }

    /**
     * Folds the Fastpay panel away and empties its back stack.
     */
    public void closeFastpay() {
        BackStackCallback callback = new BackStackCallback(this);
        if (childContainer.getHeight() == 0) {
            // Nothing on screen to fold.
            childContainer.setVisibility(View.GONE);
            callback.onAnimationEnd();
            return;
        }
        childContainer.getLayoutParams().height = childContainer.getHeight();
        CollapseHeightAnimation animation = new CollapseHeightAnimation(childContainer, 300);
        animation.addListener(callback);
        childContainer.startAnimation(animation);
    }

    /* Recorded logins */

    /**
     * The page reported a login as "inpType:..::xPath:..::xPathValue:.." elements.
     */
    public void onLoginRecorded(Account data, String accountName, String loginElements, String accKey) {
        String url = (pageUrl != null) ? pageUrl : webView.getUrl();
        CategoryType category = (SignOnManager.mAccType != null) ? SignOnManager.mAccType : CategoryType.OTHER;
        Account account = new Account(url, loginElements, (data != null) ? data.getTypeCode() : 0, category);
        nameAccount(account, data, accountName);
        saveAfterPinCheck(account, accKey);
    }

    /**
     * Every page of a provider's login was captured into data.
     */
    public void injectSignOnData(Account data, String accountName, String loginElementsJson, String accKey) {
        nameAccount(data, data, accountName);
        saveAfterPinCheck(data, accKey);
    }

    /**
     * The provider's name comes first, then the name the page gives; a login recorded again keeps
     * its stored name and key.
     */
    private void nameAccount(Account account, Account providerData, String accountName) {
        if (providerData != null && !TextUtils.isEmpty(providerData.getName())) {
            account.setName(providerData.getName());
        } else if (!TextUtils.isEmpty(accountName)) {
            account.setName(accountName);
        }
    }

    private void saveAfterPinCheck(Account account, String accKey) {
        if (accKey != null) {
            Account stored = AccountManager.getInstance().getAccount(accKey);
            if (stored != null) {
                account.setKey(accKey);
                account.setName(stored.getName());
            } else {
                accKey = null;
            }
        }
        pendingAccount = account;
        pendingAccountKey = accKey;
        if (PinSecurityManager.getInstance().checkPinForFragment(this, REQUEST_SAVE_LOGIN)) {
            saveRecordedLogin();
        }
    }

    final void saveRecordedLogin() {
        if (pendingAccount == null) {
            return;
        }
        byte[] vaultKey = PinSecurityManager.getInstance().getSessionData();
        int result = (pendingAccountKey == null)
                ? AccountManager.getInstance().addAccount(pendingAccount, vaultKey)
                : AccountManager.getInstance().updateAccount(pendingAccount, vaultKey);
        switch (result) {
            case 0:
                Logger.info("BrowserFragment", "login saved");
                AccountsListFragment.refreshNeeded = true;
                // This page's login is kept; the session records no more.
                SignOnManager.setAccountsAddPlayStatus(RecordingState.RECORDED);
                Toast.makeText(getActivity(), getString(R.string.browser_login_saved, pendingAccount.getName()), Toast.LENGTH_LONG).show();
                pendingAccount = null;
                break;
            case 1:
                DialogHelper.showAlert(getActivity(), getString(R.string.error_generic_title),
                        getString(R.string.browser_duplicate_name, pendingAccount.getName()), R.string.ok, 0, 0, 0, true);
                pendingAccount = null;
                break;
            case 3:
                // The cached vault key is stale: ask for the PIN again and save on its return.
                PinSecurityManager.getInstance().reauthenticateFragment(this, REQUEST_SAVE_LOGIN);
                break;
            default:
                pendingAccount = null;
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode & 0xFFFF) == REQUEST_SAVE_LOGIN && resultCode == Activity.RESULT_OK) {
            saveRecordedLogin();
        }
    }

    /*
     * Dialogs. 3016 is the certificate warning: its first button (Stop) reports onDialogResult and
     * its second (Continue) onDialogNegative. 3019 is the geolocation prompt: Allow reports
     * onDialogPositive and Deny onDialogNegative.
     */

    @Override
    public void onDialogResult(int dialogId, Bundle extras) {
        if (dialogId == 3016) {
            sendSecurityWarningAnswer(extras, 2);
        }
    }

    @Override
    public void onDialogPositive(int dialogId, Bundle extras) {
        if (dialogId == 3019) {
            answerGeolocation(extras, true);
        }
    }

    @Override
    public void onDialogNegative(int dialogId, Bundle extras) {
        if (dialogId == 3016) {
            sendSecurityWarningAnswer(extras, 1);
        } else if (dialogId == 3019) {
            answerGeolocation(extras, false);
        }
    }

    @Override
    public void onDialogCancel(int dialogId, Bundle extras) {
        if (dialogId == 3016) {
            sendSecurityWarningAnswer(extras, 2);
        }
    }

    /**
     * Tells the SecurityWarningHandler behind the dialog's messenger: 1 proceeds, 2 cancels.
     */
    private void sendSecurityWarningAnswer(Bundle extras, int what) {
        Messenger messenger = (extras != null) ? (Messenger) extras.getParcelable("messenger") : null;
        if (messenger == null) {
            return;
        }
        try {
            messenger.send(Message.obtain(null, what));
        } catch (RemoteException e) {
            Logger.error("BrowserFragment", e.getMessage());
        }
    }

    private void answerGeolocation(Bundle extras, boolean allow) {
        if (geolocationCallback != null) {
            geolocationCallback.invoke(extras.getString("DOMAIN"), allow, false);
            geolocationCallback = null;
        }
        if (geolocationPromptDialog != null) {
            removeChildFragment(geolocationPromptDialog);
            geolocationPromptDialog = null;
        }
    }
}
