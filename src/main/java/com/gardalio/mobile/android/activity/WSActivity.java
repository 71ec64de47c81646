/*
 * Base for the app's screens. Its final onCreate turns away every screen except activation, splash
 * and intro while activation is invalid, then runs the subclass's setupContent and styles the
 * action bar. It shows the IP failure, trusted-network failure and rate dialogs and receives every
 * dialog callback. Codes 3012 (rate) and 3013 (subscriber) are handled here, then each callback is
 * passed on to the fragment in fragment_container if that fragment is a DialogListener. Back
 * presses are first offered to the fragment on top of the back stack.
 */
package com.gardalio.mobile.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.action.ActionHandler;
import com.gardalio.mobile.android.action.ActionType;
import com.gardalio.mobile.android.backup.ActionBarStyler;
import com.gardalio.mobile.android.backup.store.StoreHelper;
import com.gardalio.mobile.android.fragments.dialogs.DialogHelper;
import com.gardalio.mobile.android.fragments.dialogs.DialogListener;
import com.gardalio.mobile.android.interfaces.BackPressHandler;
import com.gardalio.mobile.android.tracking.TrackingManager;

/**
 * Abstract base activity
 */
public abstract class WSActivity extends WSFragmentActivity implements DialogListener
{
	/**
	 * Final so every screen goes through the activation check and the styling below; subclasses
	 * put their setup in setupContent.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
		// Every screen except activation, splash and intro dispatches authentication and finishes
		// while the app is not activated. finish() does not return, so setupContent still runs on
		// the finishing activity.
		if ((WSApplication.getInstance().isActivationInvalid()) && (!(this instanceof ActivationActivity)) && (!(this instanceof SplashActivity)) && (!(this instanceof IntroActivity)))
		{
			// Outside the activation screens: start authentication and close this activity.
    		ActionHandler.getInstance().dispatch(ActionType.AUTHENTICATE, this);
			finish();
		}
	    // setupContent runs before styling, so the styler sees the action bar after the subclass
	    // has set its layout and title.
	    setupContent(savedInstanceState);

	    ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null)
	    {
	        ActionBarStyler.apply(this, actionBar);
	    }
	}

    public void setLayoutWithTitle(int layoutResId, int titleId)
    {
		setContentView(layoutResId);
		
		// Layouts without an action bar just skip the title.
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setTitle(titleId);
		}
	}

    public abstract void setupContent(Bundle savedInstanceState);

    public void reportIpFailure(String errorCode, String validationDescription)
    {
        // errorCode must be a decimal integer; anything else throws NumberFormatException before
        // the dialog is shown.
        TrackingManager.getInstance().trackTrustedNetworkAction("None", Integer.parseInt(errorCode), getString(R.string.tn_ip_fail_backend_message), validationDescription);
        String message = getString(R.string.tn_ip_fail_backend_message);
        // The last argument, 3006, is the code passed back to the dialog callbacks; no case here
        // handles it, so it only reaches the current fragment.
        DialogHelper.showDialog(this, getString(R.string.ip_check_title), message, R.string.ok, 0, 0, 0, 3006);
    }

    public void reportTnFailure(String errorCode)
    {
        TrackingManager.getInstance().trackTrustedNetworkAction("None", Integer.parseInt(errorCode), getString(R.string.tn_fail_backend_message), "NONE");
        // Same pattern with code 3014, which is also left to the current fragment.
        DialogHelper.showDialog(this, getString(R.string.error_generic_title), getString(R.string.error_TN_site_fail), R.string.ok, 0, 0, 0, 3014);
    }

    /**
     * Shows the rate dialog if it is due.
     */
    public void showRateDialog()
    {
        if(WSApplication.getInstance().shouldShowRateDialog())
        {
            // A stored time above 0 is reported as a repeat showing.
            boolean wantToRateAgainLater = WSApplication.getInstance().getPreferences().getLong("timeOfLastRateDialog", 0) > 0;    
            TrackingManager.getInstance().trackRatingDisplayed(wantToRateAgainLater);
            
            // Buttons map to the callbacks below: the result callback means rate now, negative
            // means no thanks, and positive or cancel means later.
            DialogHelper.showDialog(this, getString(R.string.partner_rate_dialog_title),
                    getString(R.string.partner_rate_dialog_message),
                    R.string.partner_rate_dialog_title,
                    R.string.rate_dialog_nothanks,
                    R.string.rate_dialog_reminder,
                    0,
                    3012);
        }
    }

