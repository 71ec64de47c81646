package com.gardalio.mobile.android.backup;

/**
 * The outcome of an IpLookupTask. The address itself is kept by IpChecker.
 */
public class IpLookupResult
{
	private final boolean failed;

	public IpLookupResult(boolean failed)
	{
		this.failed = failed;
	}

	/**
	 * True when the host could not be resolved.
	 */
	public boolean isFailed()
	{
		return failed;
	}
}
