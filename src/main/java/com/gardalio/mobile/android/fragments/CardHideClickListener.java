/*
 * Hides the clicked view itself by making it GONE; CreditCardInfoFragment attaches this to its
 * copy button.
 */
package com.gardalio.mobile.android.fragments;

import android.view.View;

class CardHideClickListener implements View.OnClickListener {
	
	final CreditCardInfoFragment cardFragment;
	
	CardHideClickListener(CreditCardInfoFragment cardFrag){
		cardFragment = cardFrag;
	}

	@Override
	public void onClick(View v) {
		v.setVisibility(View.GONE);
	}

}
