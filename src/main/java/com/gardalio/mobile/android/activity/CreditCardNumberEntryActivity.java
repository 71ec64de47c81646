/*
 * Collects a card number or security code from an on-screen PinPad into a fixed-length char array
 * and returns it to the caller. The intent's "requestCode" picks the mode: 12 is a card number of
 * 16 slots, or 17 when "creditCardType" matches the American Express name, and 3 is a 4-slot code.
 * Keypad callbacks update both the digits array and the CreditCardNumberBoxView, so the two stay
 * in step. Save returns the array under "alreadyEntered", the same key this activity reads on
 * start, together with the mode. The digits are wiped on pause.
 */
package com.gardalio.mobile.android.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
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
import com.gardalio.mobile.android.views.CreditCardNumberBoxView;

public class CreditCardNumberEntryActivity extends WSActivity implements KeypadListener {

    private CreditCardNumberBoxView numberBox;

    private PinPad keyboard;

    /**
     * The digits entered so far; empty slots hold '\0'.
     */
    char[] digits;

    /**
     * Copied from the request code in setupContent and returned with the result. It stays 0 for
     * any code other than 12 and 3.
     */
    int entryMode;

    @Override
    public void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.cc_number_enter_activity);
        // Codes other than 12 and 3 keep the 16-slot default and the layout's own hint.
        int requestCode = getIntent().getIntExtra("requestCode", 0);
        int boxLength = 16;
        String cardType = getIntent().getStringExtra(
                "creditCardType");

        // set the correct hint based on entry type
        TextView hint = (TextView) findViewById(R.id.cc_entry_label);

        if (requestCode == 12) {
            entryMode = 12;
            hint.setText(R.string.cc_entry_hint);
            boxLength = (cardType.equalsIgnoreCase(WSApplication.getInstance()
                    .getString(R.string.american_express))) ? 17
                    : 16;
        } else if (requestCode == 3) {
            entryMode = 3;
            boxLength = 4;
            hint.setText(R.string.cc_csv_entry_hint);
        }

        // allow passing in an already partially filled number
        char[] alreadyEntered = getIntent().getCharArrayExtra(
                "alreadyEntered");

        if (alreadyEntered != null) {
            // The passed array is used as is, so its own length, not boxLength, sets how many
            // digits can be stored.
            digits = alreadyEntered;
        } else {
            digits = new char[boxLength];
        }

        setupViews();

        numberBox.setCardType(cardType);
        numberBox.setMaxLength(boxLength);
        numberBox.setChars(digits);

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

    private void setupViews() {
        numberBox = (CreditCardNumberBoxView) findViewById(R.id.entry_box);

        View root = getWindow().getDecorView();

        // The PinPad is bound to the whole window, and this activity receives its digit, delete
        // and clear callbacks.
        keyboard = new PinPad(root);
        keyboard.addListener(this);

        Button b = (Button) findViewById(R.id.save);
        // Starts disabled on every setup, including the one after a configuration change.
        b.setEnabled(false);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                // Passes the live array: the filled slots hold digits and the rest hold '\0'.
                i.putExtra("alreadyEntered", digits);
                i.putExtra("requestCode", entryMode);
                setResult(RESULT_OK, i);
                finish();
            }
        });

        b = (Button) findViewById(R.id.cancel);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setupBoxListener();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-inflating replaces every view, so setupViews wires them again. digits and entryMode
        // are fields and carry over unchanged.
        setContentView(R.layout.cc_number_enter_activity);

        setupViews();
        numberBox.setCardType(getIntent().getStringExtra("creditCardType"));
        
        int requestCode = getIntent().getIntExtra("requestCode", 0);
        
        // setupViews does not set the length, so it is derived again from the intent, exactly as
        // in setupContent.
        int boxLength = 16;

        // set the correct hint based on entry type
        TextView hint = (TextView) findViewById(R.id.cc_entry_label);
        
        if (requestCode == 12) {
            hint.setText(R.string.cc_entry_hint);
            // 17 for American Express, as in setupContent.
            boxLength = (getIntent().getStringExtra("creditCardType").equalsIgnoreCase(WSApplication.getInstance()
                    .getString(R.string.american_express))) ? 17
                    : 16;
        } else if(requestCode == 3) {
            boxLength = 4;
            hint.setText(R.string.cc_csv_entry_hint);
        }
        
        numberBox.setMaxLength(boxLength);
        numberBox.setChars(digits);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clears both the array and the display, so a half-typed number never outlives a pause.
        clearDigits();

        if (numberBox != null) {
            numberBox.clearDisplay();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        boolean result = false;

        // Only key releases are acted on. Every ACTION_DOWN returns false and is left to the
        // framework.
        if (ev.getAction() == KeyEvent.ACTION_UP) {
            if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                super.onBackPressed();
            } else {
                // All keys other than back go to the PinPad, which says whether it used the key
                // and updates the box.
                result = keyboard.onKeyEvent(ev, numberBox);
            }
        }

        return result;
    }

    private void clearDigits() {
        for (int i = 0; i < digits.length; i++) {
            // 0 is the '\0' empty-slot marker.
            digits[i] = 0;
        }
    }

    private void removeLastDigit() {
        // Scans from the end and clears the last filled slot, so {'4','1',0,0} loses the '1'. An
        // empty array is left unchanged.
        for (int i = digits.length - 1; i >= 0; i--) {
            if (digits[i] != 0) {
                digits[i] = 0;
                break;
            }
        }
    }

    private void appendDigit(char digit) {
        // Fills the first empty slot, so {'4','1',0,0} plus '2' gives {'4','1','2',0}. When every
        // slot is full the digit is dropped.
        for (int i = 0; i < digits.length; i++) {
            if (digits[i] == 0) {
                digits[i] = digit;
                break;
            }
        }
    }

    /**
     * Counts filled slots wherever they sit, not only a leading run.
     */
    private int countDigits(char[] pin) {
        int count = 0;

        for (char c : pin) {
            if (c != 0) {
                count++;
            }
        }

        return count;
    }

    // --- create pin boxes --------------------------------------------------

    private void setupBoxListener() {
        numberBox.setListener(new CardNumberBoxListener(this));
    }

    @Override
    public void onDelete() {
        removeLastDigit();
        numberBox.removeDigit();
    }

    @Override
    public void onClear() {
        clearDigits();
        numberBox.clearDisplay();
    }

    private BackgroundTask<Void, Void, Void> validationTask;

    @Override
    public void onDigit(char digit) {
        appendDigit(digit);

        // Clears the box state before the new digit is shown.
        resetBoxState();

        numberBox.addDigit(digit);

        // Cancelling first means no more than one task from this activity is pending at a time.
        if (validationTask != null) {
            validationTask.cancel(true);
        }

        validationTask = new BackgroundTask<Void, Void, Void>() {

            protected Void doInBackground(Void... params) {
                return null;
            }
        };

        validationTask.executeOnExecutor(BackgroundTask.executor);
    }

    final void resetBoxState() {
        numberBox.reset();
    }

    @Override
    public void onDialogResult(int requestCode, Bundle data) {
        super.onDialogResult(requestCode, data);
    }

    @Override
    public void onDialogNegative(int requestCode, Bundle data) {
        super.onDialogNegative(requestCode, data);
    }

    @Override
    public void onDialogPositive(int requestCode, Bundle data) {
        super.onDialogPositive(requestCode, data);
    }

    @Override
    public void onDialogCancel(int requestCode, Bundle data) {
        super.onDialogCancel(requestCode, data);
    }

}
