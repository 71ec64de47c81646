package com.gardalio.mobile.android.backup.store;

/**
 * The app stores the app can be installed from, each with the link that opens an app's listing.
 */
public enum Store
{
	GOOGLE("market://details?id="),
	AMAZON("amzn://apps/android?p=");

	private final String listingPrefix;

	Store(String listingPrefix)
	{
		this.listingPrefix = listingPrefix;
	}

	String getListingUrl(String packageName)
	{
		return listingPrefix + packageName;
	}
}
