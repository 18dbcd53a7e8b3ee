package com.bravazo.flickfolio.tasks;

import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

/**
 * Base of the tasks that load several album covers at once; they share the thumbnail pool, whose
 * thread limit getMaxThreads (inherited) sets up.
 */
public abstract class GetAlbumImagesAsyncTask<Params, Progress, Result> extends ThumbBaseAsyncTask<Params, Progress, Result>
{
}
