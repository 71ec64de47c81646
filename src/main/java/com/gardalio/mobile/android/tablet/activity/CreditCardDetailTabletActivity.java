/*
 * Sets the layout and title, turns on the up button, then adds the card details fragment to
 * fragment_container with a fade, only on first creation.
 */
package com.gardalio.mobile.android.tablet.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.activity.WSActivity;
import com.gardalio.mobile.android.tablet.fragments.CreditCardDetailsFragment;

/**
 * Hosts the tablet credit card details fragment: a new card, or the card whose key comes as the
 * "selectedKey" extra.
 */
public class CreditCardDetailTabletActivity extends WSActivity
{
	@Override
	public void setupContent(Bundle savedInstanceState)
	{
		setLayoutWithTitle(R.layout.fragment_activity_layout, R.string.credit_cards);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// After a restore the fragment manager brings back the fragment itself, so adding it again
		// would put a second copy in the container.
		if (savedInstanceState == null)
		{
			// Without a "selectedKey" extra, getStringExtra gives null.
			CreditCardDetailsFragment fragment = CreditCardDetailsFragment.newInstance(false, true,
					getIntent().getStringExtra("selectedKey"));

			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.add(R.id.fragment_container, fragment, "CCAddFragmentTag");
			trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			trans.commit();
		}
	}
}
