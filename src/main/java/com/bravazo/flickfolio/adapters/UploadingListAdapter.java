/*
 * Binds a list of UploadData entries to rows showing a thumbnail, caption, tags, size in KB and
 * upload state for the owning uploading screen. getView builds or reuses a row, tags it with its
 * entry, loads and caches a rounded thumbnail, and registers a status listener. On any status
 * change that listener posts notifyDataSetChanged to the UI thread, which rebinds the visible
 * rows. handleStatus then maps the entry's numeric status onto the row's controls, but only on a
 * row whose tag still equals that entry. Thumbnails and last-bound rows are held through soft
 * references, so the collector may drop them and they are rebuilt on the next bind.
 */
package com.bravazo.flickfolio.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.UploadListener;
import com.bravazo.flickfolio.UploadingActivity;
import com.bravazo.flickfolio.data.UploadData;
import com.bravazo.flickfolio.operations.Bravazo;

import java.lang.ref.SoftReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadingListAdapter extends BaseAdapter {
	/**
	 * Divisor for the size label; with at most two fraction digits, 1536 bytes shows as 1.5 KB.
	 */
	private static final long KB = 1024;

	private UploadingActivity m_parent = null;
	/**
	 * Created for the default locale, so the decimal separator follows the device settings; the
	 * constructor caps it at two fraction digits.
	 */
	private NumberFormat m_formatter = DecimalFormat.getInstance();

	private List<UploadData> m_uploadData = null;
	/**
	 * Last row bound to each position, kept so getView can clear that row's tag before binding the
	 * position again.
	 */
	private Map<Integer, SoftReference<View>> m_viewMap = new HashMap<Integer, SoftReference<View>>();

	/**
	 * Rounded thumbnails keyed by the entry's parsed URL; soft references let memory pressure
	 * evict them, after which getView decodes again.
	 */
	private HashMap<Uri, SoftReference<Bitmap>> m_bitmaps = new HashMap<Uri, SoftReference<Bitmap>>();

	public UploadingListAdapter(UploadingActivity parent, List<UploadData> uploadData) {
		super();
		m_parent = parent;
		m_uploadData = uploadData;
		m_formatter.setMaximumFractionDigits(2);
	}

	@Override
	public int getCount() {
		return m_uploadData.size();
	}

	@Override
	public Object getItem(int position) {
		return m_uploadData.get(position);
	}

	@Override
	public long getItemId(int position) {
		UploadData uploadData = m_uploadData.get(position);
		// The row id is the entry's hash code, so it is only as stable as UploadData.hashCode.
		return uploadData.hashCode();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final UploadData data = m_uploadData.get(position);
		View view = null;
		{
			// The previous row for this position loses its tag, so handleStatus, which compares
			// the tag with the entry, stops updating it.
			SoftReference<View> vRef = m_viewMap.get(position);
			if (vRef != null && vRef.get() != null) {
				view = vRef.get();
				view.setTag(null);
			}
		}

		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) m_parent.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.uploadingitem, null);
		}
		// The tag is what handleStatus checks; the map entry lets the next bind of this position
		// find this row.
		convertView.setId(position);
		convertView.setTag(data);
		m_viewMap.put(position, new SoftReference<View>(convertView));
		view = convertView;

		Bitmap bm = null;
		Uri uri = Uri.parse(data.m_url);
		// A cached bitmap already has rounded corners, so it is set directly below without
		// reprocessing.
		SoftReference<Bitmap> ref = m_bitmaps.get(uri);
		if (ref != null) {
			bm = ref.get();
		}

		ImageView iv = (ImageView) view.findViewById(R.id.image);
		try {
			if (bm == null) {
				try {
					String type = m_parent.getActivity().getContentResolver().getType(uri);
					// Treated as video when the resolver reports a video MIME type, or when the
					// URI ends in .mp4.
					if ((type != null && type.contains("video")) || uri.toString().endsWith(".mp4")) {
						Uri queryURI = uri;
						// resolve a file path to its MediaStore video entry so a thumbnail can be loaded
						if (uri.toString().startsWith("file://")) {
							Cursor c = null;
							try {
								ContentResolver cr = m_parent.getActivity().getContentResolver();
								String query4[] = {BaseColumns._ID};
								// Looks up the MediaStore row whose DATA column equals the file
								// path; the first match's id becomes a content URI, and any
								// failure keeps the original URI.
								c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, query4, MediaStore.Video.Media.DATA + "=?", new String[] {uri.getPath()}, null);
								if (c != null && c.moveToFirst()) {
									long id = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
									queryURI = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
								}
							} catch (Throwable t) {
								queryURI = uri;
							} finally {
								if (c != null) {
									c.close();
								}
							}
						}
						// Only MediaStore video URIs yield a thumbnail, with the last path segment
						// parsed as the media id; other videos fall through to the platform play
						// icon.
						if (queryURI.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
							bm = UploadPreparingListAdapter.loadVideoBitmap(m_parent.getActivity().getContentResolver(), Long.valueOf(queryURI.getLastPathSegment()));
						}
						if (bm != null) {
							Bitmap mutableBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(mutableBitmap);
							Bitmap playIcon = BitmapFactory.decodeResource(m_parent.getResources(), R.drawable.ic_video);
							// The 36-pixel play icon is placed at half the thumbnail width on both
							// axes, so it is centred on square thumbnails; a 200-pixel-wide one
							// gets the square 82 to 118.
							int size = bm.getWidth() / 2;
							int left = size - 18;
							int top = size - 18;
							int right = size + 18;
							int bottom = size + 18;
							canvas.drawBitmap(bm, 0, 0, null);
							canvas.drawBitmap(playIcon, null, new Rect(left, top, right, bottom), new Paint());
							bm = mutableBitmap;
						} else {
							bm = BitmapFactory.decodeResource(m_parent.getResources(), android.R.drawable.ic_media_play);
						}
					} else {
						WindowManager wm = (WindowManager) m_parent.getActivity().getSystemService(Context.WINDOW_SERVICE);
						DisplayMetrics dm = new DisplayMetrics();
						wm.getDefaultDisplay().getMetrics(dm);

						// Images are decoded to fit a 100 dp square, converted to pixels for the
						// device density.
						int scaleToBounds = SDKHelper.scaleToDPI(m_parent.getActivity(), 100);
						if (uri.toString().startsWith("content:/") && uri.toString().contains("images/media")) {
							// MediaStore image URIs load by id; anything else goes through an
							// opened file descriptor plus the resolved file path, and the
							// descriptor is closed even if decoding throws.
							bm = UploadPreparingListAdapter.loadResizedBitmap(m_parent.getActivity().getContentResolver(), Long.valueOf(uri.getLastPathSegment()), scaleToBounds, scaleToBounds, false);
						} else {
							String filePath = SDKHelper.getRealPathFromURI(m_parent.getActivity(), uri);
							ParcelFileDescriptor fileDescriptor = m_parent.getActivity().getContentResolver().openFileDescriptor(uri, "r");
							try {
								bm = UploadPreparingListAdapter.loadResizedBitmap(fileDescriptor.getFileDescriptor(), scaleToBounds, scaleToBounds, false, filePath);
							} finally {
								fileDescriptor.close();
							}
						}
					}
				} catch (Throwable t) {
					// Any failure while loading leaves bm null, so the row shows no image instead
					// of failing the bind.
					t.printStackTrace();
				}
				if (bm != null) {
					// Corners are rounded before caching, so the cache holds only finished
					// thumbnails.
					Bitmap bm1 = Bravazo.getRoundedCornerBitmap(m_parent.getActivity(), bm, false);
					m_bitmaps.put(uri, new SoftReference<Bitmap>(bm1));
					iv.setImageBitmap(bm1);
				} else {
					iv.setImageBitmap(null);
				}
			} else {
				iv.setImageBitmap(bm);
			}
		} catch (OutOfMemoryError ome) {
			ome.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		ImageButton image = (ImageButton) view.findViewById(R.id.cancelitem);
		image.setImageResource(R.drawable.ic_delete);

		// A new listener is set on every bind and captures this row's entry, so a recycled row
		// cancels the entry it currently shows.
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_parent.cancel(data);
			}
		});

		TextView caption = (TextView) view.findViewById(R.id.caption);
		caption.setTextSize(12.0f);
		TextView keywords = (TextView) view.findViewById(R.id.keywords);
		keywords.setTextSize(12.0f);
		TextView size = (TextView) view.findViewById(R.id.size);
		size.setTextSize(11.0f);

		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
		// Reset before handleStatus so a recycled row never keeps the previous entry's progress;
		// handleStatus sets a real value only while uploading.
		progressBar.setProgress(0);
		handleStatus(view, data, false);

		// The listener may fire off the UI thread, so the refresh is posted to it; if the activity
		// is gone the change is dropped.
		m_parent.setStatusListener(data, new UploadListener() {
			@Override
			public void changed(final UploadData data) {
				Activity activity = m_parent.getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
			}
		});

		if (data != null) {
			if (data.m_caption != null) {
				caption.setText(data.m_caption);
			} else {
				caption.setText(R.string.notitle);
			}
			if (data.m_keywords != null) {
				keywords.setText(data.m_keywords);
			} else {
				keywords.setText(R.string.notags);
			}
			if (data.m_size > 0) {
				// Sizes of zero or less leave the label empty.
				size.setText(m_formatter.format((float) data.m_size / (float) KB) + " KB");
			} else {
				size.setText("");
			}
		}

		return view;
	}

	/**
	 * Sets the row's status controls from data.m_status and writes back to the entry: complete and
	 * failed entries get progress 100, and m_activity points at the parent only while uploading.
	 */
	public void handleStatus(View view, UploadData data, boolean init) {
		// Does nothing when the row has been rebound to another entry, so late listener calls
		// cannot draw on the wrong row.
		if (data.equals(view.getTag())) {
			ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
			ImageButton image = (ImageButton) view.findViewById(R.id.cancelitem);
			TextView gallery = (TextView) view.findViewById(R.id.gallery);
			ImageView check = (ImageView) view.findViewById(R.id.check);
			gallery.setTextSize(12.5f);

			// Status 2 hides the cancel button and progress bar, shows the upload-complete text
			// and the check mark.
			if (data.m_status == 2L) {
				image.setVisibility(View.GONE);
				gallery.setText(R.string.uploadcomplete);
				progressBar.setVisibility(View.GONE);
				data.m_progress = 100;
				data.m_activity = null;
				check.setImageResource(R.drawable.ic_check);
				check.setVisibility(View.VISIBLE);
			} else if (data.m_status == -2L) {
				image.setVisibility(View.GONE);
				if (data.m_error != null) {
					gallery.setText(data.m_error);
				} else {
					if (!SDKHelper.isConnected(m_parent.getContext())) {
						gallery.setText(R.string.notconnectedtohost);
					} else {
						gallery.setText(R.string.uploadfailed);
					}
				}
				progressBar.setVisibility(View.GONE);
				data.m_progress = 100;
				data.m_activity = null;
				check.setVisibility(View.GONE);
			} else if (data.m_status == -1L) {
				image.setVisibility(View.VISIBLE);
				gallery.setText(R.string.uploadwaiting);
				progressBar.setVisibility(View.GONE);
				check.setVisibility(View.GONE);
			} else if (data.m_status == 1L) {
				image.setVisibility(View.GONE);
				gallery.setText(R.string.uploading);
				data.m_activity = m_parent;
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(data.m_progress);
				check.setVisibility(View.GONE);
			} else if (data.m_status == -3L) {
				image.setVisibility(View.GONE);
				gallery.setText(R.string.stoppingupload);
				progressBar.setVisibility(View.GONE);
				data.m_activity = null;
				check.setVisibility(View.GONE);
			} else {
				image.setVisibility(View.VISIBLE);
				gallery.setText("");
				progressBar.setVisibility(View.GONE);
				check.setVisibility(View.GONE);
			}
		}
	}
}
