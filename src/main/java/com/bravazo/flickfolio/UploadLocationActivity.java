/*
 * Browses the device's folders one level at a time and stores the chosen one in the
 * "uploadLocation" preference. calculateDefault fills the preference first, and onCreate opens the
 * list at the stored folder. Each time a row is tapped, show() rebuilds the list and m_children
 * together. Select saves whatever folder show() last displayed.
 */
package com.bravazo.flickfolio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chooses the folder whose new photos auto upload sends (pref "uploadLocation", which SyncService
 * watches). The list shows the current folder's subfolders, with ".." to go up; Select keeps the
 * folder shown.
 */
public class UploadLocationActivity extends SnapCompatLockActivity {
	/**
	 * The folder currently displayed; Select saves it.
	 */
	private File			m_folder	= null;
	/**
	 * Files behind the list rows, in row order, so a tapped position indexes here directly.
	 */
	private List<File>		m_children	= new ArrayList<File>();

	/** Sets "uploadLocation" when it is unset: the camera folder when there is one, else DCIM. */
	public static void calculateDefault(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// An existing value is kept, so calling this again never overrides the user's choice.
		if (prefs.getString("uploadLocation", null) != null)
			return;
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		File camera = new File(dcim, "Camera");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("uploadLocation", (camera.isDirectory() ? camera : dcim).getAbsolutePath());
		SDKHelper.commit(editor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uploadlocation);
		SDKHelper.homeUp(this);
		setTitle(R.string.uploadLocation);
		((TextView) findViewById(R.id.message)).setText(R.string.selectthelocationtomonitor);

		calculateDefault(this);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The fallback path is used only if the preference is still unset after calculateDefault.
		m_folder = new File(prefs.getString("uploadLocation", Environment.getExternalStorageDirectory() + "/DCIM"));
		ListView list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				show(m_children.get(position));
			}
		});
		findViewById(R.id.select).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("uploadLocation", m_folder.getAbsolutePath());
				SDKHelper.commit(editor);
				finish();
			}
		});
		show(m_folder);
	}

	private void show(File folder) {
		m_folder = folder;
		((TextView) findViewById(R.id.currentPath)).setText(folder.getAbsolutePath());
		m_children.clear();
		List<String> names = new ArrayList<String>();
		// The filesystem root has no parent and so gets no ".." row; otherwise ".." is row 0 and
		// the subfolders start at row 1.
		if (folder.getParentFile() != null) {
			m_children.add(folder.getParentFile());
			names.add("..");
		}
		// listFiles returns null for an unreadable folder or for something that is not a folder,
		// which leaves only the ".." row.
		File[] files = folder.listFiles();
		if (files != null) {
			// Files sort by pathname, case-sensitively on Android, so "Zoo" comes before "alpha".
			Arrays.sort(files);
			for (File file : files) {
				// Only visible folders are listed; plain files and folders whose names start with
				// a dot are skipped.
				if (file.isDirectory() && !file.isHidden()) {
					m_children.add(file);
					names.add(file.getName());
				}
			}
		}
		((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}
}
