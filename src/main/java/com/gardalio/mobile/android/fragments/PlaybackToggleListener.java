/*
 * On press-down, returns PinCreateFragment to entering the new PIN. If it was confirming, the
 * confirm box and current PIN are cleared first. The create box is then selected and the confirm
 * box deselected.
 */
package com.gardalio.mobile.android.fragments;

import android.view.MotionEvent;
import android.view.View;

class PlaybackToggleListener implements View.OnTouchListener {
	final PinCreateFragment owner;

	PlaybackToggleListener(PinCreateFragment fragment) {
		owner = fragment;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Every event is consumed.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!owner.createMode) {
				owner.confirmPinBox.clearDigits();
				owner.clearCurrentPin();
			}
			owner.createMode = true;
			owner.createPinBox.setSelected(owner.createMode);
			owner.confirmPinBox.setSelected(!owner.createMode);
		}
		return true;
	}
}
