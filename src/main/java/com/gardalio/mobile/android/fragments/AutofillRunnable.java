/*
 * Runs after the PIN screen returns: fills the web form with the fragment's selected card, then
 * opens the card details view.
 */
package com.gardalio.mobile.android.fragments;

class AutofillRunnable implements Runnable {

    AutofillRunnable(FastpayCardListFragment fragment) {
        this.fragment = fragment;
    }

    final FastpayCardListFragment fragment;

    @Override
    public void run() {
        fragment.autofillForm(fragment.selectedCard);
        fragment.openChooser();
    }

}
