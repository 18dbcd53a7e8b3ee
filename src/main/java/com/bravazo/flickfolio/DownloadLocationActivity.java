/*
 * Lists the storage volumes the app can keep offline photos on, each with its free space, and
 * saves the choice. From API 19 the volumes come from the app's external files directories, cut
 * back to their roots. Older devices parse /proc/mounts with getExternalMounts. m_locations and
 * the adapter's labels are filled in the same order, so a list position indexes both. Choosing a
 * volume creates the app folder there, stores the root in "storageLocation" and returns
 * RESULT_REFRESH.
 */
package com.bravazo.flickfolio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravazo.flickfolio.operations.Bravazo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the storage volume that offline photos are kept on (pref "storageLocation", a volume's
 * root such as /storage/ABCD-1234/), from the volumes that hold a folder of this app.
 */
public class DownloadLocationActivity extends SnapCompatLockActivity {
	/**
	 * Volume roots, each ending in "/" and kept in the same order as the list rows.
	 */
	private List<String> m_locations = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadlocation);
		SDKHelper.homeUp(this);
		setTitle(R.string.downloadLocation);
		((TextView) findViewById(R.id.message)).setText(R.string.downloadlocationwarning);

		if (SDKHelper.VERSION >= 19) {
			// Each app folder is cut back to its volume root, as SDKHelper.getDataDirectoryProperty does.
			File[] dirs = SDKHelper.getExternalFilesDirs(this);
			if (dirs != null)
				for (File dir : dirs)
					if (dir != null && dir.getAbsolutePath().contains("/Android/data"))
						m_locations.add(dir.getAbsolutePath().substring(0, dir.getAbsolutePath().indexOf("/Android/data") + 1));
		}
		else {
			for (String mount : getExternalMounts())
				m_locations.add(mount + "/");
		}

		String current = SDKHelper.getDataDirectoryProperty(this);
		List<String> labels = new ArrayList<String>();
		int selected = -1;
		for (int i = 0; i < m_locations.size(); i++) {
			String location = m_locations.get(i);
			// Each label is the root followed by its usable space, formatted short, for example
			// "/storage/ABCD-1234/ (1.2 GB)".
			labels.add(location + " (" + Formatter.formatShortFileSize(this, new File(location).getUsableSpace()) + ")");
			// The current data directory lies under its volume's root. If several roots match, the
			// last one wins the check mark.
			if (current != null && current.startsWith(location))
				selected = i;
		}
		final ListView list = (ListView) findViewById(R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels));
		if (selected >= 0)
			list.setItemChecked(selected, true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String location = m_locations.get(position);
				// SDKHelper takes a chosen volume only once it holds the app's folder.
				new File(location + "Android/data/com.bravazo.flickfolio").mkdirs();
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
				editor.putString("storageLocation", location);
				SDKHelper.commit(editor);
				Bravazo.log("storage location now " + location);
				// RESULT_REFRESH tells the caller to reload now that the storage root has changed.
				setResult(Constants.RESULT_REFRESH);
				finish();
			}
		});
	}

	/**
	 * Removable volumes mounted on this device (before Android 4.4, which has no
	 * getExternalFilesDirs): the vfat, exfat, fuse and sdcardfs mounts under /mnt or /storage
	 * from /proc/mounts, other than the main external storage and system mounts.
	 */
	public static List<String> getExternalMounts() {
		List<String> mounts = new ArrayList<String>();
		String primary = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// A /proc/mounts line is "device mountpoint type options …", so parts[1] is
					// the mount point and parts[2] the filesystem type.
					String[] parts = line.split("\\s+");
					if (parts.length < 3)
						continue;
					String path = parts[1];
					String type = parts[2];
					if (!(type.equals("vfat") || type.equals("exfat") || type.equals("fuse") || type.equals("sdcardfs")))
						continue;
					if (!(path.startsWith("/mnt/") || path.startsWith("/storage/")))
						continue;
					// This skips app-container, OBB, secure and emulated mounts, and the primary
					// storage, which is already the default.
					if (path.contains("asec") || path.contains("obb") || path.contains("secure") || path.contains("emulated") || path.equals(primary))
						continue;
					// A mount listed twice is added once, and mounts the app cannot read are
					// skipped.
					if (!mounts.contains(path) && new File(path).canRead())
						mounts.add(path);
				}
			} finally {
				reader.close();
			}
		} catch (Throwable t) {
			// A read failure returns whatever was collected so far, possibly nothing.
			Bravazo.log("unable to read mounts", t);
		}
		return mounts;
	}
}
