/*
 * Shows the security settings screen: a timeout label, two entries that start PIN reauthentication
 * or authentication, and a fingerprint switch shown only when the device supports it. The entries
 * pass request codes 1 and 2, and the switch's listener uses 3. onActivityResult turns each OK
 * result into a runnable posted 50 ms later, which creates a PIN, opens the timeout list or checks
 * the entered PIN. onResume refreshes the timeout label and the fingerprint section on each
 * return.
 */
package com.gardalio.mobile.android.fragments;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.activity.WSFragmentActivity;
import com.gardalio.mobile.android.backup.DeviceUtils;
import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.security.PinSecurityManager;
import com.gardalio.mobile.android.security.SecureKeyStore;

import java.util.Locale;

/**
 * Settings view
 *
 */
public class SettingsFragment extends BaseTrackedFragment {

    /* PIN compatibility switch listener */
    CompoundButton.OnCheckedChangeListener pinSwitchListener = new RememberPinCheckListener(this);

    public SettingsFragment() {
        Logger.debug(getClass().getSimpleName() + " Created");
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "Settings";
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.setting_activity_fragment, null);

        setUppercaseText(rootView.findViewById(R.id.security_details_message));
        ((TextView) rootView.findViewById(R.id.settings_remember_pin_value)).setText(getTimeoutLabelResId());
        rootView.findViewById(R.id.settings_master_pin_layout).setOnClickListener(new OpenMasterPinListener(this));
        rootView.findViewById(R.id.settings_remember_pin_layout).setOnClickListener(new OpenRememberPinListener(this));

        return rootView;
    }

    /**
     * Utility method that sets the text of the given view, if any, to all-caps.
     */
    private void setUppercaseText(View maybeTextView) {
        // A null view is skipped; any other view passed here must be a TextView for the cast to
        // succeed.
        if(maybeTextView != null) {
            TextView textView = TextView.class.cast(maybeTextView);
            textView.setText(textView.getText().toString().toUpperCase(Locale.getDefault()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update remember PIN timeout label
        TextView rememberPinLabel = (TextView) getView().findViewById(R.id.settings_remember_pin_value);

        // The label is refreshed here because PinTimeoutFragment may have changed the timeout
        // while this screen was away.
        if(rememberPinLabel != null) {
            rememberPinLabel.setText(getTimeoutLabelResId());
        }

        // Check fingerprint availability
        boolean fingerprintAvailable =false ;

        // Stays false below API 16, so the fingerprint section is hidden on such devices.
        boolean isKeyguardSecure = false;

        if(Build.VERSION.SDK_INT >= 16) {
            KeyguardManager keyguardManager = (KeyguardManager) WSApplication.getInstance().getSystemService(Activity.KEYGUARD_SERVICE);
            isKeyguardSecure = keyguardManager.isKeyguardSecure();
        }

        try {
            // An unsupported SDK is treated the same as having no fingerprint support.
            fingerprintAvailable =  PinSecurityManager.getInstance().initFingerprint();
        } catch (SsdkUnsupportedException e) {
            Logger.error("SPass not available : " + e.getMessage());
            fingerprintAvailable = false;
        }

        // The section needs both fingerprint support and a secured lock screen; otherwise it is
        // hidden.
        if(fingerprintAvailable && isKeyguardSecure) {
            CompoundButton compat = (CompoundButton) getView().findViewById(R.id.compat_check_switch);
            getView().findViewById(R.id.settings_enable_fingerprint).setVisibility(View.VISIBLE);

            // With a stored key, the switch shows the saved fingerprint preference. Without one, a
            // key is created and the switch starts off.
            if(SecureKeyStore.hasKey()) compat.setChecked(WSApplication.getInstance().isFingerprintEnabled());
            else {
                SecureKeyStore.createKey();
                compat.setChecked(false);
            }
            // The state is set before the listener is attached. On a freshly built view, this
            // restore therefore neither starts PIN entry nor deletes the stored key.
            compat.setOnCheckedChangeListener(pinSwitchListener);
        } else {
            getView().findViewById(R.id.settings_enable_fingerprint).setVisibility(View.GONE);
        }
    }

    /**
     * Implement here strategy to integrate PIN creation and validation
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Handler is tied to this thread's looper, so each follow-up runs 50 ms later rather
        // than inside this callback.
        Handler waitHandler = new Handler();
        if(requestCode == 1 && (resultCode == Activity.RESULT_OK)) {
            waitHandler.postDelayed(new PinResultRunnable(this, data), 50);
        } else if(requestCode == 2 && (resultCode == Activity.RESULT_OK)) {
            waitHandler.postDelayed(new OptionChoicesRunnable(this), 50);
        }else if(requestCode == 3) {
            // Code 3 comes from RememberPinCheckListener, and its switch is the compat switch
            // looked up here.
            CompoundButton compat = (CompoundButton) getView().findViewById(R.id.compat_check_switch);

            if(resultCode == Activity.RESULT_OK) {
                waitHandler.postDelayed(new PinCheckRunnable(this, data, compat), 50);
            } else {
                // A result that is not OK, such as a cancel, unchecks the switch. If the listener
                // is attached, this runs its off branch: fingerprint use is disabled and the
                // sec_key_pin data is deleted.
                compat.setChecked(false);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //*-----------------------------------------------------------------------*
    //*                        Private helpers                                *
    //*-----------------------------------------------------------------------*

    /**
     * Show the list of timeout choices, also handling tablet screen method for activation
     */
    final void showTimeoutChoices() {
        // Phones swap in the timeout list with an animation and tablets without one; both use the
        // tag OptionChoicesFragment.
        Fragment fragment = Fragment.instantiate(getSherlockActivity(), PinTimeoutFragment.class.getName());

        if(!DeviceUtils.isTablet(getActivity().getApplicationContext())) {
            ((WSFragmentActivity) getSherlockActivity()).replaceFragmentAnimated(this, fragment, "OptionChoicesFragment");
        } else {
            ((WSFragmentActivity) getSherlockActivity()).replaceFragment(this, fragment, "OptionChoicesFragment");
        }
    }

    /**
     * Get the object containing the string with the selected timeout
     * @return The timeout label for the current timeout setting
     */
    private int getTimeoutLabelResId() {
        // Maps the stored timeout index onto its label. For example, 3 gives fifteen_minutes,
        // while 0 and any value outside 1 to 4 keep always_ask.
        int stringResId = R.string.always_ask;

        switch (WSApplication.getInstance().getPinTimeoutDelay()) {
            case 1:
                stringResId = R.string.five_minutes;
                break;
            case 2:
                stringResId = R.string.ten_minutes;
                break;
            case 3:
                stringResId = R.string.fifteen_minutes;
                break;
            case 4:
                stringResId = R.string.therty_minutes;
                break;
            case 0:
                default:
        }
        return stringResId;
    }

    @Override
    public void onDialogResult(int dialogId, Bundle arguments) {
        // Do nothing
    }

    @Override
    public void onDialogNegative(int dialogId, Bundle arguments) {
        // Do nothing
    }

    @Override
    public void onDialogPositive(int dialogId, Bundle arguments) {
        // Do nothing
    }

    @Override
    public void onDialogCancel(int dialogId, Bundle arguments) {
        // Do nothing
    }
}
