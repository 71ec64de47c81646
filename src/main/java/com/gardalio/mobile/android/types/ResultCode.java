package com.gardalio.mobile.android.types;

/**
 * Outcome reported to a ResultListener.
 */
public enum ResultCode
{
	SUCCESS,
	FAILURE
}
