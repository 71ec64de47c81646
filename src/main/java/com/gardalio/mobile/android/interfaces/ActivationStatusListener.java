package com.gardalio.mobile.android.interfaces;

import com.gardalio.mobile.android.pinpad.KeyMapping;

/**
 * Receives the activation status: the code is the status (3 activated, 2 and 1 running, 0 none,
 * negative values failures) and the label the error text, or null.
 */
public interface ActivationStatusListener {

    void onActivationStatusChanged(KeyMapping status);
}
