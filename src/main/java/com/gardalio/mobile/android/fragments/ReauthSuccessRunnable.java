package com.gardalio.mobile.android.fragments;

/**
 * Saves the form's card once the PIN check started by Add has passed.
 */
class ReauthSuccessRunnable implements Runnable {

	private final CreditCardDetailsFragment fragment;

	ReauthSuccessRunnable(CreditCardDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.saveCard(fragment.selectedCard);
	}
}
