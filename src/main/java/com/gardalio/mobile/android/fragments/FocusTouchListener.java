/*
 * Makes a touched view take focus on press or release if it lacks it, and returns false so the
 * view still handles the touch itself.
 */
package com.gardalio.mobile.android.fragments;

import android.view.MotionEvent;
import android.view.View;

class FocusTouchListener implements View.OnTouchListener
{
	final BrowserFragment focusHandler;

	FocusTouchListener(BrowserFragment browserfragment)
	{
		this.focusHandler = browserfragment;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionevent)
	{
		
        switch(motionevent.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
            if (!view.hasFocus())
        		view.requestFocus();
            break;
        }
        
		return false;
	}
}
