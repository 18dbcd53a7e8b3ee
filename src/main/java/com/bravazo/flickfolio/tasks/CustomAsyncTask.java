/*
 * Gives every subclass one static pool with a limit of Integer.MAX_VALUE, so these tasks are never
 * queued behind each other.
 */
package com.bravazo.flickfolio.tasks;

import com.bravazo.sharedlibrary.tasks.BaseAsyncTask;

/**
 * Base of the app's screen tasks (delete, edit, move, upload, ...): each starts at once on a
 * thread of its own, so a slow call to the photo service never holds up another one. The result
 * reaches onPostExecute on the main thread unless the task was cancelled.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends BaseAsyncTask<Params, Progress, Result>
{
	/**
	 * Static, so all subclasses share this one unlimited pool.
	 */
	private static final Pool sPool = new Pool(Integer.MAX_VALUE);

	@Override
	protected Pool getPool()
	{
		return sPool;
	}
}
