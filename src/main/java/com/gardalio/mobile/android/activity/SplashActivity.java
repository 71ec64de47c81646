package com.gardalio.mobile.android.activity;

import android.os.Build;
import android.widget.TextView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;

import java.io.File;

/**
 * The launcher: shows the splash screen, then SplashLaunchRunnable opens the intro or starts
 * authentication.
 */
public class SplashActivity extends AbstractSplashActivity
{
	/** Places where a su binary is found on a rooted device. */
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su" };

	@Override
	protected void initViews()
	{
		TextView version = (TextView) findViewById(R.id.splash_version);
		String versionName = WSApplication.getInstance().getVersionName();
		if (versionName != null)
		{
			version.setText(getString(R.string.splash_version, versionName));
		}
	}

	/**
	 * A device built with test keys or carrying a su binary counts as rooted.
	 */
	@Override
	public boolean isDeviceRooted()
	{
		String tags = Build.TAGS;
		if ((tags != null) && tags.contains("test-keys"))
		{
			return true;
		}
		for (String path : SU_PATHS)
		{
			if (new File(path).exists())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * An inactive subscription stops the launch; the subscription dialog then closes the splash.
	 */
	void handleSubscriptionFailure()
	{
		cancelLaunch();
	}
}
