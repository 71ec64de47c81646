/*
 * Handles the activation service response for ActivationControl. It records success when the
 * response carries an error code of 0 or 2; anything else, including a null response or a missing
 * error object, is recorded as failure. In either case the owner's listeners are notified. On
 * success it also stores a ConnectionRecord with the current date, token GUID and session token.
 */
package com.gardalio.mobile.android.activation;

import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.database.ConnectionRecord;
import com.gardalio.mobile.android.interfaces.ResultCallback;
import com.gardalio.mobile.android.webservice.ErrorContainer;

import java.util.Date;

class ActivationResponseCallback implements ResultCallback<ErrorContainer> {
    final ActivationControl owner;
    final String sessionToken;
    
    ActivationResponseCallback(ActivationControl owner, String sessionToken) {
        this.owner = owner;
        this.sessionToken = sessionToken;
    }
    
    @Override
    public void onResult(ErrorContainer response) {
        if ((null != response) && (null != response.getError())) {
            Logger.info("ActivationControl", "activateWSConnect got a response with ErrorCode = " + response.getError().getCode());
        }
        // Failure is the default, so only an explicit code of 0 or 2 can change it to success.
        owner.activationStatus = ActivationControl.STATE_FAILURE;
        if ((null != response) && (null != response.getError())) {
            if ((response.getError().getCode() == 0) || (response.getError().getCode() == 2)) {
                Logger.info("ActivationControl", "activateWSConnect sets activation status to SUCCESS.");
                owner.activationStatus = ActivationControl.STATE_SUCCESS;
            }
        }
        if (owner.activationStatus == ActivationControl.STATE_FAILURE) {
            Logger.info("ActivationControl", "activateWSConnect sets activation status to FAILURE.");
            owner.notifyStatusChanged();
        } else {
            Logger.info("ActivationControl", "activateWSConnect about to save activation record to database, notify listeners.");
            // The record is stored before listeners are notified, so the activation info is
            // already saved when they react to the success status.
            ConnectionRecord connectionRecord = new ConnectionRecord(new Date(), WSApplication.getInstance().getTokenGuid(), sessionToken);
            WSApplication.getInstance().setActivationInfo(connectionRecord);
            owner.notifyStatusChanged();
        }
    }
}
