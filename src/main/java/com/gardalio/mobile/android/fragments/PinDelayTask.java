/*
 * Waits 1.5 seconds in doInBackground, then asks the owning PinCreateFragment to animate the given
 * PIN box.
 */
package com.gardalio.mobile.android.fragments;

import com.gardalio.mobile.android.backup.BackgroundTask;
import com.gardalio.mobile.android.views.PinBoxView;

class PinDelayTask extends BackgroundTask<Void, Void, Void> {
    final PinCreateFragment owner;
    private PinBoxView pinBox;

    public PinDelayTask(PinCreateFragment owner, PinBoxView box) {
        super();
        this.owner = owner;
        this.pinBox = box;
    }

    /** {@inheritDoc} */
    @Override
    protected Void doInBackground(Void... params) {
        try {
            // An interrupt only shortens the wait: onPostExecute still runs, and the box is still
            // animated.
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            // Do nothing
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPostExecute(Void result) {
        owner.animateBox(pinBox);
    }
}
