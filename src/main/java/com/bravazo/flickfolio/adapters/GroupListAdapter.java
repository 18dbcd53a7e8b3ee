/*
 * Backs a list of groups from a fixed array, one row per group with its name and a photo count.
 * load is static and independent of any adapter instance. It turns the comma-separated group ids
 * in the Constants.PROPERTY_SYNCGROUPS preference into positions in a given array and adds them to
 * the caller's selection map.
 */
package com.bravazo.flickfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.operations.Bravazo;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * The account's groups, one row each with the group's name and its photo count. load() reads the
 * groups stored under the "syncGroups" preference (comma-separated ids) as positions in a group
 * array.
 */
public class GroupListAdapter extends BaseAdapter
{
	private Activity	m_parent = null;
	private Bravazo		m_bravazo = null;
	private SnapAlbum[]	m_groups = null;

	public GroupListAdapter(Activity parent, Bravazo bravazo, SnapAlbum[] groups)
	{
		m_parent = parent;
		m_bravazo = bravazo;
		m_groups = groups;
	}

	@Override
	public int getCount()
	{
		return m_groups.length;
	}

	@Override
	public Object getItem(int position)
	{
		return m_groups[position];
	}

	@Override
	public long getItemId(int position)
	{
		return m_groups[position].hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
			view = ((LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.group, null);
		view.setId(position);
		SnapAlbum group = m_groups[position];
		((TextView) view.findViewById(R.id.groupname)).setText((String) group.get("name"));
		TextView subText = (TextView) view.findViewById(R.id.groupsubtext);
		subText.setTextColor(Color.GRAY);
		Object photos = group.get("photos");
		// A missing or non-Integer "photos" value counts as 0, which shows the plural string with
		// 0 in place of "#".
		int count = photos instanceof Integer ? (Integer) photos : 0;
		if (count == 1)
			subText.setText(R.string.photocount);
		else
			subText.setText(m_parent.getResources().getString(R.string.photoscount).replace("#", "" + count));
		return view;
	}

	/**
	 * Puts into selections the positions in groups of the stored group ids; ids of groups that
	 * aren't in the array are skipped.
	 */
	public static void load(Context context, HashMap<Integer, Integer> selections, SnapAlbum[] groups)
	{
		String str = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.PROPERTY_SYNCGROUPS, "");
		// An unset or empty preference leaves selections untouched; matches are only added, never
		// removed.
		if (str == null || str.length() == 0)
			return;
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		for (int i = 0; i < groups.length; i++)
			map.put((String) groups[i].get("id"), i);
		StringTokenizer st = new StringTokenizer(str, ",");
		while (st.hasMoreTokens())
		{
			Integer j = map.get(st.nextToken());
			// The values are null; only the keys mark a selected position.
			if (j != null)
				selections.put(j, null);
		}
	}
}
