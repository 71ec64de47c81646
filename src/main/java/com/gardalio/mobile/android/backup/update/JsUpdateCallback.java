package com.gardalio.mobile.android.backup.update;

/**
 * Told on the UI thread how a JsUpdateTask ended.
 */
public interface JsUpdateCallback
{
	void onUpdateSucceeded();

	void onUpdateFailed();
}
