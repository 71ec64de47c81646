/*
 * Acts as the card screen's forward icon: the fragment's parent is cast to BrowserFragment and
 * asked to show the Fastpay page, so another parent type throws ClassCastException.
 */
package com.gardalio.mobile.android.fragments;

import android.view.View;

class CardNavigateClickListener implements View.OnClickListener {
	
	final CreditCardInfoFragment cardFragment;
	
	CardNavigateClickListener(CreditCardInfoFragment cardFrag){
		cardFragment = cardFrag;
	}
	@Override
	public void onClick(View v) {

        BrowserFragment browserFrag = (BrowserFragment) cardFragment.getParentFragment();
        browserFrag.showFastpayPage();
    }

}
