/*
 * Builds the slideshow's page list once, in the constructor. Every non-folder item of each album
 * is gathered together with a parallel list of its album. The play order is then chosen, and both
 * lists are rearranged by it. The rearranged items go to the inherited list adapter through
 * setImages, and mPageAlbums lets getAlbumForPosition answer for each page.
 */
package com.bravazo.flickfolio.adapters;

import android.preference.PreferenceManager;

import com.bravazo.flickfolio.GalleryActivity;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The pages of a slideshow over several albums: the photos of every album (read from the cache the
 * slideshow's start filled), played in the order mRandomPositions gives. mRandomPositions holds, for
 * each page, the photo's index in the albums' photos taken one album after another: shuffled when
 * the slideshow plays in random order, else 0, 1, 2... A saved order is reused while it still
 * covers the same number of photos.
 */
public class SlideshowGalleryPagerAdapter extends GalleryPagerAdapter
{
	/**
	 * Public so the caller can keep it and pass it back later as positions, which restores the
	 * same order.
	 */
	public List<Integer>	mRandomPositions;
	private List<SnapAlbum>	mPageAlbums;

	public SlideshowGalleryPagerAdapter(GalleryActivity parent, SnapAlbum[] albums, List<Integer> positions)
	{
		super(parent, new ArrayList<SnapImage>());
		List<SnapImage> images = new ArrayList<SnapImage>();
		List<SnapAlbum> imageAlbums = new ArrayList<SnapAlbum>();
		for (SnapAlbum album : albums)
		{
			try
			{
				// A null list skips the album. An album that throws is logged and skipped, so one
				// unreadable album does not stop the slideshow.
				List<SnapImage> albumImages = parent.getBravazo().getImages(parent, album, 0, false, null);
				if (albumImages == null)
					continue;
				for (SnapImage image : albumImages)
				{
					if (!"folder".equals(image.get("type")))
					{
						images.add(image);
						// imageAlbums grows in step with images, so index i of both lists names
						// one photo and its album.
						imageAlbums.add(album);
					}
				}
			}
			catch (Throwable t)
			{
				Bravazo.log("Slideshow album " + album.get("id") + " not read", t);
			}
		}
		// A saved order is checked only by its size. For example, 12 saved positions with 12
		// photos found are reused, while 13 photos found build a new order.
		if (positions != null && positions.size() == images.size())
			mRandomPositions = positions;
		else
		{
			mRandomPositions = new ArrayList<Integer>(images.size());
			for (int i = 0; i < images.size(); i++)
				mRandomPositions.add(i);
			// Shuffled only when the slideshowRandom preference is on. It defaults to off, which
			// gives 0, 1, 2, ... in album order.
			if (PreferenceManager.getDefaultSharedPreferences(parent).getBoolean("slideshowRandom", false))
				Collections.shuffle(mRandomPositions);
		}
		List<SnapImage> pages = new ArrayList<SnapImage>(images.size());
		mPageAlbums = new ArrayList<SnapAlbum>(images.size());
		// Page p shows images.get(mRandomPositions.get(p)). With the order [2, 0, 1], page 0 is
		// the third photo gathered.
		for (Integer position : mRandomPositions)
		{
			pages.add(images.get(position));
			mPageAlbums.add(imageAlbums.get(position));
		}
		getListAdapter().setImages(pages);
	}

	/** The album of the photo on the given page, or null outside the pages. */
	public SnapAlbum getAlbumForPosition(int position)
	{
		return position >= 0 && position < mPageAlbums.size() ? mPageAlbums.get(position) : null;
	}
}
