/*
 * Fits SharedImageAdapter to the thumbnail grid by answering its hooks: the cell layout size, the
 * image scaling, the favorite check and the view laid over videos. All of them read the
 * ThumbnailActivity given as parent and the width fixed at construction.
 */
package com.bravazo.flickfolio.adapters;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.ThumbnailActivity;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;

import java.util.List;

/**
 * The album grid in thumbnail mode: square cells of the given width, cropped to fill, with a play
 * badge on videos and the grid's favorite marks.
 */
public class ThumbnailListAdapter extends SharedImageAdapter
{
	/**
	 * Cell side in pixels, used for both width and height, so every cell is square.
	 */
	private final int m_width;

	public ThumbnailListAdapter(ThumbnailActivity parent, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, int width)
	{
		super(parent, bravazo, album, images, "thumbnail");
		m_width = width;
	}

	@Override
	public void buildImageView(View view)
	{
		((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParams()
	{
		return new AbsListView.LayoutParams(m_width, m_width);
	}

	@Override
	public boolean isFavorite(String id)
	{
		// m_parent is the ThumbnailActivity passed to the constructor, so the cast holds; that
		// activity keeps the favorite marks.
		return ((ThumbnailActivity) m_parent).isFavorite(id);
	}

	@Override
	public View addVideoControl(SnapImage si)
	{
		ImageView play = new ImageView(m_parent);
		// 32 is passed through SDKHelper.scaleToDPI for the screen, and the badge is centered over
		// the thumbnail.
		int size = SDKHelper.scaleToDPI(m_parent, 32);
		play.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
		play.setImageResource(R.drawable.ic_play_circle);
		return play;
	}
}
