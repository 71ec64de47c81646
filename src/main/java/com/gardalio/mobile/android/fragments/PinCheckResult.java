/*
 * Lists the outcomes of checking a proposed PIN. Each outcome is tied to the string resource that
 * getStringResId returns for showing it.
 */
package com.gardalio.mobile.android.fragments;

import com.gardalio.mobile.android.R;

public enum PinCheckResult {
    PIN_REPEATED(R.string.pin_repeated), PIN_SEQUENTIAL(R.string.pin_sequential),
    PIN_SHORT(R.string.pin_short), PIN_ACCEPTED(R.string.pin_accepted);

    private int stringResId;

    PinCheckResult(int stringResId) {
        this.stringResId = stringResId;
    }

    public int getStringResId() {
        return stringResId;
    }
}
