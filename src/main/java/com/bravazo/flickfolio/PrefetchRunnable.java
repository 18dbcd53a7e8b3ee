/*
 * Runs one prefetch of a thumbnail or full image for the photo at m_position. Prefetcher keeps a
 * generation per image type. A runnable whose generation is no longer current reports itself
 * cancelled, and getImage receives the runnable as its cancel task. cancel never acts alone; the
 * generation check stands in for it.
 */
package com.bravazo.flickfolio;

import android.app.Activity;

import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

/**
 * Fetches one thumbnail or full-size image ahead of display into the photo cache, queued on the
 * Prefetcher's pools. It counts as cancelled once the Prefetcher restarts its pool (a newer
 * generation), and its bitmap reaches the memory cache only while its generation is current.
 */
public class PrefetchRunnable implements Runnable, ICancelTask {
	private final Activity m_activity;
	private final Bravazo m_bravazo;
	private final SnapAlbum m_album;
	private final SnapImage m_image;
	private final String m_type;
	private final int m_position;
	/**
	 * The Prefetcher generation for m_type when this was queued; isCancelled compares it with the
	 * current one.
	 */
	private final long m_generation;

	public PrefetchRunnable(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String type, int position, long generation) {
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;
		m_type = type;
		m_position = position;
		m_generation = generation;
	}

	/** Lower runs first: the images nearest the one shown. */
	public long getPriority() {
		return m_position;
	}

	@Override
	public void run() {
		// The check is repeated here because the pool may be stale by the time this runs.
		if (isCancelled())
			return;
		try {
			String url = m_image.getURLForType(m_activity, m_album.getURL((String) m_image.get("farm")), m_type);
			// Decoded into memory only while the memory cache has not had to evict; otherwise the
			// file is just stored on disk.
			boolean intoMemory = Bravazo.m_bitmaps.hasRoomForPrefetch();
			// The runnable is passed as the cancel task, so getImage can stop or skip its caching
			// through isCancelled and runIfNotCancelled. The flag is true only when the type is
			// "thumbnail".
			m_bravazo.getImage(m_activity, m_activity, this, null, (String) m_album.get("id"), (String) m_image.get("id"), m_image, url, "thumbnail".equals(m_type), intoMemory);
		}
		catch (Throwable t) {
			// A failed prefetch is only logged; the image is fetched again when it is displayed.
			Bravazo.log("Prefetch failed", t);
		}
	}

	/** Runs the fetch on the calling thread; the Prefetcher queues it on its pools instead. */
	@Override
	public void execute() {
		run();
	}

	/** Prefetches are cancelled all together through Prefetcher.cancelAll or a restart. */
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Always false: a single prefetch cannot be cancelled, only its whole generation.
		return false;
	}

	@Override
	public boolean isCancelled() {
		return !Prefetcher.isGenerationCurrent(m_type, m_generation);
	}

	@Override
	public boolean runIfNotCancelled(Runnable action) {
		// The action runs only while this generation is current, and the return value says whether
		// it ran.
		return Prefetcher.runIfGenerationCurrent(m_type, m_generation, action);
	}
}
