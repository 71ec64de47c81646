/*
 * Hosts CreditCardDetailsFragment for the card whose key arrives in the "selectedKey" extra,
 * adding it with a fade transition.
 */
package com.gardalio.mobile.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.fragments.CreditCardDetailsFragment;

/**
 * Hosts the credit card details fragment
 *
 */
public class CreditCardDetailActivity extends WSActivity {

    @Override
    public void setupContent(Bundle savedInstanceState) {
        setLayoutWithTitle(R.layout.fragment_activity_layout, R.string.credit_cards);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Skipped on recreation, where the fragment manager restores the existing fragment, so it
        // is never added twice.
        if (savedInstanceState == null) {
            CreditCardDetailsFragment fragment =
                    CreditCardDetailsFragment.newInstance(false, true,
                            getIntent().getStringExtra("selectedKey"));

            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.fragment_container, fragment, "CCAddFragmentTag");
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            trans.commit();
        }
    }

}
