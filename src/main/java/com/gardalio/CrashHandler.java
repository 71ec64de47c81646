package com.gardalio;

import com.gardalio.mobile.android.backup.Logger;

/**
 * Logs an uncaught exception, then hands it on to the handler that was the default before this
 * one was installed, so the platform still reports the crash and ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
	private final Thread.UncaughtExceptionHandler previousHandler;

	public CrashHandler()
	{
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		Logger.error("Uncaught exception in thread " + thread.getName(), ex);
		if (previousHandler != null)
		{
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
