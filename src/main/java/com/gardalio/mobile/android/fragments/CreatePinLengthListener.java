/*
 * Enables the submit button only when the box it listens to holds four or more digits and both PIN
 * buffers match; PinCreateFragment attaches it to the confirm box, so it runs as the confirmation
 * is typed.
 */
package com.gardalio.mobile.android.fragments;

import com.gardalio.mobile.android.interfaces.PinLengthListener;

class CreatePinLengthListener implements PinLengthListener
{
	final PinCreateFragment fragment;

	CreatePinLengthListener(PinCreateFragment pincreatefragment)
	{
		this.fragment = pincreatefragment;
	}
	
	@Override
	public void onLengthChanged(int length)
	{
	  if (length >= 4) {
		if (fragment.pinsMatch())
		{
	      fragment.submitButton.setEnabled(true);
		}
		else
		{
	      fragment.submitButton.setEnabled(false);
		}
      } else {
        fragment.submitButton.setEnabled(false);
      }
	}
}
