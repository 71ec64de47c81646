package com.gardalio.mobile.android.interfaces;

/**
 * What a tab of a BrowserTabListView shows.
 */
public enum TabType
{
	CREDIT_CARD_DETAILS
}
