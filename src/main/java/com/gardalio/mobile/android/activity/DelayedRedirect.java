package com.gardalio.mobile.android.activity;

import com.gardalio.mobile.android.R;

/**
 * Posted when the intro reaches its last page: if the intro still shows that page, it goes on as
 * the sign-in button does.
 */
public class DelayedRedirect implements Runnable
{
	private final IntroActivity activity;

	public DelayedRedirect(IntroActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		// Each visit to the last page posts one of these, so only the first one still finds the
		// intro open.
		if (!activity.isFinishing() && (activity.pager != null) && (activity.pager.getCurrentItem() == 2))
		{
			activity.findViewById(R.id.signInButton).performClick();
		}
	}
}
