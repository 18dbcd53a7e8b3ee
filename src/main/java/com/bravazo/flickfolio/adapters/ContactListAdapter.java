/*
 * Supplies list rows for a set of contact records, each row showing a name, an optional location
 * line, a toggleable favorite marker and an icon taken from a cache or loaded by a background
 * task. Selection is a map keyed by row positions in the displayed array. It is loaded from and
 * saved to the default shared preferences as comma-separated ids under "syncContacts". The
 * constructor loads selections, moves chosen contacts to the front and rebuilds the keys to match.
 * Filtering swaps the displayed array for a case-insensitive username subset of the original.
 */
package com.bravazo.flickfolio.adapters;

import com.bravazo.flickfolio.http.ServiceHost;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.GetBuddyIconAsyncTask;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class ContactListAdapter extends BaseAdapter 
{
	private Activity					m_parent = null;
	private Bravazo						m_smugMug = null;
	private SnapAlbum[]					m_contacts = null;
	private SnapAlbum[]					m_originalAlbums = null;
	/**
	 * Keys are positions into m_contacts; values are always null, so the map serves as a set.
	 */
	private HashMap<Integer, Integer>	m_selections = new HashMap<Integer, Integer>();
	private String						m_filter = "";
	/**
	 * Keyed by row view hash codes, holding soft references to pending icon tasks so a reused view
	 * can cancel the load it started earlier.
	 */
	private HashMap<Integer, SoftReference<ICancelTask>>  m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask>>();

	public ContactListAdapter(Activity parent, Bravazo sw, SnapAlbum[] contacts) 
	{
		m_parent = parent;
		m_smugMug = sw;
		m_contacts = contacts;
		// Selections must be loaded while m_contacts still has the caller's order, because load
		// maps saved ids to indices of that array.
		loadSelections();
        // selected contacts are moved to the front of the list
        List<SnapAlbum> list1 = new ArrayList<SnapAlbum>();
        List<SnapAlbum> list2 = new ArrayList<SnapAlbum>();
        for (int i = 0; i < contacts.length; i++)
        {
        	if (m_selections.containsKey(i))
        		list1.add(contacts[i]);
        	else
        		list2.add(contacts[i]);
        }
        // The old keys referred to the caller's order; after reordering, the selected contacts sit
        // at positions 0 to list1.size()-1, e.g. three selected out of ten give keys 0, 1 and 2.
        m_selections.clear();
        for (int i = 0; i < list1.size(); i++)
        {
        	m_selections.put(i, null);
        }
        list1.addAll(list2);
        // list1 has the same length as the passed array, so toArray writes into that array, and
        // both fields then refer to it.
        m_originalAlbums = m_contacts = list1.toArray(m_contacts);
	}

	public void setAlbums(SnapAlbum[] albums)
	{
		m_originalAlbums = albums;
		m_contacts = m_originalAlbums;
        // Clearing m_filter first makes filter see a change, so the current filter is reapplied to
        // the new albums and the list is notified.
        String filter = m_filter;
		m_filter = "";
		filter(filter);
	}

	public void filter(String filter)
	{
		filter = filter.toLowerCase();
		// An unchanged filter returns without rebuilding or notifying.
		if (!filter.equals(m_filter))
		{
			// Whitespace-only input counts as no filter and restores the full array.
			if (filter.trim().equals(""))
			{
				m_filter = "";
				m_contacts = m_originalAlbums;
			}
			else
			{
				m_filter = filter;
		        List<SnapAlbum> list1 = new ArrayList<SnapAlbum>();
		        for (SnapAlbum album : m_originalAlbums)
		        {
		        	String username = (String)album.get("username");
		        	// Contacts without a username never match a nonempty filter.
		        	if (username != null && username.toLowerCase().contains(filter))
		        		list1.add(album);
		        }
		        m_contacts = new SnapAlbum[list1.size()];
		        m_contacts = list1.toArray(m_contacts);
			}
			notifyDataSetChanged();
		}
	}
	@Override
	public int getCount() 
	{
		return m_contacts.length;
	}

	@Override
	public Object getItem(int position) 
	{    
		return m_contacts[position];
	}

	@Override
	public long getItemId(int position) 
	{
		return m_contacts[position].hashCode();
	}

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) 
	{ 
		if (convertView != null)
		{
			// The view's hash code is the key its pending icon task was stored under; cancelling
			// it keeps a late icon from landing in a row now bound to another contact.
			SoftReference<ICancelTask> sref = m_viewTaskMap.remove(Integer.valueOf(convertView.hashCode()));
			if (sref != null)
			{
				ICancelTask task = sref.get();
				if (task != null)
				{
					task.cancel(false);
				}
			}
		}
		
		SnapAlbum contact = m_contacts[position];

		View view;

		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.contact, null);  
		}
		else
			view = convertView;

		view.setId(position);
		final ImageView selectionImage = (ImageView)view.findViewById(R.id.selectionimage);
		if (m_selections.containsKey(position))
		{
			selectionImage.setImageResource(R.drawable.ic_favorite_on);
			selectionImage.setAlpha(0.8f);
		}
		else
		{
			selectionImage.setImageResource(R.drawable.ic_favorite);
			selectionImage.setAlpha(0.2f);
		}
		// The listener captures this binding's position; each rebinding of the view installs a new
		// listener for its new position.
		selectionImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				toggleSelection(position);
				if (m_selections.containsKey(position))
				{
					((ImageView)v).setImageResource(R.drawable.ic_favorite_on);
					selectionImage.setAlpha(0.8f);
				}
				else
				{
					((ImageView)v).setImageResource(R.drawable.ic_favorite);
					selectionImage.setAlpha(0.2f);
				}
			}
		});
		selectionImage.setFocusable(false);
		
		ImageView image = (ImageView)view.findViewById(R.id.contactimage);
		// Clears the previous contact's icon from a recycled view before the new one is found or
		// loaded.
		image.setImageBitmap(null);
		
		String nsid = (String)contact.get("id");
		String username = (String)contact.get("username");
		// The "location" value is shown as the subtext line and hidden when blank.
		String realname = (String)contact.get("location");
		TextView nameField = (TextView)view.findViewById(R.id.contactname);
		nameField.setText(username);
		TextView subTextField = (TextView)view.findViewById(R.id.contactsubtext);
		subTextField.setTextColor(Color.GRAY);
		subTextField.setTextSize(12);
		if (realname != null && !realname.trim().equals(""))
		{
			subTextField.setText(realname);
			subTextField.setVisibility(View.VISIBLE);
		}
		else
		{
			subTextField.setVisibility(View.GONE);
		}
		
        String url = ServiceHost.of("https://www.flickr.com/buddyicons/") + nsid + ".jpg";
        String ourl = url;
        // filename keeps the leading slash, e.g. "/" + nsid + ".jpg"; file.getName() then yields
        // nsid + ".jpg" for the cache lookup.
        int slash = ourl.lastIndexOf('/');
        String filename = ourl.substring(slash);
    	File dir = SDKHelper.getPhotoFile(m_parent, ".contacticons/");
    	File file = new File(dir, filename);
		File f = SDKHelper.getExistingPhotoFile(m_parent, ".contacticons/" +  file.getName());
        Bitmap b = m_smugMug.checkCache(f.getAbsolutePath());
        if (b != null)
        {
			image.setImageBitmap(b);
        }
        else
        {
			// not in cache, queue to load in background
			GetBuddyIconAsyncTask buddyIconTask = new GetBuddyIconAsyncTask(m_parent, m_smugMug, image, nsid, true);
	        // put returns any entry already stored for this view, which is cancelled so the map
	        // tracks one task per view.
	        SoftReference<ICancelTask> sref = m_viewTaskMap.put(Integer.valueOf(view.hashCode()), new SoftReference<ICancelTask>(buddyIconTask));
	        if (sref != null)
	        {
	        	ICancelTask task = sref.get();
	        	if (task != null)
	        	{
	        		task.cancel(false);
	        	}
	        }
			buddyIconTask.execute();
        }
		return view;
	}
	/**
	 * Marks every position of the displayed array; saving is optional so callers can defer the
	 * write.
	 */
	public void selectAll(boolean save)
	{
        for (int i = 0; i < m_contacts.length; i++)
        {
            m_selections.put(i, null);
        }
        if (save)
        	saveSelections();
	}
	public void deselectAll()
	{
	    m_selections.clear();
	    saveSelections();
	}
	/**
	 * Each toggle writes the preferences immediately.
	 */
	public void toggleSelection(int position)
	{
		if (m_selections.containsKey(position))
		{
		    m_selections.remove(position);
		}
		else
		{
		    m_selections.put(position, null);
		}
		saveSelections();
	}
	
	public void loadSelections()
	{
		ContactListAdapter.load(m_parent, m_selections, m_contacts);
	}
	/**
	 * Static so selections can be resolved against a contacts array without an adapter instance.
	 */
	public static void load(Context context, HashMap<Integer, Integer> selections, SnapAlbum[] contacts)
	{
		String str = PreferenceManager.getDefaultSharedPreferences(context).getString("syncContacts", "");
		if (str != null && str.length() > 0)
		{
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			int i = 0;
			for (SnapAlbum album : contacts)
			{
				map.put((String)album.get("id"), i);
				i++;
			}
			// A value without commas is looked up as a single id; in the comma branch ids absent
			// from contacts are skipped.
			if (str.indexOf(',') == -1)
			{
				Integer j = map.get(str);
				selections.put(j, null);
			}
			else
			{
				StringTokenizer st = new StringTokenizer(str, ",");
				while (st.hasMoreTokens())
				{
					Integer j = map.get(st.nextToken());
					if (j != null)
						selections.put(j,  null);
				}
			}
		}
	}
	/**
	 * Positions are walked in order, so ids are saved in display order, e.g. selections {0, 2}
	 * over ids "a", "b", "c" give "a,c"; no selection saves an empty string, which load treats as
	 * nothing selected.
	 */
	public void saveSelections()
	{
		String str = "";
		for (int i = 0; i < m_contacts.length; i++)
		{
			if (m_selections.containsKey(i))
			{
				String id = (String)m_contacts[i].get("id");
				if (str.length() == 0)
					str = String.valueOf(id);
				else
					str += ("," + id);
			}
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("syncContacts", str);
		SDKHelper.commit(editor);
	}
}
