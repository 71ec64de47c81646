/*
 * Registered with a ScriptInjector, which hands it each ReadyToInjectEvent through
 * notifyListeners.
 */
package com.gardalio.mobile.android.interfaces;

import com.gardalio.mobile.android.browser.ReadyToInjectEvent;

public interface ReadyToInjectListener {

    void onReadyToInjectJS(ReadyToInjectEvent event);
}
