/*
 * Handles the service reply to a PIN change for PinCreateFragment. Error code 0 tracks the change
 * and shows a confirmation, and when fingerprint is usable it stores owner.pinEntry encrypted
 * under "sec_key_pin". Any other code shows a failure message, and a null reply is ignored.
 */
package com.gardalio.mobile.android.fragments;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.webservice.ApiResponse;
import com.gardalio.mobile.android.interfaces.ResultCallback;
import com.gardalio.mobile.android.security.PinSecurityManager;
import com.gardalio.mobile.android.security.SecureKeyStore;
import com.gardalio.mobile.android.tracking.TrackingManager;

class PinChangeCallback implements ResultCallback<ApiResponse> {
	
	final PinCreateFragment owner;

	PinChangeCallback(PinCreateFragment fragment) {
		owner = fragment;
	}

	@Override
	public void onResult(ApiResponse result) {
		if (result != null) {
			switch (result.getError().getCode()) {
				case 0 :
					TrackingManager.getInstance().trackPinCreate(false);
					// The success dialog gets its own id, distinct from PinCreateCallback's, while
					// failures pass 0.
					owner.showMessageDialog(R.string.change_pin, R.string.pin_changed, 287454021);
					if (PinSecurityManager.getInstance().isFingerprintUsable()) {
						SecureKeyStore.storeEncrypted(String.valueOf(owner.pinEntry), "sec_key_pin");
					}
					break;
				default :
					owner.showMessageDialog(R.string.error_generic_title, R.string.pin_failed, 0);
					break;
			}
		}
	}
}
