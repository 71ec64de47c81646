/*
 * Enables the confirm PIN box while the box it listens to holds four or more digits, and disables
 * it below that; PinCreateFragment attaches it to the create box.
 */
package com.gardalio.mobile.android.fragments;

import com.gardalio.mobile.android.interfaces.PinLengthListener;

class ConfirmPinLengthListener implements PinLengthListener
{
	final PinCreateFragment fragment;

	ConfirmPinLengthListener(PinCreateFragment pincreatefragment)
	{
		this.fragment = pincreatefragment;
	}

	@Override
	public void onLengthChanged(int length)
	{
	  if (length >= 4) {
		  fragment.confirmPinBox.setEnabled(true);
      } else {
    	  fragment.confirmPinBox.setEnabled(false);
      }
	}
}
