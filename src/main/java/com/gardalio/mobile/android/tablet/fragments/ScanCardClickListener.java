/*
 * Click handler for the scan-card button that starts a card scan on the details fragment it holds.
 */
package com.gardalio.mobile.android.tablet.fragments;

import android.view.View;

class ScanCardClickListener implements View.OnClickListener
{
	final CreditCardDetailsFragment fragment;

	ScanCardClickListener(CreditCardDetailsFragment cardFragment)
	{
		this.fragment = cardFragment;
	}

	@Override
	public void onClick(View v)
	{
		fragment.startCardScan();
	}
}
