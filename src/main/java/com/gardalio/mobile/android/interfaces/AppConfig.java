package com.gardalio.mobile.android.interfaces;

import android.content.Context;

import com.gardalio.mobile.android.webservice.Environment;

/**
 * Server settings: the environment and the URLs built from the url resources.
 */
public interface AppConfig
{
	void setContext(Context context);

	Environment getEnvironment();

	/**
	 * The full URL for a url string resource id, over https when asked.
	 */
	String resolveUrl(int resourceId, boolean https);
}
