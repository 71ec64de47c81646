package com.gardalio.mobile.android.fragments;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.gardalio.mobile.android.R;

/**
 * "Shipping address same as billing": checking copies the billing names and address into the
 * shipping fields and keeps the shipping state and zip following the billing ones; unchecking
 * stops the following.
 */
class SameAddressCheckListener implements CompoundButton.OnCheckedChangeListener {

	private static final int[][] PAIRS = {
			{ R.id.firstName, R.id.shippingFirstName },
			{ R.id.lastName, R.id.shippingLastName },
			{ R.id.streetAddress, R.id.shippingStreetAddress },
			{ R.id.city, R.id.shippingCity },
			{ R.id.state, R.id.shippingState },
			{ R.id.zip, R.id.shippingZip } };

	private final View root;
	private final ShippingStateWatcher stateWatcher;
	private final ShippingZipWatcher zipWatcher;

	SameAddressCheckListener(CreditCardDetailsFragment fragment, View root) {
		this.root = root;
		this.stateWatcher = new ShippingStateWatcher(fragment);
		this.zipWatcher = new ShippingZipWatcher(fragment);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		EditText state = (EditText) root.findViewById(R.id.state);
		EditText zip = (EditText) root.findViewById(R.id.zip);
		if (isChecked) {
			for (int[] pair : PAIRS) {
				((EditText) root.findViewById(pair[1])).setText(((EditText) root.findViewById(pair[0])).getText().toString());
			}
			state.addTextChangedListener(stateWatcher);
			zip.addTextChangedListener(zipWatcher);
		} else {
			state.removeTextChangedListener(stateWatcher);
			zip.removeTextChangedListener(zipWatcher);
		}
	}
}
