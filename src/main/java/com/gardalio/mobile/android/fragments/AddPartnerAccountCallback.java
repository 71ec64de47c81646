package com.gardalio.mobile.android.fragments;

import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.backup.update.JsUpdateCallback;
import com.gardalio.mobile.android.fragments.dialogs.DialogHelper;

/**
 * Callback for the JS update that runs before a partner account is opened or recorded
 *
 */
class AddPartnerAccountCallback implements JsUpdateCallback
{
    /**
     * Creates me
     * @param host The fragment opening the account
     */
    AddPartnerAccountCallback(AccountsListFragment host)
    {
        fragment = host;
    }
    final AccountsListFragment fragment;

    /**
     * The update finished, continue with the account
     */
    @Override
    public void onUpdateSucceeded()
    {
        // Success and failure both continue with selectFirstAccount.
        fragment.selectFirstAccount();
    }

    /**
     * The update failed, log it, continue and tell the user
     */
    @Override
    public void onUpdateFailed()
    {
        Logger.error("JS Update Failed while trying to open/record partner account.");

        // The account continues before the dialog appears, so a failed update still opens or
        // records it. The dialog uses the fragment's activity.
        fragment.selectFirstAccount();
        DialogHelper.showUpdateFailedDialog(fragment.getSherlockActivity());
    }
}
