package com.gardalio.mobile.android.activity;

import android.content.Intent;

import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.action.ActionHandler;
import com.gardalio.mobile.android.action.ActionType;

/**
 * Runs when the splash delay ends: the intro on a first run, otherwise authentication; the splash
 * then finishes.
 */
public class SplashLaunchRunnable implements Runnable
{
	private final AbstractSplashActivity activity;

	public SplashLaunchRunnable(AbstractSplashActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		if (activity.isFinishing())
		{
			return;
		}
		if (WSApplication.getInstance().shouldDisplayIntroScreen())
		{
			activity.startActivity(new Intent(activity, IntroActivity.class));
		}
		else
		{
			ActionHandler.getInstance().dispatch(ActionType.AUTHENTICATE, activity);
		}
		activity.finish();
	}
}
