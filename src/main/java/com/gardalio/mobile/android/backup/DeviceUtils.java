package com.gardalio.mobile.android.backup;

import android.content.Context;
import android.content.res.Configuration;
import android.view.inputmethod.InputMethodManager;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.backup.store.Store;
import com.gardalio.mobile.android.backup.store.StoreHelper;
import com.gardalio.mobile.android.webservice.Environment;
import com.gardalio.mobile.android.webservice.ServerConfig;

/**
 * What the app needs to know about the device it runs on, and the URLs that depend on it.
 */
public class DeviceUtils
{
	/**
	 * Answered by the resources: is_tablet is true from the sw600dp configuration up.
	 */
	public static boolean isTablet(Context context)
	{
		return context.getResources().getBoolean(R.bool.is_tablet);
	}

	public static boolean isSmallScreen(Context context)
	{
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size == Configuration.SCREENLAYOUT_SIZE_SMALL;
	}

	/**
	 * True when text can be typed without opening the soft keyboard: an exposed hardware keyboard,
	 * or a soft keyboard already taking input.
	 */
	public static boolean isKeyboardShown(InputMethodManager imm, Context context)
	{
		if (context.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
		{
			return true;
		}
		return imm.isAcceptingText();
	}

	/**
	 * 4 for a phone, 3 for a tablet; a device served by the Amazon store adds 2.
	 */
	public static int getDeviceTypeId(Context context)
	{
		int deviceType = isTablet(context) ? 3 : 4;
		if (StoreHelper.getStore() == Store.AMAZON)
		{
			deviceType += 2;
		}
		return deviceType;
	}

	/**
	 * The browser the web service serves pages for: 1, a mobile browser on phones, or 2, a tablet
	 * browser, as the in-app web view announces itself (WSCustomWebView).
	 */
	public static int getBrowserTypeId(Context context)
	{
		return isTablet(context) ? 2 : 1;
	}

	/**
	 * The safe-search root of the current environment.
	 */
	public static String getSearchUrl(boolean https)
	{
		int id = ServerConfig.getInstance().getEnvironment() == Environment.PRODUCTION
				? R.string.url_safesearch_root_prod : R.string.url_safesearch_root_staging;
		return withScheme(WSApplication.getInstance().getString(id), https);
	}

	/**
	 * The root of the partner's web service and site in the current environment.
	 */
	public static String getPartnerUrl(boolean https)
	{
		int id;
		switch (ServerConfig.getInstance().getEnvironment())
		{
			case DEVELOPMENT:
				id = R.string.partner_url_wservice_dev_root;
				break;
			case STAGING:
				id = R.string.partner_url_wservice_stage_root;
				break;
			default:
				id = R.string.partner_url_wservice_prod_root;
				break;
		}
		return withScheme(WSApplication.getInstance().getString(id), https);
	}

	private static String withScheme(String url, boolean https)
	{
		return https ? url.replace("http:", "https:") : url;
	}
}
