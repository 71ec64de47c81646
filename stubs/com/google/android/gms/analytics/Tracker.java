// Stand-in for Google Analytics v4 (play-services-analytics) com.google.android.gms.analytics.Tracker:
// only the members the app calls; hits are dropped, nothing goes over the network.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker
{
	private String screenName;

	Tracker()
	{
	}

	public void setScreenName(String screenName)
	{
		this.screenName = screenName;
	}

	public void send(Map<String, String> params)
	{
	}
}
