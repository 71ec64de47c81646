/*
 * Submits the PIN on click only when the network is available, otherwise shows the no-internet
 * dialog instead; submitPin's return value is ignored.
 */
package com.gardalio.mobile.android.fragments;

import android.view.View;

import com.gardalio.mobile.android.WSApplication;

class PinSubmitClickListener implements View.OnClickListener
{
	final PinCreateFragment fragment;

	PinSubmitClickListener(PinCreateFragment pincreatefragment)
	{
		this.fragment = pincreatefragment;
	}

	@Override
	public void onClick(View view)
	{
		if (WSApplication.getInstance().isNetworkAvailable()) {
			this.fragment.submitPin();
		}
		else {
			WSApplication.getInstance().showNoInternetDialog(fragment.getSherlockActivity());
		}
	}
}
