/*
 * Supplies list rows for users who favorited something, each showing the real name or else the
 * username, a "favorited on" date line, and an icon taken from a cache or loaded by a background
 * task. As rows are bound, the icon task started for a row view is tracked under the view's hash
 * code and cancelled when that view is reused for another position. There is no selection or
 * filtering; setAlbums only replaces the displayed array.
 */
package com.bravazo.flickfolio.adapters;

import com.bravazo.flickfolio.http.ServiceHost;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class FavoritedAdapter extends BaseAdapter 
{
	private Activity					m_parent = null;
	private Bravazo						m_smugMug = null;
	private SnapAlbum[]					m_contacts = null;
	/**
	 * Maps row view hash codes to soft references to their pending icon tasks.
	 */
	private HashMap<Integer, SoftReference<ICancelTask>>  m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask>>();
	DateFormat m_formatter = null;
	
	public FavoritedAdapter(Activity parent, Bravazo sw, SnapAlbum[] contacts) 
	{
		m_parent = parent;
		m_smugMug = sw;
		m_contacts = contacts;
		// Short date style in the default locale, used for the favorite date line.
		m_formatter = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
	}

	public void setAlbums(SnapAlbum[] albums)
	{
		m_contacts = albums;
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
			// Cancels the icon task still pending for this recycled view so its result cannot
			// overwrite the row's new contact.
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
			view = inflater.inflate(R.layout.userfavorited, null);  
		}
		else
			view = convertView;

		view.setId(position);
		
		ImageView image = (ImageView)view.findViewById(R.id.contactimage);
		// Clears the previous row's icon before the new one is found or loaded.
		image.setImageBitmap(null);
		
		// These records carry the user id under "nsid", which is also passed to the icon task.
		String nsid = (String)contact.get("nsid");
		String username = (String)contact.get("username");
		String realname = (String)contact.get("realname");
		TextView nameField = (TextView)view.findViewById(R.id.contactname);
		nameField.setTextColor(Color.WHITE);
		// An empty or missing real name falls back to the username.
		if (realname != null && !realname.equals(""))
			nameField.setText(realname);
		else
			nameField.setText(username);
		TextView subTextField = (TextView)view.findViewById(R.id.contactsubtext);
		subTextField.setTextColor(Color.WHITE);
		subTextField.setTextSize(12);
		String date = (String)contact.get("favedate");
		String favedate = null;
		// Date expects milliseconds, so the value is multiplied by 1000, e.g. "1000000000" becomes
		// 1000000000000 ms; a missing or non-numeric value throws, is logged, and the date line is
		// hidden.
		try
		{
			// favedate is given in seconds
			favedate = m_formatter.format(new Date((new Long(date)).longValue() * 1000));
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}
		if (favedate != null)
		{
			subTextField.setVisibility(View.VISIBLE);
			subTextField.setText("favorited on " + favedate);
		}
		else
		{
			subTextField.setVisibility(View.GONE);
		}
		
        String url = ServiceHost.of("https://www.flickr.com/buddyicons/") + nsid + ".jpg";
        String ourl = url;
        int slash = ourl.lastIndexOf('/');
        // filename keeps the leading slash, e.g. "/" + nsid + ".jpg"; file.getName() drops it for
        // the cache path.
        String filename = ourl.substring(slash);
    	File dir = SDKHelper.getPhotoFile(m_parent, ".contacticons/");
    	File file = new File(dir, filename);
		File f = SDKHelper.getExistingPhotoFile(m_parent, ".contacticons/" +  file.getName());
        // A cached bitmap is shown at once; otherwise a background task is started for this image
        // view.
        Bitmap b = m_smugMug.checkCache(f.getAbsolutePath());
        if (b != null)
        {
			image.setImageBitmap(b);
        }
        else
        {
			// not in cache, queue to load in background
			GetBuddyIconAsyncTask buddyIconTask = new GetBuddyIconAsyncTask(m_parent, m_smugMug, image, nsid, true);
	        // put returns any task already tracked for this view, which is cancelled so only the
	        // newest load stays tracked.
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
}
