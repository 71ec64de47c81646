package com.gardalio.mobile.android.backup;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * Background work of the app. Every task is started with
 * executeOnExecutor(BackgroundTask.executor, params...), so all of them share one pool.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	public static final Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
}
