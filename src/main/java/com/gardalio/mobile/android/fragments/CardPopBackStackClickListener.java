/*
 * Acts as the card screen's back arrow by popping the top entry from the fragment manager that
 * holds the card fragment.
 */
package com.gardalio.mobile.android.fragments;

import android.view.View;

class CardPopBackStackClickListener implements View.OnClickListener {
	
	final CreditCardInfoFragment cardFragment;
	
	CardPopBackStackClickListener(CreditCardInfoFragment cardFrag){
		cardFragment = cardFrag;
	}
	
	@Override
	public void onClick(View view) {
		cardFragment.getFragmentManager().popBackStack();
	} 
	
}
