package com.gardalio.mobile.android.fragments;

import android.widget.ListView;

import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.backup.update.JsUpdateCallback;

/**
 * Callback for the JS update that runs before an account is opened
 *
 */
class OpenAccountCallback implements JsUpdateCallback
{
    /**
     * Creates me
     * @param f The fragment opening the account
     * @param index The position of the account
     * @param l The list holding the account
     */
    OpenAccountCallback(AccountsListFragment f, int index, ListView l)
    {
        this.fragment = f;
        this.position = index;
        this.listView = l;
    }
    final AccountsListFragment fragment;
    /**
     * Position and list are captured when the update starts and used unchanged when it ends.
     */
    final int position;
    final ListView listView;

    /**
     * The update finished, open the account
     */
    @Override
    public void onUpdateSucceeded()
    {
        fragment.openAccountAt(position, listView);
    }
    /**
     * The update failed, log it and open the account anyway
     */
    @Override
    public void onUpdateFailed()
    {
        // A failed update is only logged, and the account opens the same way as on success.
        Logger.error("JS Update Failed while trying to open a account.");
        fragment.openAccountAt(position, listView);
    }
}
