package com.gardalio.mobile.android.backup.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gardalio.mobile.android.WSApplication;

/**
 * Opens app listings in the store app. On a device without a store app nothing is opened and the
 * methods answer false, so the caller carries on as if the link were an ordinary one.
 */
public class StoreHelper
{
	private static final String AMAZON_INSTALLER = "com.amazon.venezia";

	/**
	 * The store this app was installed from: Amazon when its installer says so, otherwise Google.
	 */
	public static Store getStore()
	{
		WSApplication app = WSApplication.getInstance();
		try
		{
			if (AMAZON_INSTALLER.equals(app.getPackageManager().getInstallerPackageName(app.getPackageName())))
			{
				return Store.AMAZON;
			}
		}
		catch (IllegalArgumentException e)
		{
			// not installed through a package installer
		}
		return Store.GOOGLE;
	}

	/**
	 * Opens the listing of the package in the app's store; false when no store app can open it.
	 */
	public static boolean openStoreListing(Activity activity, String packageName)
	{
		return open(activity, Uri.parse(getStore().getListingUrl(packageName)));
	}

	/**
	 * Opens a store link (market: or amzn: links, Google Play and Amazon app pages) in a store app.
	 * False for any other link, and for a store link no store app on the device can open.
	 */
	public static boolean handleLink(Context context, String url)
	{
		Uri uri = Uri.parse(url);
		if (!uri.isHierarchical())
		{
			return false;
		}
		String scheme = uri.getScheme();
		Store store;
		String packageName;
		if ("market".equals(scheme) || isWebPage(uri, "play.google.com", "/store/apps"))
		{
			store = Store.GOOGLE;
			packageName = uri.getQueryParameter("id");
		}
		else if ("amzn".equals(scheme) || isWebPage(uri, "amazon.com", "/gp/mas/dl/android"))
		{
			store = Store.AMAZON;
			packageName = uri.getQueryParameter("p");
		}
		else
		{
			return false;
		}
		if (packageName == null || packageName.length() == 0)
		{
			return false;
		}
		return open(context, Uri.parse(store.getListingUrl(packageName)));
	}

	private static boolean isWebPage(Uri uri, String domain, String pathPrefix)
	{
		String host = uri.getHost();
		String path = uri.getPath();
		return ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && host != null && path != null
				&& (host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith("." + domain))
				&& path.startsWith(pathPrefix);
	}

	private static boolean open(Context context, Uri uri)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		if (intent.resolveActivity(context.getPackageManager()) == null)
		{
			return false;
		}
		context.startActivity(intent);
		return true;
	}
}
