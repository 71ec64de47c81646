/*
 * Closes the fragment's copy popup when it is tapped, if it is still showing; the popup must
 * already exist.
 */
package com.gardalio.mobile.android.tablet.fragments;

import android.view.View;

class CopyPopupClickListener implements View.OnClickListener
{
	final FastpayCardFragment fragment;

	CopyPopupClickListener(FastpayCardFragment cardFragment)
	{
		this.fragment = cardFragment;
	}

	@Override
	public void onClick(View v)
	{
		if (fragment.copyPopup.isShowing())
			fragment.copyPopup.dismiss();
	}
}
