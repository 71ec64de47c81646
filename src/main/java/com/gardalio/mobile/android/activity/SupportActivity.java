/*
 * Shows the help menu fragment in the shared container under the help title, with an up button.
 */
package com.gardalio.mobile.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.fragments.SupportMenuFragment;

public class SupportActivity extends WSActivity
{
    @Override
    public void setupContent(Bundle savedInstanceState)
    {
        setLayoutWithTitle(R.layout.fragment_activity_layout, R.string.help);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Added only when there is no saved state, since the fragment manager restores the
        // fragment on recreation.
        if (savedInstanceState == null)
        {
            SupportMenuFragment supportMenuFragment = (SupportMenuFragment) SupportMenuFragment.instantiate(this, SupportMenuFragment.class.getName());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, supportMenuFragment, "MenuSupportFragment");
            transaction.commit();
        }
    }
}
