package com.gardalio.mobile.android.bizdata;

/**
 * Whether an account's sign-on data is complete (SYNC) or still has to be recorded (INCOMPLETE).
 */
public enum LoginDataStatus
{
	SYNC,
	INCOMPLETE
}
