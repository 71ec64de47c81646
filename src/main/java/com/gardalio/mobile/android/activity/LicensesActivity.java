/*
 * Shows the licenses list under a titled action bar with an up button, adding the list fragment to
 * the shared container.
 */
package com.gardalio.mobile.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.fragments.LicenseListFragment;

/**
 * Shows the licenses list
 * 
 */
public class LicensesActivity extends WSActivity
{
    @Override
    public void setupContent(Bundle savedInstanceState)
    {
        setLayoutWithTitle(R.layout.fragment_activity_layout, R.string.licenses);
		
        if (getSupportActionBar() != null)
        {
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        // Only on first creation: after recreation the fragment manager restores the fragment
        // already added, and adding it again would stack a second copy.
        if (savedInstanceState == null)
        {
            Fragment licenseFragment = LicenseListFragment.instantiate(this, LicenseListFragment.class.getName());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, licenseFragment, "LicenseFragment");
            transaction.commit();
        }
    }
}
