/*
 * Shows the options screen on its own, hosting SettingsFragment in the shared container with an up
 * button.
 */
package com.gardalio.mobile.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.fragments.SettingsFragment;

/**
 * Shows the settings screen
 * 
 */
public class SettingsActivity extends WSActivity
{
    @Override
    public void setupContent(Bundle savedInstanceState)
    {
        setLayoutWithTitle(R.layout.fragment_activity_layout, R.string.options);
		
        if (getSupportActionBar() != null)
        {
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        // Added only on first creation, since a recreated activity gets the fragment back from the
        // fragment manager; the tag MenuSettingsFragment is separate from HomeActivity's
        // MenuSettingsFragmentTab.
        if (savedInstanceState == null)
        {
            Fragment settingsFragment = SettingsFragment.instantiate(this, SettingsFragment.class.getName());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, settingsFragment, "MenuSettingsFragment");
            transaction.commit();
        }
    }
}
