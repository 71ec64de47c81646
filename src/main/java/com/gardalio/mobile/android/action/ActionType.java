package com.gardalio.mobile.android.action;

/**
 * The actions ActionHandler.dispatch knows.
 */
public enum ActionType
{
	GET_SEARCH_URL,
	IS_URL_IN_SUB_SEARCH_DOMAIN,
	AUTHENTICATE
}
