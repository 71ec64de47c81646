/*
 * Coordinates recording and replay of website sign-on forms with script running in the page. The
 * page calls the JavascriptInterface methods to report page status, recorded login elements and
 * playback results. This class answers by posting javascript: calls, or recording and playback
 * runnables, to a shared Handler. Most state is static and shared by all instances: the account in
 * use, the current page index, the recording state, and a wait budget that shrinks by 500 ms for
 * each unverified page check. An accepted recording is passed on the UI thread to SignOnRunnable
 * or ScriptInjectRunnable. Capture is then disabled until EnableSignOnRunnable runs.
 */
package com.gardalio.mobile.android.browser;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.bizdata.Account;
import com.gardalio.mobile.android.bizdata.AccountManager;
import com.gardalio.mobile.android.bizdata.CategoryType;
import com.gardalio.mobile.android.bizdata.FormElement;
import com.gardalio.mobile.android.bizdata.FormElements;
import com.gardalio.mobile.android.webservice.ProviderInfo;
import com.gardalio.mobile.android.security.PinSecurityManager;
import com.gardalio.mobile.android.pinpad.RecordingState;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignOnManager {


    public static PageFinishedEvent finalPageEvent;
    /**
     * The account whose page count decides when recording or playback is finished.
     * InjectableWebViewClient also reads it to decide whether every page load gets the script.
     */
    static Account accountSecureData;
    static String accKey = null;
    static public CategoryType mAccType;
    public static ProviderInfo mSiteInfoResponseObject = null;

    /**
     * Bound to the Looper of the thread that first loads this class. Every delayed verify, record,
     * playback and key runnable goes through it.
     */
    public static Handler handler = new Handler();

    private static RecordingState accountsAddPlayStatus;
    private static String loginElements = null;

    /**
     * Zero-based index of the sign-on page in progress. It returns to 0 once the last page is
     * recorded or played back.
     */
    public static int mCurrentPage = 0;
    private static int pageTimeoutMs = 2000;
    private static int signOnResetDelayMs = 30000;
    /**
     * Milliseconds still allowed for the current page to verify. Each failed check subtracts 500,
     * so the 2000 default allows four checks before notifyPageStatus moves on to the next page.
     */
    private static int pageWaitRemaining = pageTimeoutMs;

    /**
     * Per instance. It is cleared once a recording is accepted and set again after
     * signOnResetDelayMs, so repeated reports in that window are ignored.
     */
    boolean signOnEnabled = true;

    Fragment hostFragment;

    public Account getAccountSecureData() {
        return accountSecureData;
    }

    public static void setAccountsAddPlayStatus(RecordingState accountsAddPlayStatus) {
        SignOnManager.accountsAddPlayStatus = accountsAddPlayStatus;
    }

    public static void setAccountSecureData(Account account) {
        accountSecureData = account;
    }

    public SignOnManager(Fragment browserFragment, RecordingState playStatus) {
        hostFragment = browserFragment;
        // This writes the static recording state, so constructing a manager changes it for every
        // instance.
        accountsAddPlayStatus = playStatus;
    }

    public static RecordingState getAccountsAddPlayStatus() {
        return accountsAddPlayStatus;
    }


    public static void cleanLoginElements() {
        loginElements = null;
    }

    @JavascriptInterface
    public void showToast(String toast) {
        // JavaScript interface calls arrive off the UI thread, so the toast is posted to the
        // activity's UI thread.
        hostFragment.getActivity().runOnUiThread(new ShowToastRunnable(hostFragment.getActivity(), toast));
    }


    @JavascriptInterface
    synchronized static public String getLoginElements() {

        return loginElements;
    }

    /**
     * Returns the current sign-on page.
     */
    public static int getCurrentPage() {

        return mCurrentPage;
    }

    @JavascriptInterface
    public void setLoginElements(String accountName, String loginElements) {
        boolean rerunSignOn;
        // Accepted only while capture is enabled, the state is RECORDING and the string is
        // non-empty. The string uses the comma-separated format that hasMissingXPath parses.
        if (signOnEnabled && loginElements != null && loginElements.length() != 0 && accountsAddPlayStatus == RecordingState.RECORDING) {
            Logger.info("setLoginElements SignOn", loginElements);
            // If any password or username element has an empty xPathValue, the data is dropped and
            // nothing is scheduled. The page script's next report is awaited instead.
            rerunSignOn = hasMissingXPath(loginElements);
            if (!rerunSignOn) {
                SignOnManager.loginElements = loginElements;
                hostFragment.getActivity().runOnUiThread(new SignOnRunnable(this, accountName, loginElements));
                signOnEnabled = false;
                scheduleSignOnReset(signOnResetDelayMs);
            }
        }
    }

    private void scheduleSignOnReset(long delayMills) {
        // Runs after delayMills on the calling thread's Looper. With the 30000 default, reports in
        // the next 30 seconds are ignored.
        new Handler().postDelayed(new EnableSignOnRunnable(this), delayMills);

    }

    /**
     * Splits elements on ",", their attributes on "::" and each key from its value on ":". An
     * element counts as a password if its text contains "password", otherwise as a username if it
     * contains "text", "email" or "tel". For example, "type:password::xPathValue:" returns true
     * because that password element's xPathValue is empty.
     */
    private boolean hasMissingXPath(String loginElements) {
        boolean doRerunSignOn = false;
        String[] loginElementsArray = loginElements.split(",");
        boolean isPassword = false;
        boolean isUserName = false;
        for (int i = 0; i < loginElementsArray.length; i++) {
            isPassword = false;
            isUserName = false;
            if (loginElementsArray[i].contains("password")) {
                isPassword = true;
            } else if (loginElementsArray[i].contains("text") || loginElementsArray[i].contains("email") || loginElementsArray[i].contains("tel")) {
                isUserName = true;
            }

            String[] attributes = loginElementsArray[i].split("::");
            for (int j = 0; j < attributes.length; j++) {
                String attribute = attributes[j];
                String[] keyValuePair = attribute.split(":");
                String key = keyValuePair[0];
                String value = "";
                if (keyValuePair.length > 1) {
                    value = keyValuePair[1];
                }
                if (key.equalsIgnoreCase("xPathValue")) {
                    if (isPassword && (value.length() <= 0)) {
                        doRerunSignOn = true;
                        // The break only leaves the attribute loop; later elements are still
                        // scanned, but the result is already true.
                        break;
                    }
                    if (isUserName && (value.length() <= 0)) {
                        doRerunSignOn = true;
                    }
                }
            }
        }
        // set re-sign on to true so we can collect updated page elements
        return doRerunSignOn;

    }

    @JavascriptInterface
    public void setLoginElementsJSON(String accountName, String loginElements) {
        // The same gate as setLoginElements, plus the requirement for an account to restore the
        // data into.
        if (signOnEnabled && loginElements != null && loginElements.length() != 0 && accountsAddPlayStatus == RecordingState.RECORDING && accountSecureData != null) {
            Logger.info("setLoginElementsJSON - SignOn", loginElements);
            boolean validCredentials = false;
            int pageNumber = 0;
            JSONObject response;
            try {

                JSONObject accountData = new JSONObject(loginElements);
                if (accountData != null) {

                    response = accountData;
                    int status = response.getInt("status");

                    // A status of 0 ends the call without restoring or scheduling anything.
                    if (status == 0) {
                        return;
                    }
                    pageNumber = response.getInt("pageNumber");
                    JSONArray jsonArray = (JSONArray) response.get("loginElements");

                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject childJSONObject = jsonArray.getJSONObject(j);
                        String inputType = childJSONObject.getString("inpType");

                        // One text, email, tel or password input with a non-empty xPathValue is
                        // enough to make the data valid, so the loop stops at the first one.
                        if (inputType.contains("text") || inputType.contains("email") || inputType.contains("tel") || inputType.contains("password")) {

                            String xpathValue = childJSONObject.getString("xPathValue");

                            if (xpathValue != null && (xpathValue.length() > 0)) {
                                validCredentials = true;
                                break;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSON error leaves validCredentials false, so the data is skipped below.
                e.printStackTrace();
            }

            if (!validCredentials) {
                Logger.info("SignOn", "Recorded data returned did not validate. Skipping...");
                return;
            }

            accountSecureData.restoreFromJson(loginElements);
            // The page number from the script is zero-based. For example, pageNumber 1 on a
            // two-page account gives mCurrentPage 2, which equals the page count. That completes
            // the recording, resets the page to 0 and posts ScriptInjectRunnable.
            mCurrentPage = pageNumber + 1;

            Logger.info("Data pageNumer = ", mCurrentPage, "total Pages = ", accountSecureData.getPageCount(), "Credntials =", validCredentials);

            if (accountSecureData.getPageCount() == mCurrentPage && validCredentials) {
                mCurrentPage = 0;
                hostFragment.getActivity().runOnUiThread(new ScriptInjectRunnable(this, accountName, loginElements));
                signOnEnabled = false;
                scheduleSignOnReset(signOnResetDelayMs);
            }
        }
    }


    @JavascriptInterface
    public void playbackCompleted(String jsonResponse) {
        JSONObject response;
        String playbackStatus = "";
        int pageNumber = 0;
        String error = "Unknown";
        try {
            response = new JSONObject(jsonResponse);
            playbackStatus = response.getString("status");
            pageNumber = response.getInt("pageNumber");
            error = response.getString("msg");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The page advances only on success for the page currently expected, so a stale or
        // repeated report is ignored. If the JSON fails to parse, the status stays empty and the
        // failure is logged. For example, success on page 0 of a one-page account reaches the
        // count, sets the state to NONE and resets the page to 0.
        if (playbackStatus.equalsIgnoreCase("success") && mCurrentPage == pageNumber) {
            mCurrentPage = (pageNumber + 1);
            if (accountSecureData.getPageCount() == mCurrentPage) {
                accountsAddPlayStatus = RecordingState.NONE;
                mCurrentPage = 0;
            }
        } else {
            Logger.info("SignOn", "Playback failed on page: " + pageNumber + " Reason: " + error);
        }
    }

    /**
     * Notify if we have any input box or not in current page
     */
    @JavascriptInterface
    public void notifyFirstPageStatus(String isValidAccount) {
        Logger.info("notifyFirstPageStatus", isValidAccount);
        // An unverified first page costs 500 ms of budget, and a verified one sets the budget to
        // 0. In both cases RecordOrPlaybackRunnable runs 500 ms later.
        if (!Boolean.valueOf(isValidAccount))
            pageWaitRemaining = pageWaitRemaining - 500;
        else pageWaitRemaining = 0;

        handler.postDelayed(new RecordOrPlaybackRunnable(this), 500);

    }

    /**
     * Log message
     */
    @JavascriptInterface
    public void logMessage(String message) {

        Logger.info("Javascript log message", message);
    }

    /**
     * Verify whether we have landed on desired page to perform SignOn action
     */
    @JavascriptInterface
    public void notifyPageStatus(String accountName, String isValidAccount) {
        Logger.info("notifyPageStatus", isValidAccount);
        boolean isAccountVerified = Boolean.valueOf(isValidAccount);
        // After four false reports from 2000 the budget reaches 0; it is refilled and the page
        // index moves on, so checking resumes on the next page. A true report sets the budget to
        // 0, which sends recordLoginElements or playBackLoginElements to their final record or
        // playback branch.
        if (!isAccountVerified) {
            pageWaitRemaining = pageWaitRemaining - 500;
            if (pageWaitRemaining <= 0) {
                pageWaitRemaining = pageTimeoutMs;
                mCurrentPage++;
            }
        } else pageWaitRemaining = 0;
        if (getAccountsAddPlayStatus() == RecordingState.RECORDING) {
            recordLoginElements(false, isAccountVerified);
        } else {
            playBackLoginElements(isAccountVerified);
        }
    }

    @JavascriptInterface
    public void emulateSubmitEnterKey() {
        Logger.info("Emulating Enter Button = ");
        KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        // Posted to the shared handler, so SubmitKeyRunnable runs on that handler's thread, not on
        // the JavaScript thread.
        handler.post(new SubmitKeyRunnable(k));
    }

    /**
     * Sends the recording script for the current page to the web view.
     */
    public static void recordLoginElements(boolean scriptAdded, boolean verified) {

        // Runs for OTHER and PARTNER accounts, or while pages remain in the recorded account. The
        // page JSON stays "{}" for OTHER accounts, enabled accounts and when there is no account.
        if (mAccType == CategoryType.OTHER || mAccType == CategoryType.PARTNER ||
                (accountSecureData != null && mCurrentPage < accountSecureData.getPageCount())) {
            String accPageValuesJSON = "{}";
            if (mAccType != CategoryType.OTHER && accountSecureData != null && !accountSecureData.isEnabled()) {
                accPageValuesJSON = accountSecureData.buildPageJson(getCurrentPage(), false, null);
            }

            // There are three branches. An unverified page with budget left is checked again after
            // 500 ms; with no budget left nothing is posted. A verified page 0 with real page JSON
            // and budget left gets a first-page check at once. The length test above 3 means "{}"
            // never qualifies. Otherwise the budget is refilled and the record script is sent
            // after 500 ms on page 0, or 1100 ms on later pages.
            if (!verified) {
                if (pageWaitRemaining > 0) {
                    Logger.info("recordLoginElements = ", mCurrentPage);
                    final String js = "javascript:Android_verify_page(" + accPageValuesJSON + ");";
                    handler.postDelayed(new RecordVerifyPageRunnable(js), 500);
                }
            } else if ((accPageValuesJSON.length() > 3) && (mCurrentPage == 0) && (pageWaitRemaining > 0)) {
                final String js = "javascript:Android_verify_first_page(" + accPageValuesJSON + ");";
                handler.post(new RecordVerifyPageRunnable(js));
            } else {
                pageWaitRemaining = pageTimeoutMs;
                final String js = "javascript:Android_record(\"" + String.valueOf(scriptAdded) + "\",\"" + mAccType + "\"," + accPageValuesJSON + ");";
                handler.postDelayed(new RecordScriptRunnable(js), mCurrentPage == 0 ? 500 : 1100);
            }
        }
    }

    /**
     * Runs for OTHER accounts, or while the page index is below the site info's option page count.
     * It needs a stored account for accKey whenever site info is present.
     */
    public static void playBackLoginElements(boolean verified) {

        if (mAccType == CategoryType.OTHER ||
                (mSiteInfoResponseObject != null && mCurrentPage < mSiteInfoResponseObject.getOptionPages().size())) {
            Account serverAccount = AccountManager.getInstance().getAccount(accKey);
            addMissingSubmitElementIfRequired(serverAccount);
            int playbackPage = getCurrentPage();
            Account siteAccount;

            if (mSiteInfoResponseObject != null) {
                siteAccount = new Account(mSiteInfoResponseObject);
                ArrayList<FormElements> optionPages = siteAccount.getPages();
                if (optionPages == null || optionPages.size() <= 0) {
                    siteAccount.setPages(serverAccount.getPages());
                } else {
                    for (int i = 0; i < optionPages.size(); i++) {
                        FormElements formElements = optionPages.get(i);
                        if (formElements == null || formElements.getElements() == null
                                || formElements.getElements().size() <= 0) {
                            siteAccount.setPages(serverAccount.getPages());
                            break;
                        }
                        for (int j = 0; j < formElements.getElements().size(); j++) {
                            if (TextUtils.isEmpty(formElements.getElements().get(j).getPath())) {
                                // The stored account's pages are indexed by the same i, so they
                                // must be at least as many as the site's pages.
                                formElements.setElements(serverAccount.getPages().get(i).getElements());
                                break;
                            }
                        }
                    }
                }
                // The chosen account becomes the shared accountSecureData, whose page count
                // playbackCompleted checks.
                SignOnManager.setAccountSecureData(siteAccount);
            } else {
                siteAccount = null;
                SignOnManager.setAccountSecureData(serverAccount);
            }
            String accPageValuesJSON = "{}";
            if (siteAccount != null) {
                // Secrets are decrypted with the session data so the username and password can be
                // copied onto the site account. They are encrypted again straight after; the copy
                // must happen before that.
                serverAccount.decryptSecrets(PinSecurityManager.getInstance().getSessionData());
                siteAccount.setUsername(serverAccount.getUsername().getValue());
                siteAccount.setPassword(serverAccount.getPassword().getValue());
                applyAccountSecurityKey(serverAccount);
                ArrayList<FormElements> formElementsArrayList = siteAccount.getPages();
                if (mAccType != CategoryType.OTHER && !siteAccount.isEnabled()) {
                    accPageValuesJSON = siteAccount.buildPageJson(playbackPage, true, formElementsArrayList);
                }


            }

            // The same three branches as in recordLoginElements, but the later-page delay is 1000
            // ms.
            if (!verified) {
                if (pageWaitRemaining > 0) {
                    Logger.info("playBackLoginElements = ", mCurrentPage);
                    final String js = "javascript:Android_verify_page(" + accPageValuesJSON + ");";
                    handler.postDelayed(new PlaybackVerifyPageRunnable(js), 500);
                }
            } else if ((accPageValuesJSON.length() > 3) && (mCurrentPage == 0) && (pageWaitRemaining > 0)) {
                final String js = "javascript:Android_verify_first_page(" + accPageValuesJSON + ");";
                handler.post(new PlaybackVerifyPageRunnable(js));
            } else {
                pageWaitRemaining = pageTimeoutMs;
                // siteAccount is null here when no site info was present.
                handler.postDelayed(new PlaybackScriptRunnable(siteAccount, serverAccount, playbackPage), mCurrentPage == 0 ? 500 : 1000);
            }
        }
    }


    static void applyAccountSecurityKey(Account account) {
        if (account == null)
            return;
        account.encryptSecrets(PinSecurityManager.getInstance().getSessionData());
    }

    public static void setAccKey(String accKey) {
        SignOnManager.accKey = accKey;
    }

    /**
     * For an OTHER-category account with exactly one page of exactly two elements, a submit
     * element reusing the password element's path is appended. Any other shape is left alone.
     * Because the page then holds three elements, a second call changes nothing.
     */
    private static void addMissingSubmitElementIfRequired(Account serverAccount) {

        if (serverAccount == null) {
            return;
        }

        if (serverAccount.getCategory() != CategoryType.OTHER) {
            return;
        }

        ArrayList<FormElements> serverPages = serverAccount.getPages();
        if (serverPages.size() != 1) {
            return;
        }
        ArrayList<FormElement> serverElements = serverPages.get(0).getElements();

        if (serverElements.size() != 2) {
            return;
        }

        for (int i = 0; i < serverElements.size(); i++) {

            String currentElementType = serverElements.get(i).getType();

            if ("password".equalsIgnoreCase(currentElementType)) {

                Logger.info("addMissingSubmitElementIfRequired Adding new submit element");

                FormElement formElement = new FormElement("submit", serverElements.get(i).getPath(), "");

                serverElements.add(formElement);

                break;
            }
        }

    }
}
