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
	public void onLengthChanged(int i)
	{
	  // Attached to the create box. Four digits enable the confirm box; deleting below four
	  // disables it again.
	  if (i >= 4) {
		  fragment.confirmPinBox.setEnabled(true);
      } else {
    	  fragment.confirmPinBox.setEnabled(false);
      }
	}
}
