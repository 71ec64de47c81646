package com.gardalio.mobile.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.interfaces.ResultCallback;
import com.gardalio.mobile.android.security.PinSecurityManager;
import com.gardalio.mobile.android.views.PinBoxView;
import com.gardalio.mobile.android.webservice.ApiResponse;

/**
 * Handles the server reply to an entered PIN. Code 0 unlocks the vault with the returned key and
 * returns RESULT_OK, with the eight-slot PIN under "WantPin" when the caller asked for it. Any other
 * reply shows the error and empties the entry so the user can try again.
 */
class PinValidationListener implements ResultCallback<ApiResponse> {
	final EnterPinActivity owner;

	PinValidationListener(EnterPinActivity activity) {
		owner = activity;
	}

	@Override
	public void onResult(ApiResponse result) {
		if (result != null && result.getError() != null && result.getError().getCode() == 0) {
			PinSecurityManager.getInstance().setAuthenticated(true, result.getAs(String.class));
			Intent i = new Intent();
			if (owner.wantPin) {
				// a copy: onPause wipes the entered pin
				i.putExtra("WantPin", owner.pin.clone());
			}
			owner.setResult(Activity.RESULT_OK, i);
			owner.finish();
		} else {
			TextView error = (TextView) owner.findViewById(R.id.error_message);
			error.setText(result == null ? R.string.pin_check_failed : R.string.pin_incorrect);
			error.setVisibility(View.VISIBLE);
			owner.onClear();
			// the red frame goes with the next digit (resetPinBox)
			((PinBoxView) owner.findViewById(R.id.create_pin)).setError(true);
		}
	}
}
