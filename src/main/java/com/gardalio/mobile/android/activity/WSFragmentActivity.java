/*
 * Base activity that tracks the app's foreground state and background time, blocks screen capture
 * in production, and offers helpers for replacing fragments. onPause marks the app as in the
 * background and starts the application timer. onResume marks it in the foreground and, if the
 * timer ran out, sends a heartbeat and reports invalid activation; onResumeFragments then stops
 * the timer, so timerExpired is read before the timer stops. Each resume also checks the
 * subscription and shows the 3013 dialog when it fails. The replace helpers use the tag as the
 * back stack name, which WSActivity.onBackPressed relies on.
 */
package com.gardalio.mobile.android.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.webservice.Environment;
import com.gardalio.mobile.android.webservice.ServerConfig;
import com.gardalio.mobile.android.fragments.dialogs.DialogHelper;
import com.gardalio.mobile.android.tracking.TrackingManager;

/**
 * Abstract base fragment activity with tracking
 */
public abstract class WSFragmentActivity extends SherlockFragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps window content out of screenshots and the recent-apps preview; it is
        // set only above API 10 and only in the production environment.
        if((Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) &&
           (Environment.PRODUCTION.equals(ServerConfig.getInstance().getEnvironment())))
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        WSApplication app = (WSApplication) getApplication();
        app.setForeground(true);
        if (app.timerExpired)
        {
            TrackingManager.getInstance().sendHeartbeat();
            if (app.isActivationInvalid())
            {
                TrackingManager.getInstance().trackActivationInvalid();
            }
        }

        if(!WSApplication.getInstance().isCgpsSubscribed())
        {
            // Splash gets its own failure handling first. Any screen shows the dialog on every
            // resume while not subscribed, using code 3013, which WSActivity.onDialogResult acts
            // on.
            if (this instanceof SplashActivity)
            {
                ((SplashActivity) this).handleSubscriptionFailure();
            }

            DialogHelper.showDialog(this,
                    getResources().getString(R.string.partner_subscriber_fail_title),
                    getResources().getString(R.string.partner_subscriber_fail),
                    R.string.ok,
                    0,
                    0,
                    0,
                    false,
                    3013);
        }
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        ((WSApplication) getApplication()).stopTimer();
    }

    @Override
    protected void onPause()
    {
        // The timer starts here, so when moving between screens it runs until the next screen's
        // onResumeFragments stops it.
        WSApplication app = (WSApplication) getApplication();
        app.setForeground(false);
        app.startTimer();

        super.onPause();
    }

    public void replaceFragment(Fragment from, Fragment to, String tag)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // from.getId() is the container id of the current fragment, so the new fragment takes its
        // place; the tag also serves as the back stack name.
        transaction.replace(from.getId(), to, tag);
        transaction.addToBackStack(tag);
        // commitAllowingStateLoss commits even after state is saved, at the cost of losing the
        // change if the activity is later restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Replaces a new fragment without adding to the back stack
     *
     * @param from the current fragment
     * @param to the new fragment
     * @param tag the new fragment tag
     */
    public void replaceFragmentNoBackStack(Fragment from, Fragment to, String tag)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(from.getId(), to, tag);
        // Back will not bring back the replaced fragment.
        transaction.commitAllowingStateLoss();
    }

    public void replaceFragmentAnimated(Fragment from, Fragment to, String tag)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Enter and exit animations for going forward, then for popping back.
        transaction.setCustomAnimations(
                R.anim.animation_appear_from_right,
                R.anim.animation_disappear_to_left,
                R.anim.animation_appear_from_left,
                R.anim.animation_disappear_to_right);

        transaction.replace(from.getId(), to, tag);
        transaction.addToBackStack(tag);
        transaction.commitAllowingStateLoss();
    }

    public void popFragment()
    {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean value = false;

        // The up button pops one fragment if any are stacked, otherwise closes the screen, and
        // counts as handled either way.
        if (item.getItemId() == android.R.id.home)
        {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0)
            {
                fm.popBackStack();
            }
            else
            {
                finish();
            }

            value = true;
        }
        else
        {
            value = super.onOptionsItemSelected(item);
        }

        return value;
    }
}
