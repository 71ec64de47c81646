/*
 * Right-icon handler that asks the parent BrowserFragment to close Fastpay; any other parent type
 * fails the cast.
 */
package com.gardalio.mobile.android.tablet.fragments;

import android.view.View;

import com.gardalio.mobile.android.fragments.BrowserFragment;

class RightIconClickListener implements View.OnClickListener
{
	final FastpayCardFragment fragment;

	RightIconClickListener(FastpayCardFragment cardFragment)
	{
		this.fragment = cardFragment;
	}

	@Override
	public void onClick(View v)
	{
		((BrowserFragment) fragment.getParentFragment()).closeFastpay();
	}
}
