/*
 * Takes an 8-digit PIN from an on-screen PinPad. It submits the PIN from a background task's
 * completion once all 8 slots are filled, or from the create_pin_button click. With the
 * "RemotePin" extra the PIN goes back to the caller under that same key and the prompt names the
 * remote device. Otherwise PinSecurityManager checks it with the app's token GUID and reports to
 * PinValidationListener. The pin array and PinBoxView change together, both are cleared on pause,
 * and push-down and push-up animations frame entry and exit.
 */
package com.gardalio.mobile.android.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannedString;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.backup.BackgroundTask;
import com.gardalio.mobile.android.interfaces.KeypadListener;
import com.gardalio.mobile.android.pinpad.PinPad;
import com.gardalio.mobile.android.security.PinSecurityManager;
import com.gardalio.mobile.android.views.PinBoxView;

public class EnterPinActivity extends WSActivity implements KeypadListener {

    private PinBoxView pinBox;
    private PinPad keyboard;

    /**
     * The entered pin; empty slots hold '\0'.
     */
    char[] pin = new char[8];

    private boolean remotePin = false;
    boolean wantPin = false;

    @Override
    public void setupContent(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.animation_push_down_in, R.anim.animation_push_down_out);
        setContentView(R.layout.pin_enter_activity);

        // remote login: the entered pin is returned instead of validated
        remotePin = getIntent().getBooleanExtra("RemotePin", false);

        wantPin = getIntent().getBooleanExtra("WantPin", false);
        if(getIntent().hasExtra("RemoteName")) {
            remoteName = getIntent().getStringExtra("RemoteName");
        }
        
        setupViews();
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
    
    @Override
    public void finish() {
        super.finish();
        
        // Runs after super.finish() so the push-up animation replaces the default exit transition.
        overridePendingTransition(R.anim.animation_push_up_in, R.anim.animation_push_up_out);
    }

    private void setupViews() {
        // display remote prompt
        if(remotePin) {
            // The hint is a format string filled with remoteName, which stays "Device 2" unless
            // the intent supplies "RemoteName".
            TextView view = (TextView) this.findViewById(R.id.master_pin_label);
            view.setText(String.format(getString(R.string.enter_remote_pin_hint), remoteName));
        }
        
        pinBox = (PinBoxView) this.findViewById(R.id.create_pin);
        
        View root = getWindow().getDecorView();

        keyboard = new PinPad(root);
        keyboard.addListener(this);
        
        Button b = (Button) findViewById(R.id.create_pin_button);
        // Starts disabled on every setup, while a PIN completed by typing is submitted through
        // onDigit.
        b.setEnabled(false);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitPin();
            }
        });
        
        setupBoxListener();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The old error view's visibility and text are read before setContentView replaces it,
        // then applied to the new one. Text that is not a SpannedString comes back empty.
        TextView errorText = (TextView)this.findViewById(R.id.error_message);
        int visibility = errorText.getVisibility();
        SpannedString error = (errorText.getText() instanceof SpannedString) ?
                (SpannedString)errorText.getText() :
                new SpannedString("");
        
        setContentView(R.layout.pin_enter_activity);
        setupViews();
        // The box gets only the number of digits, not the digits, so it can redraw the same count
        // of filled slots.
        this.pinBox.setChars(countDigits());
        errorText = (TextView)this.findViewById(R.id.error_message);
        errorText.setVisibility(visibility);
        errorText.setText(error);
    }
    
    private int countDigits() {
        int count = 0;
        
        for(char c : pin) {
            if(c != 0) 
                count++;
        }
        
        return count;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        // reset the display and the entered pin
        pinBox.clearDisplay();
        clearPin();
    }

    private void clearPin() {
        for (int i = 0; i < pin.length; i++) {
            pin[i] = 0;
        }
    }

    private void appendDigit(char digit) {
        // Fills the first '\0' slot. A ninth digit finds no empty slot and is dropped.
        for (int i = 0; i < pin.length; i++) {
            if (pin[i] == 0) {
                pin[i] = digit;
                break;
            }
        }
    }
    
    private void removeLastDigit() {
        // Clears the last filled slot, and does nothing when the PIN is empty.
        for(int i = pin.length - 1; i >= 0; i--) {
            if(pin[i] != 0) {
                pin[i] = 0;
                break;
            }
        }
    }

    // --- create pin boxes ----------------------------------------
    
    private void setupBoxListener() {
        pinBox.setListener(new EnterPinBoxListener(this));
    }

    private BackgroundTask<Void, Void, Void> validationTask;
    
    private String remoteName = "Device 2";
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        
        // Only key releases are handled: back closes through the default handler, and other keys
        // go to the PinPad together with the box to update.
        if(event.getAction() == KeyEvent.ACTION_UP) {
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                super.onBackPressed();
            } else {
                result = keyboard.onKeyEvent(event, pinBox);
            }
        }
        
        return result;
    }

    final void submitPin() {
        // Remote mode returns the raw char array without checking it here.
        if (remotePin) {
            Intent i = new Intent();
            i.putExtra("RemotePin", pin);
            setResult(RESULT_OK, i);
            finish();
        } else {
            String msg = getResources().getString(R.string.validating_pin);
            // The message is shown while the key request runs, and the outcome goes to
            // PinValidationListener, which holds this activity.
            PinSecurityManager.getInstance().requestGetKey(this, msg,
                    WSApplication.getInstance().getTokenGuid(), pin,
                    new PinValidationListener(this));
        }
    }

    @Override
    public void onDelete() {
        removeLastDigit();
        pinBox.removeDigit();
    }

    @Override
    public void onClear() {
        clearPin();
        pinBox.clearDisplay();
    }

    @Override
    public void onDigit(char digit) {
        appendDigit(digit);

        resetPinBox();
        
        pinBox.addDigit(digit);

        // cancel(true) stops a pending task from an earlier digit from reaching onPostExecute, so
        // only the latest digit can trigger a submit.
        if (validationTask != null) {
            validationTask.cancel(true);
        }
        
        // After the 8th digit countDigits() is 8, equal to pin.length, so the PIN is submitted;
        // after the 7th it is 7 and nothing happens.
        validationTask = new BackgroundTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // the pin is complete once every slot holds a digit; submitted on the UI thread
                if (countDigits() == pin.length) {
                    submitPin();
                }
            }
        };

        validationTask.executeOnExecutor(BackgroundTask.executor);
    }

    final void resetPinBox() {
        pinBox.reset();
    }
}
