package com.gardalio.mobile.android.fragments;

import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.backup.update.JsUpdateCallback;

/**
 * Callback for the JS update that runs before an account is added
 *
 */
class AddAccountCallback implements JsUpdateCallback
{
    /**
     * Creates me
     * @param host The fragment adding the account
     */
    AddAccountCallback(AccountsListFragment host) { fragment = host; }
    /**
     * Set once; both update outcomes call back into this fragment.
     */
    final AccountsListFragment fragment;

    /**
     * The update finished, add the account
     */
    @Override
    public void onUpdateSucceeded()
    {
        //we got back from the updatejs thread, call the add account now
        fragment.addAccount();
    }

    /**
     * The update failed, log it and add the account anyway
     */
    @Override
    public void onUpdateFailed()
    {
        // A failed update does not stop the account from being added. It is only logged.
        Logger.error("JS Update Failed while trying to add an account.");
        fragment.addAccount();
    }
}
