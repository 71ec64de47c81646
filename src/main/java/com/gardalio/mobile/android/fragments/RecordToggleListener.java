/*
 * On press-down, moves PinCreateFragment to the confirm box only when validateNewPin accepts the
 * entered PIN. Otherwise the create box and current PIN are cleared for re-entry, and the
 * selection is left unchanged.
 */
package com.gardalio.mobile.android.fragments;

import android.view.MotionEvent;
import android.view.View;

class RecordToggleListener implements View.OnTouchListener {
	final PinCreateFragment owner;

	RecordToggleListener(PinCreateFragment fragment) {
		owner = fragment;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Every event is consumed.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (owner.validateNewPin()) {
				owner.createMode = false;
				owner.createPinBox.setSelected(owner.createMode);
				owner.confirmPinBox.setSelected(!owner.createMode);
			} else {
				owner.createPinBox.clearDigits();
				owner.clearCurrentPin();
			}
		}
		return true;
	}
}
