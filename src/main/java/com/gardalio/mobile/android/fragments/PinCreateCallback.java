/*
 * Handles the service reply to creating a PIN. Error code 0 tracks creation, marks the PIN created
 * in the application, sets the timeout delay to 3 and shows the created message. Other codes, and
 * unlike PinChangeCallback a null reply, show a failure message.
 */
package com.gardalio.mobile.android.fragments;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.webservice.ApiResponse;
import com.gardalio.mobile.android.interfaces.ResultCallback;
import com.gardalio.mobile.android.tracking.TrackingManager;

class PinCreateCallback implements ResultCallback<ApiResponse> {
	
	final PinCreateFragment owner;

	PinCreateCallback(PinCreateFragment fragment) {
		owner = fragment;
	}

	@Override
	public void onResult(ApiResponse result) {
		if (result != null) {
			switch (result.getError().getCode()) {
				case 0 :
					TrackingManager.getInstance().trackPinCreate(true);
					WSApplication.getInstance().setPinCreated(true);
					WSApplication.getInstance().setPinTimeoutDelay(3);
					owner.showMessageDialog(R.string.master_pin_created, R.string.partner_pin_created, 287454020);
					break;
				default :
					owner.showMessageDialog(R.string.error_generic_title, R.string.pin_failed, 0);
					break;
			}
		} else {
			owner.showMessageDialog(R.string.error_generic_title, R.string.pin_failed, 0);
		}
	}
}
