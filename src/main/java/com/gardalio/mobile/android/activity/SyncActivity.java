/*
 * Opens the sync screen only after a PIN check. setupContent locks the orientation, sets the
 * layout and starts the check with request code 19, and onActivityResult then either adds a
 * SyncFragment carrying the PIN or closes the screen. A back press records a cancelled sync when
 * the fragment is there but holds no PIN.
 */
package com.gardalio.mobile.android.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.fragments.SyncFragment;
import com.gardalio.mobile.android.security.PinSecurityManager;
import com.gardalio.mobile.android.tracking.TrackingManager;

public class SyncActivity extends WSActivity
{
    @Override
    public void setupContent(Bundle savedInstanceState)
    {
        // Keep the current orientation while syncing.
        setRequestedOrientation((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? 
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        
        // getContentLayout lets a subclass swap the layout, which must still hold
        // fragment_container for showFragment.
        setLayoutWithTitle(getContentLayout(), R.string.sync);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Nothing is shown in the container until the check answers.
        PinSecurityManager.getInstance().authenticateActivity(this, 19);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 19: result of the PIN check started in setupContent
        if (requestCode == 19)
        {
            if (resultCode == RESULT_OK)
            {
                // The PIN arrives as a char array under the WantPin extra and is handed to the
                // fragment.
                showFragment(SyncFragment.newInstance(data.getCharArrayExtra("WantPin")));
            }
            else
            {
                // Any other result, including a cancelled check, closes the screen without showing
                // the fragment.
                finish();
            }
        }
    }

    private void showFragment(Fragment fragment)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, fragment, "SyncFragment");
        transaction.commit();
    }

    @Override
    public void onBackPressed()
    {
        SyncFragment fragment = (SyncFragment) getSupportFragmentManager().findFragmentByTag("SyncFragment");
       
        // Tracked only when the fragment exists and has no PIN; the press then goes on to
        // WSActivity's back handling.
        if ((fragment != null) && (fragment.getPin() == null))
        {
            TrackingManager.getInstance().trackSyncCancelled();
        }

        super.onBackPressed();
    }

    protected int getContentLayout()
    {
        return R.layout.fragment_activity_layout;
    }
}
