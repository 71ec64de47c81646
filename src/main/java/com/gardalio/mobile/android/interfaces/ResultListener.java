package com.gardalio.mobile.android.interfaces;

import com.gardalio.mobile.android.types.ResultCode;

/**
 * Receives the outcome of a backup or sync run: the counts of added, skipped, updated and failed
 * items and the run's data (on FAILURE the counts are -1 and data is the message).
 */
public interface ResultListener
{
	void onResult(ResultCode code, int added, int skipped, int updated, int failed, String data);
}
