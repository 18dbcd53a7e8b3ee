/*
 * A plain field bag with no behaviour. Whoever builds a cell fills the fields it has, and later
 * binds and image loads read them from the ImageView's tag instead of searching the layout again.
 */
package com.bravazo.flickfolio;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of one thumbnail or gallery cell, kept as the tag of the cell's ImageView so a
 * recycled cell and the image loaders find them without a lookup. Views a cell doesn't have stay
 * null.
 */
public class ViewHolder {
	/** Error or status text over the image. */
	public TextView m_textView;
	/** Spinner while a gallery image loads. */
	public ProgressBar mProgress;
	/** Shade under the folder name. */
	public View mScrim;
	/** Folder name along the bottom of a folder cell. */
	public TextView m_folderView;
	public ImageView m_localFavoriteIndicator;
	public ImageView m_favoriteIndicator;
	/** Selection mark in multi-select. */
	public ImageView m_checkBox;
	/** Play badge or controls of a video. */
	public View m_video;
	public View m_webView;
	/** Backdrop drawn beneath a gallery photo. */
	public ImageView mImageBackground;
	/** The blur request whose result the backdrop is waiting for, if any. */
	public Object mBlurRequestToken;
}
