/*
 * Maps an ActionType to work through one shared instance: fetching the search URL, testing whether
 * a URL string starts with the environment's safe-search root, or routing authentication. The
 * context argument must be a String for the URL test and an Activity for authentication.
 */
package com.gardalio.mobile.android.action;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.activity.AbstractHomeActivity;
import com.gardalio.mobile.android.backup.DeviceUtils;
import com.gardalio.mobile.android.webservice.Environment;
import com.gardalio.mobile.android.webservice.ServerConfig;
import com.gardalio.mobile.android.database.ConnectionRecord;
import com.gardalio.mobile.android.security.PinSecurityManager;

import java.util.Date;

public class ActionHandler
{
	private static final ActionHandler instance = new ActionHandler();

	public static ActionHandler getInstance()
	{
		return instance;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Object dispatch(ActionType actionType, Object context)
	{
		switch (actionType)
		{
			case GET_SEARCH_URL:
				return DeviceUtils.getSearchUrl(false);
			case IS_URL_IN_SUB_SEARCH_DOMAIN:
				// Production reads the prod root resource; every other environment reads the
				// staging one.
				int urlSearchRoot = 0;
				if (ServerConfig.getInstance().getEnvironment() == Environment.PRODUCTION)
				{
					urlSearchRoot = R.string.url_safesearch_root_prod;
				}
				else
				{
					urlSearchRoot = R.string.url_safesearch_root_staging;
				}
				String safeSearchRoot = WSApplication.getInstance().getString(urlSearchRoot);
				return ((String) context).startsWith(safeSearchRoot);
			case AUTHENTICATE:
				Intent intent = null;
				WSApplication appMgr = WSApplication.getInstance();
				if (appMgr.isActivationInvalid())
				{
					// Before the PIN check, invalid activation is replaced by a record stamped
					// now, with the token guid and category FastConnect.
					ConnectionRecord connection = new ConnectionRecord(new Date(), WSApplication.getInstance().getTokenGuid(), "FastConnect");
					appMgr.setActivationInfo(connection);
				}
				if (appMgr.isPinCreated())
				{
					intent = AbstractHomeActivity.createHomeIntent();
				}
				else
				{
					// NEW_TASK with CLEAR_TASK makes the PIN screen the root of a fresh task; the
					// home intent below gets the same flags.
					PinSecurityManager.getInstance().openCreatePin((Activity) context, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent = null;
				}

				if (intent != null)
				{
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					((Context) context).startActivity(intent);
				}
				break;
		}
		// AUTHENTICATE also reaches here and returns null.
		return null;
	}

	public boolean shouldHandle(AbstractHomeActivity context)
	{
		return false;
	}
}
