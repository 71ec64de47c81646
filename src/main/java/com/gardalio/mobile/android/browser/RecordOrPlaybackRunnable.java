/*
 * Runs one step on the given SignOnManager: while recording, it records the page as a login page
 * with not all pages known; in every other state it plays back as the final page.
 */
package com.gardalio.mobile.android.browser;

import com.gardalio.mobile.android.pinpad.RecordingState;

/**
 * Records the login elements while recording, otherwise plays them back.
 */
class RecordOrPlaybackRunnable implements Runnable {
    final SignOnManager owner;
    
    RecordOrPlaybackRunnable(SignOnManager owner) {
        this.owner = owner;
    }
      
    @Override
    public void run() {
        if (owner.getAccountsAddPlayStatus() == RecordingState.RECORDING) {
            owner.recordLoginElements(false, true);   
        } else {
            owner.playBackLoginElements(true);
        }
    }
}
