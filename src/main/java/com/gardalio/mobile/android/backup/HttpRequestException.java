package com.gardalio.mobile.android.backup;

/**
 * A request that could not be sent or got no response.
 */
public class HttpRequestException extends Exception
{
	private static final long serialVersionUID = 1L;

	public HttpRequestException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
