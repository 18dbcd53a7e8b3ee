/*
 * Shows the media passed to the hosting activity in its EXTRA_STREAM extra as a list, oldest file
 * first, and lets the user edit upload details or start the upload. onCreateView reads the account
 * and streams from the activity's intent, sorts them and hands them to an
 * UploadPreparingListAdapter, which then holds the per-item UploadData. Tapping an item or the
 * edit button opens UploadDataActivity with request code 2, and onActivityResult puts the returned
 * UploadData back into the adapter under each item's Uri. The upload button sends the prepared
 * data to SyncService and casts the host to UploaderActivity to switch screens, so this fragment
 * must be hosted there.
 */
package com.bravazo.flickfolio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bravazo.flickfolio.adapters.UploadPreparingListAdapter;
import com.bravazo.flickfolio.data.UploadData;
import com.bravazo.flickfolio.operations.SnapUploadOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UploadPreparing extends Fragment implements AdapterView.OnItemClickListener
{
	/**
	 * Account-bound Bravazo instance from onCreateView; the click handlers and onItemClick read
	 * its account, so they rely on onCreateView having run.
	 */
	private Bravazo m_smugMug = null;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
	}
    
	/**
	 * Looks the list up in the view on each call; getView() is null before onCreateView returns or
	 * after the view is destroyed, so call this only while the view exists.
	 */
	public ListView getListView()
	{
		return ((ListView)getView().findViewById(R.id.list));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.uploadprepare, container, false);
		view.findViewById(R.id.multiplelayout).setVisibility(View.GONE);
		if (getActivity().getIntent() == null)
		{
			getActivity().finish();
			return view;
		}
		// Putting any extra creates the extras bundle, so the getExtras().get(EXTRA_STREAM) call
		// below does not run on null; with no stream the list stays empty.
		if (getActivity().getIntent().getExtras() == null)
			getActivity().getIntent().putExtra("myextra", true);
		Account act = (Account)getActivity().getIntent().getSerializableExtra("account");
		m_smugMug = Bravazo.getInstance(this.getActivity(), act);
		List<Parcelable> list = new ArrayList<>();
		// EXTRA_STREAM holds either one Uri or an ArrayList of them; any other value leaves the
		// list empty and the no-photos state is shown.
		Object uris = getActivity().getIntent().getExtras().get(android.content.Intent.EXTRA_STREAM);
		if (uris instanceof Parcelable)
			list.add((Parcelable)uris);
		else if (uris instanceof ArrayList<?>)
			list = (ArrayList<Parcelable>)uris;
		// Each comparison resolves both Uris to paths and compares lastModified, so a file
		// modified at 1000 ms sorts before one at 2000 ms and a missing file, reporting 0, sorts
		// first; a throwable from resolving is logged and the list is used in whatever order it
		// was left.
		try
		{
			// oldest files first
			Collections.sort(list, new Comparator<Parcelable>()
			{
				@Override
				public int compare(Parcelable arg0, Parcelable arg1)
				{			
					File file0 = new File(SnapUploadOperations.getRealPathFromURI(getActivity(), (Uri)arg0)); 
					File file1 = new File(SnapUploadOperations.getRealPathFromURI(getActivity(), (Uri)arg1)); 
					Long d0 = new Long(file0.lastModified());
					Long d1 = new Long(file1.lastModified());
					return d0.compareTo(d1);	
				}
	        });
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}
		ImageButton menuButton = (ImageButton)view.findViewById(R.id.menubutton);
		ImageButton menuButtonEdit = (ImageButton)view.findViewById(R.id.multiplemenubutton);
		menuButtonEdit.setVisibility(View.GONE);
		menuButton.setVisibility(View.GONE);
		view.findViewById(R.id.selectlayout).setVisibility(View.GONE);
		Button editStart = (Button)view.findViewById(R.id.editStart);
		editStart.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				if (getListView() != null)
				{
					UploadPreparingListAdapter adapter = (UploadPreparingListAdapter)getListView().getAdapter();
			        adapter.selectAll();
					Intent intent = new Intent();
					intent.setClass(getActivity(), UploadDataActivity.class);
					intent.putExtra("account", m_smugMug.getAccount());
					intent.putExtra("UploadData", adapter.getSelectedData());
					startActivityForResult(intent, 2);
				}
			}
		});
		Button upload = (Button)view.findViewById(R.id.upload);
		upload.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v) 
			{
		        UploadPreparingListAdapter adapter = (UploadPreparingListAdapter)getListView().getAdapter();
		        if (adapter == null)
		        {
		        	Bravazo.log("UploadPreparingListAdapter is null!!");
		        	return;
		        }
				Intent intent = new Intent();
				intent.setClass(getActivity(), SyncService.class);
				intent.putExtra("UploadData", adapter.prepareUploadData());
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				getActivity().startService(intent);
				// Removing the streams once they are handed to the service stops the same items
				// being read again from the activity's intent.
				getActivity().getIntent().removeExtra(android.content.Intent.EXTRA_STREAM);
				((UploaderActivity)getActivity()).showUploadingFragment();
                
			}
		});
		
		ListView listView = (ListView)view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setFastScrollEnabled(false);
        SDKHelper.setFastScrollThumbColor(listView, getResources().getColor(R.color.accent));
        UploadPreparingListAdapter adapter = new UploadPreparingListAdapter(this.getActivity(), m_smugMug, list);
        listView.setAdapter(adapter);
        // An empty list hides the list, shows the no-photos message and disables both buttons, so
        // neither click handler runs without items.
        if (list.size() == 0)
        {
	        listView.setVisibility(View.GONE);
	    	view.findViewById(R.id.nophotos).setVisibility(View.VISIBLE);
	    	view.findViewById(R.id.upload).setEnabled(false);
	    	view.findViewById(R.id.editStart).setEnabled(false);
        }
        else
        {
	        listView.setVisibility(View.VISIBLE);
	    	view.findViewById(R.id.nophotos).setVisibility(View.GONE);
	    	view.findViewById(R.id.upload).setEnabled(true);
	    	view.findViewById(R.id.editStart).setEnabled(true);
        }

		return view;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// UploaderActivity sets performUpload when photos were picked for immediate upload; the
		// flag is cleared before the click so a later onStart does not upload the same items
		// twice.
		if (getActivity().getIntent().getBooleanExtra("performUpload", false))
		{
			getActivity().getIntent().putExtra("performUpload", false);
			getView().findViewById(R.id.upload).callOnClick();
		}
	}	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
        // Only the tapped item's UploadData is sent, looked up in the adapter's data by the item
        // at that position, so edits affect that one entry.
        UploadPreparingListAdapter adapter = (UploadPreparingListAdapter)getListView().getAdapter();
		Intent intent = new Intent();
		intent.setClass(getActivity(), UploadDataActivity.class);
		intent.putExtra("account", m_smugMug.getAccount());
		ArrayList<UploadData> list = new ArrayList<>();
		UploadData data = adapter.getUploadData().get(adapter.getItem(position));
		list.add(data);
		intent.putExtra("UploadData", list);
		startActivityForResult(intent, 2);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode) 
		{
			// Request code 1 returns added media through getData(); items are added to the adapter
			// and the empty or non-empty layout is recomputed, without touching the edit button.
			case 1:
				if (resultCode == Activity.RESULT_OK) 
				{
					UploadPreparingListAdapter adapter = (UploadPreparingListAdapter)getListView().getAdapter();
					Uri uri = data.getData();
					if (uri instanceof Parcelable)
					{
						adapter.addUrl((Parcelable)uri);
					}
					else if ((Object)uri instanceof ArrayList<?>)
					{
						for (Parcelable p : (ArrayList<Parcelable>)(Object)uri) adapter.addUrl(p);
					}
					adapter.notifyDataSetChanged();
			        if (adapter.getCount() == 0)
			        {
				        getListView().setVisibility(View.GONE);
						getView().findViewById(R.id.nophotos).setVisibility(View.VISIBLE);
						getView().findViewById(R.id.upload).setEnabled(false);
			        }
			        else
			        {
				        getListView().setVisibility(View.VISIBLE);
						getView().findViewById(R.id.nophotos).setVisibility(View.GONE);
						getView().findViewById(R.id.upload).setEnabled(true);
			        }
				}
				break;
			// Request code 2 returns the edited UploadData list; each entry is put back into the
			// adapter's data under the Uri parsed from its m_url, then the selection layouts are
			// hidden.
			case 2:
				if (resultCode == Activity.RESULT_OK) 
				{
					UploadPreparingListAdapter adapter = (UploadPreparingListAdapter)getListView().getAdapter();
					ArrayList<UploadData> updated = (ArrayList<UploadData>)data.getSerializableExtra("UploadData");
					for (UploadData data2 : updated)
						adapter.getUploadData().put(Uri.parse(data2.m_url), data2);
					adapter.notifyDataSetChanged();
					getView().findViewById(R.id.multiplelayout).setVisibility(View.GONE);
					getView().findViewById(R.id.selectlayout).setVisibility(View.GONE);
				}
				break;
		}
	}
}
