package com.gardalio.mobile.android.backup;

import android.util.Log;

/**
 * The app's log. Each method takes the parts of one message: they are joined with spaces, and a
 * Throwable given as the last part is logged with its stack trace.
 */
public class Logger
{
	private static final String TAG = "gardalio";

	public static void verbose(Object... parts)
	{
		write(Log.VERBOSE, parts);
	}

	public static void debug(Object... parts)
	{
		write(Log.DEBUG, parts);
	}

	/**
	 * Logs a measured value, such as a time in milliseconds, after its label.
	 */
	public static void debugWithValue(String label, long value)
	{
		write(Log.DEBUG, label, value);
	}

	/**
	 * A general message, logged at debug level.
	 */
	public static void log(Object... parts)
	{
		write(Log.DEBUG, parts);
	}

	public static void info(Object... parts)
	{
		write(Log.INFO, parts);
	}

	public static void warn(Object... parts)
	{
		write(Log.WARN, parts);
	}

	public static void error(Object... parts)
	{
		write(Log.ERROR, parts);
	}

	private static void write(int priority, Object... parts)
	{
		int count = parts.length;
		Throwable throwable = null;
		if (count > 0 && parts[count - 1] instanceof Throwable)
		{
			throwable = (Throwable) parts[count - 1];
			count--;
		}
		StringBuilder message = new StringBuilder();
		for (int i = 0; i < count; i++)
		{
			if (i > 0)
			{
				message.append(' ');
			}
			message.append(parts[i]);
		}
		if (throwable != null)
		{
			message.append('\n').append(Log.getStackTraceString(throwable));
		}
		Log.println(priority, TAG, message.toString());
	}
}
