// Stand-in for Google Analytics v4 (play-services-analytics) com.google.android.gms.analytics.GoogleAnalytics:
// only the members the app calls; it sends nothing anywhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics
{
	private static GoogleAnalytics instance;

	private GoogleAnalytics()
	{
	}

	public static synchronized GoogleAnalytics getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** The tracker configuration resource is not read: there is nowhere to send hits. */
	public Tracker newTracker(int configResId)
	{
		return new Tracker();
	}

	public void reportActivityStart(Activity activity)
	{
	}

	public void reportActivityStop(Activity activity)
	{
	}
}
