/*
 * Left-arrow handler that pops the fragment manager's back stack to leave the card screen.
 */
package com.gardalio.mobile.android.tablet.fragments;

import android.view.View;

class LeftIconClickListener implements View.OnClickListener
{
	final FastpayCardFragment fragment;

	LeftIconClickListener(FastpayCardFragment cardFragment)
	{
		this.fragment = cardFragment;
	}

	@Override
	public void onClick(View v)
	{
		fragment.getFragmentManager().popBackStack();
	}
}
