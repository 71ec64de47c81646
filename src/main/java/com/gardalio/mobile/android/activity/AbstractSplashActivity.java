/*
 * Base for the splash screen. setupContent shows the layout, lets the subclass set up its views
 * and schedules the heartbeat. On a rooted device it then shows a blocking dialog; otherwise it
 * posts the launch runnable after a one-second delay. The handler field holds that pending launch,
 * which a back press cancels.
 */
package com.gardalio.mobile.android.activity;

import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.fragments.dialogs.DialogHelper;
import com.gardalio.mobile.android.tracking.Heartbeat;

/**
 * Base of the splash activity.
 */
public abstract class AbstractSplashActivity extends WSActivity {

    private Handler handler = new Handler();

    @Override
    public void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.splash_activity);
        initViews();
        Heartbeat.scheduleHeartbeat(
            getApplicationContext());

        if (isDeviceRooted()) {
            DialogHelper.showDialog(
                    this,
                    getResources().getString(R.string.error_generic_title),
                    getString(R.string.rooted_device_message),
                    R.string.ok, 0, 0, 0, 2001);
        } else {
            // 1 * 1000 ms is one second. cancelLaunch removes the same runnable from the same
            // handler, so it matches this post.
            handler.postDelayed(launchRunnable, 1 * 1000);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    protected abstract void initViews();

    /**
     * Always false here, so the rooted-device dialog shows only when a subclass overrides this.
     */
    public boolean isDeviceRooted() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        cancelLaunch();
    }

    /**
     * Drops the delayed launch if it has not run yet, and does nothing once it has.
     */
    public void cancelLaunch() {
        handler.removeCallbacks(launchRunnable);
    }

    // --- Launch Runnable ---------------------------------------------------

    private Runnable launchRunnable = new SplashLaunchRunnable(this);

    @Override
    public void onDialogResult(int requestCode, Bundle data) {
        super.onDialogResult(requestCode, data);

        switch (requestCode) {
        // 2001 is the request code of the rooted-device dialog, so any result from it closes the
        // splash.
        case 2001:
            finish();
            break;
        }
    }
}
