/*
 * Paints the given action bar with the action_bar_background color, read from the activity's
 * resources and wrapped in a ColorDrawable.
 */
package com.gardalio.mobile.android.backup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.gardalio.mobile.android.R;

/**
 * Gives every screen's action bar the partner look.
 */
public class ActionBarStyler
{
	public static void apply(Activity activity, ActionBar actionBar)
	{
		actionBar.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.action_bar_background)));
	}
}
