package com.gardalio.mobile.android.views;

/**
 * Told when a tab of a BrowserTabListView is picked; positions count from 0 in the order the tabs
 * were added.
 */
public interface TabSelectListener
{
	void onTabSelected(int position);

	void onTabReselected(int position);
}
