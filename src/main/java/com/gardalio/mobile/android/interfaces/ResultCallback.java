package com.gardalio.mobile.android.interfaces;

/**
 * Receives the result of a request; the result is null when the request failed.
 */
public interface ResultCallback<T>
{
	void onResult(T result);
}
