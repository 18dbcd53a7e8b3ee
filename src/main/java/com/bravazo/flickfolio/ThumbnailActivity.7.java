package com.bravazo.flickfolio;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.GetImagesAsyncTask;
import com.bravazo.flickfolio.tasks.SaveAlbumAsyncTask;
import com.bravazo.sharedlibrary.LegacyRatingFavoriteStore;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class ThumbnailActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
	private SnapAlbum m_snapAlbum = null;
	private MaterialDialog m_progressDialog = null;
	private LegacyRatingFavoriteStore m_favorites = new LegacyRatingFavoriteStore();
    private String m_tagFilter = "";
	
	// whether the image is marked as a favorite in this album
	public boolean isFavorite(String sig) {
		return m_favorites.isFavorite(sig);
	}

	// read the favorites for all the images in this album
	public void readFavorites() {
		LegacyRatingFavoriteStore favorites = new LegacyRatingFavoriteStore();
		try {
			// Albums backed by a service are read through SDKHelper; other albums use this
			// activity's private files.
			favorites = LegacyRatingFavoriteStore.read(PhotoUtils.isService(m_snapAlbum.m_data) ? SDKHelper.openFileInput(this, "ALBUM_R_" + m_snapAlbum.get("id")) : openFileInput("ALBUM_R_" + m_snapAlbum.get("id")));
		}
		catch (FileNotFoundException fnf) {
			// ignore, probably no prior data
		}
		catch (Throwable t) {
			Bravazo.log("Error opening favorite file '" + "ALBUM_R_" + m_snapAlbum.get("id") + "'", t);
		}
		// Any read failure leaves an empty store, so old favorites never outlive a failed read.
		m_favorites = favorites;
	}

	public void onSaveAlbum() {
		// From Android Q on, saving to the download directory needs no storage permission. Below Q
		// it must be granted first.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Request code 3 identifies this request in the permission result callback.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					3);
		}
		else {
			onSaveAlbumPermission();
		}
	}

	public void onSaveAlbumPermission() {
		// Slashes become spaces so the title stays a single folder name instead of nested
		// directories.
		String prefix = ((String) m_snapAlbum.get("title")).replace("/", " ");
		final File dir = new File(SDKHelper.getDownloadDirectory(this), prefix);

		m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.savingtext), true, true);
		final SaveAlbumAsyncTask task = new SaveAlbumAsyncTask(this, getBravazo(), m_snapAlbum, dir, m_progressDialog);
		task.execute();
		// Cancelling the progress dialog cancels the save task with interruption.
		m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancel(true);
			}
		});
	}

	@Override
    public void setTagFilter(String tagFilter) {
		m_tagFilter = tagFilter;
		if (m_tagFilter == null || m_tagFilter.isEmpty())
			((Button) findViewById(R.id.tagFilter)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tag, 0, 0, 0);
		else
			((Button) findViewById(R.id.tagFilter)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tag_filled, 0, 0, 0);
		// Every filter change reloads the images, including a change to an empty filter.
		final GetImagesAsyncTask gtat = new GetImagesAsyncTask(this, false, true);
		gtat.execute();
	}

    @Override
    public String getTagFilter() {
        return m_tagFilter;
    }

	/**
	 * Builds a multi-choice list of every tag in the adapter, labeled with its count. For example,
	 * tags "beach, sunset beach" on one image give "beach (2)" and "sunset (1)". A null adapter
	 * shows nothing.
	 */
	public static void showTagFilter(final ITagFilterActivity context, BaseAdapter adapter) {
		if (adapter == null)
			return;
		int count = adapter.getCount();
		Map<String, Integer> tagCounts = new HashMap<>();
		for (int i = 0; i < count; i++) {
			SnapImage image = (SnapImage) adapter.getItem(i);
			String tags = (String) image.get("tags");
			if (tags != null) {
				// Tags are split on spaces and commas, so no tag contains a space. onPositive
				// depends on this to cut the " (" count suffix off a label.
				StringTokenizer st = new StringTokenizer(tags, " ,");
				while (st.hasMoreTokens()) {
					String tag = st.nextToken();
					if (tag != null)
						tag = tag.trim();
					Integer tagCount = tagCounts.get(tag);
					if (tagCount == null)
						tagCounts.put(tag, 1);
					else
						tagCounts.put(tag, tagCount + 1);
				}
			}
		}
		if (tagCounts.size() == 0) {
			Constants.showOKDialog((Context) context, R.string.menu_tagfilter, R.string.error_notags);
			return;
		}
		List<String> tagList = new ArrayList<>();
		Iterator<String> it = tagCounts.keySet().iterator();
		while (it.hasNext()) {
			String tag = it.next();
			tagList.add(tag + " (" + tagCounts.get(tag) + ")");
		}
		Collections.sort(tagList, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareToIgnoreCase(rhs);
			}
		});
		// Indexes into tags and selections follow the sorted label order. The callback indexes and
		// onPositive both rely on that order.
		final CharSequence[] tags = new CharSequence[tagCounts.size()];
		for (int i = 0; i < tagList.size(); i++)
			tags[i] = tagList.get(i);
		final boolean[] selections = new boolean[tagCounts.size()];
		final MaterialDialog dialog = new MaterialDialog.Builder((Context) context)
                .title(R.string.menu_tagfilter)
                .items(tags)
                .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
					@Override
					public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
						// With alwaysCallMultiChoiceCallback, which holds the full current
						// selection on every change. Clearing first drops items the user
						// unchecked.
						Arrays.fill(selections, false);
						for (int sel : which)
							selections[sel] = true;
						return true;
					}
				})
                .alwaysCallMultiChoiceCallback()
                .callback(new MaterialDialog.ButtonCallback() {
                	@Override
                	public void onPositive(MaterialDialog dialog) {
						String newTagFilter = "";
						for (int i = 0; i < selections.length; i++) {
							if (selections[i]) {
								if (newTagFilter.length() > 0)
                                    newTagFilter += " ";
								String label = tags[i].toString();
								newTagFilter += label.substring(0, label.indexOf(" ("));
							}
						}
						// Selected tags are added to any existing filter, separated by a space,
						// rather than replacing it.
						if (context.getTagFilter() == null || context.getTagFilter().trim().equals(""))
                            context.setTagFilter(newTagFilter);
                        else
                            context.setTagFilter(context.getTagFilter() + " " + newTagFilter);
                		dialog.dismiss();
                	}
                	@Override
                	public void onNegative(MaterialDialog dialog) {
                		// The negative button clears the filter, which also reloads the images.
                		context.setTagFilter("");
                		dialog.dismiss();
                	}
                })
                .positiveText(R.string.dialog_ok)
                .positiveFocus(true)
                .negativeText(R.string.menu_clearfilter)
                .build();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
     	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
     		public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				// DPAD left/right only swap focus between the two action buttons. The key is
				// consumed so focus cannot leave the button row.
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (dialog.getActionButton(DialogAction.NEGATIVE).hasFocus())
						dialog.getActionButton(DialogAction.POSITIVE).requestFocus();
					else
						dialog.getActionButton(DialogAction.NEGATIVE).requestFocus();
					return true;
				}
				else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (dialog.getActionButton(DialogAction.POSITIVE).hasFocus())
						dialog.getActionButton(DialogAction.NEGATIVE).requestFocus();
					else
						dialog.getActionButton(DialogAction.POSITIVE).requestFocus();
					return true;
				}
				return false;
     		}
     	});
		dialog.show();
	}
	private static List<String> getGroupSelectionNames(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		List<String> ret = new ArrayList<String>();
		// The stored value is a "|"-separated list. Empty entries are skipped, and a missing key
		// gives an empty list.
		StringTokenizer st = new StringTokenizer(prefs.getString("add.selections", ""), "|");
		while (st.hasMoreElements())
			ret.add(st.nextToken());

		return ret;
	}
	
	private static void loadGroupSelections(Context context, Spinner spinner, List<String> groupSelections, int selected) {
		// This modifies the caller's list. After "none" is placed at position 0, each stored name
		// sits one position later than the index getGroupSelectionIndex returns.
		groupSelections.add(0, "none");
		String[] strings = new String[groupSelections.size()];
		groupSelections.toArray(strings);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.textview, strings);
		spinner.setAdapter(adapter);
        spinner.setSelection(selected);
	}
	
	private static int getGroupSelectionIndex(Context context, String name) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		StringTokenizer st = new StringTokenizer(prefs.getString("add.selections", ""), "|");
		int ii = 0;
		while (st.hasMoreElements()) {
			if (name.equals(st.nextToken()))
				return ii;
			ii++;
		}
		
		// Returns -1 when the name is not among the stored selections.
		return -1;
	}

}
