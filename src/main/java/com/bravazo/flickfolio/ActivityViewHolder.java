/*
 * A RecyclerView holder plus a nested Adapter that binds SnapAlbumType entries, read by key like a
 * map, into the activity_row layout. Each bind sets the title and the two counts. It routes the
 * comment button, the favorite button and each event row back to RecentActivityActivity. It then
 * starts a ThumbGetImageAsyncTask to fill the image. Because holders are reused, every bind sets
 * the text, visibility and listener of all nine rows, not only the ones in use.
 */
package com.bravazo.flickfolio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravazo.flickfolio.data.SnapAlbumType;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.ThumbGetImageAsyncTask;

import java.util.List;

/**
 * One card of the recent activity screen: a photo of the account with its title, its comment and
 * favorite counts, and up to nine of its latest events ("username: comment" or "username faved"),
 * each opening the popup of that user's actions.
 */
public class ActivityViewHolder extends RecyclerView.ViewHolder {
	/**
	 * There are nine fixed row views, so events past the ninth are never shown.
	 */
	private static final int[] ROWS = { R.id.activity_row0, R.id.activity_row1, R.id.activity_row2, R.id.activity_row3,
			R.id.activity_row4, R.id.activity_row5, R.id.activity_row6, R.id.activity_row7, R.id.activity_row8 };

	public ActivityViewHolder(View view) {
		super(view);
	}

	public static class Adapter extends RecyclerView.Adapter<ActivityViewHolder> {
		private final RecentActivityActivity mActivity;
		private final Bravazo mBravazo;
		private final SnapAlbumType[] mEntries;

		public Adapter(RecentActivityActivity activity, Bravazo bravazo, SnapAlbumType[] entries) {
			mActivity = activity;
			mBravazo = bravazo;
			mEntries = entries;
		}

		@Override
		public int getItemCount() {
			return mEntries.length;
		}

		@Override
		public ActivityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ActivityViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.activity_row, parent, false));
		}

		@Override
		public void onBindViewHolder(ActivityViewHolder holder, int position) {
			// The entry is final so the click listeners below can capture the entry bound to this
			// holder.
			final SnapAlbumType entry = mEntries[position];
			View view = holder.itemView;
			((TextView) view.findViewById(R.id.title)).setText((String) entry.get("title"));
			((TextView) view.findViewById(R.id.commentcount)).setText(String.valueOf(entry.get("comments")));
			((TextView) view.findViewById(R.id.favoritecount)).setText(String.valueOf(entry.get("faves")));
			view.findViewById(R.id.commentsbutton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.showComments(entry);
				}
			});
			view.findViewById(R.id.favoritebutton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.showFavorites(entry);
				}
			});
			// The cast is unchecked. A missing "activity" value gives null, which hides all nine
			// rows.
			List<SnapAlbumType> events = (List<SnapAlbumType>) entry.get("activity");
			for (int i = 0; i < ROWS.length; i++) {
				TextView row = (TextView) view.findViewById(ROWS[i]);
				// Unused rows are hidden. A reused holder may have hidden a row earlier, so a row
				// in use is made visible again on the next line.
				if (events == null || i >= events.size()) {
					row.setVisibility(View.GONE);
					continue;
				}
				SnapAlbumType event = events.get(i);
				row.setVisibility(View.VISIBLE);
				// Only the type "comment" gives "username: text"; any other type reads as a
				// favorite. For example, {type: comment, username: u1, text: Nice} shows "u1:
				// Nice".
				row.setText("comment".equals(event.get("type")) ? event.get("username") + ": " + event.get("text") : event.get("username") + " favorited this photo");
				// The loop index is copied into a final variable so each listener passes its own
				// event position to showUserPopup.
				final int index = i;
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mActivity.showUserPopup(v, entry, index);
					}
				});
			}
			// The photo's thumbnail, from its square size on the service's static host.
			SnapImage image = new SnapImage();
			image.put("id", entry.get("id"));
			image.put("secret", entry.get("secret"));
			image.put("farm", entry.get("farm"));
			// For example, server 65535, id 123 and secret ab give "65535/123_ab_s.jpg".
			image.put(SnapImage.PROP_TINYURL, entry.get("server") + "/" + entry.get("id") + "_" + entry.get("secret") + "_s.jpg");
			ImageView iv = (ImageView) view.findViewById(R.id.image);
			// A new image task starts on every bind, including binds of reused holders.
			new ThumbGetImageAsyncTask(mActivity, mBravazo, iv, SnapAlbumOperations.getRecentActivity(mActivity), image, SnapImage.TYPE_THUMBNAIL, false).execute();
		}
	}
}