    public Fragment getCurrentFragment()
    {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Gets the current fragment if it implements the DialogListener interface.
     *
     * @return the current fragment
     */
    public DialogListener getDialogListener()
    {
        Fragment current = getCurrentFragment();

        // The instanceof test already fails for null; the result is null when the container is
        // empty or its fragment is not a listener.
        return ((current != null) && (current instanceof DialogListener)) ? (DialogListener) current : null;
    }

    @Override
    public void onDialogResult(int requestCode, Bundle extraData)
    {
        switch (requestCode)
        {
            case 3012: // rate dialog
                TrackingManager.getInstance().trackRatingYes();
                // Rating clears the due flag with time 0, the same as declining.
                WSApplication.getInstance().setRateDialogPref(false, 0);

                // If no store listing could be opened, a toast names the configured store.
                if (!StoreHelper.openStoreListing(this, getApplicationContext().getPackageName()))
                {
                    Toast.makeText(getApplicationContext(), "Could not open " + StoreHelper.getStore().name() + " store", Toast.LENGTH_LONG).show();
                }
                break;
            case 3013: // subscriber state dialog
                // Worked path: a screen that is neither home nor splash starts the home screen
                // with close_all. CLEAR_TOP removes screens above an existing home, SINGLE_TOP
                // hands it the intent through onNewIntent, and HomeActivity finishes on close_all.
                // This screen then finishes too; home and splash just finish.
                if(!(this instanceof AbstractHomeActivity)
                        && !(this instanceof SplashActivity))
                {
                    Intent k = AbstractHomeActivity.createHomeIntent();
                    k.putExtra("close_all", true);
                    k.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(k);
                }
                finish();
                break;
            default:
                break;
        }

        // Every code, including those handled above, is also forwarded, even after finish().
        DialogListener listener = getDialogListener();
        if (listener != null)
        {
            listener.onDialogResult(requestCode, extraData);
        }
    }

    @Override
    public void onDialogNegative(int requestCode, Bundle extraData)
    {

        switch (requestCode)
        {
            case 3012: // rate dialog
                TrackingManager.getInstance().trackRatingNo();
                WSApplication.getInstance().setRateDialogPref(false, 0);
                break;

            default:
                break;
        }

        DialogListener listener = getDialogListener();
        if (listener != null)
        {
            listener.onDialogNegative(requestCode, extraData);
        }
    }

    @Override
    public void onDialogPositive(int requestCode, Bundle extraData)
    {
        switch (requestCode)
        {
            case 3012: // rate dialog
                TrackingManager.getInstance().trackRatingLater();
                // Choosing later keeps the dialog due and records the current time.
                WSApplication.getInstance().setRateDialogPref(true, System.currentTimeMillis());
                break;

            default:
                break;
        }

        DialogListener listener = getDialogListener();
        if (listener != null)
        {
            listener.onDialogPositive(requestCode, extraData);
        }
    }

    @Override
    public void onDialogCancel(int requestCode, Bundle extraData)
    {
        switch (requestCode)
        {
            case 3012: // rate dialog
                // Dismissing counts as later, the same as onDialogPositive.
                TrackingManager.getInstance().trackRatingLater();
                WSApplication.getInstance().setRateDialogPref(true, System.currentTimeMillis());
                break;

            default:
                break;
        }

        DialogListener listener = getDialogListener();
        if (listener != null)
        {
            listener.onDialogCancel(requestCode, extraData);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Public entry to the protected onActivityResult, for code that holds this activity and
        // has a result to deliver.
        onActivityResult(requestCode, resultCode, data);
    }

    // Allow our interface to be notified when the back button is pressed.
    @Override
    public void onBackPressed()
    {
        if(getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            FragmentManager fm = getSupportFragmentManager();
            // The top entry's name is used as a fragment tag, which works because replaceFragment
            // names each entry with the new fragment's tag. The fragment consumes the press by
            // returning true; otherwise normal back handling pops the stack.
            Fragment current = fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
            if (current == null || !(current instanceof BackPressHandler) || !((BackPressHandler)current).onBackPressed())
                super.onBackPressed();
        }
        else
        {
            super.onBackPressed();
        }
    }
}
