/*
 * Hosts the upload screens: it starts and binds SyncService, requests media read permission when
 * missing, and swaps the UploadPreparing and UploadingActivity fragments in one container. Control
 * reaches finishInit when the service connects, when a new intent arrives, or when the image
 * picker returns with images. finishInit picks the account, merges shared streams into a rebuilt
 * activity intent and chooses which fragment to show. The fragments read their input from
 * getIntent(), so setIntent must happen before a fragment is created. Until the service connects,
 * a progress layout stands in for the fragment container.
 */
package com.bravazo.flickfolio;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.bravazo.flickfolio.data.UploadData;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.Analytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UploaderActivity extends SnapCompatLockActivity implements ServiceConnection, ActivityCompat.OnRequestPermissionsResultCallback
{
    private Bravazo m_smugMug = null;
    /**
     * SyncService binder, set in onServiceConnected and cleared on disconnect; finishInit asks it
     * for pending uploads when no streams were given.
     */
    public SyncServiceBinder m_service = null;
    /**
     * Whether the picker was opened to upload at once: it is forwarded as performUpload and kept
     * across the permission request so the picker can be reopened after a grant.
     */
    public boolean mPickPhotos = false;

    @Override
	public void onServiceConnected(ComponentName name, IBinder service) 
	{
        Bravazo.log("onServiceConnected - " + service);
		m_service = (SyncServiceBinder)service;
		// finishInit touches views and fragments, so it is posted to the UI thread with the intent
		// the activity currently holds.
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				finishInit(getIntent());
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// The binder is cleared before unbinding; unbindService is matched by the bindService
		// reached in every onCreate.
		if (m_service != null)
			m_service.clear();
		unbindService(this);
		super.onDestroy();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) 
	{
    	Bravazo.log("onServiceConnected");
		m_service = null;
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Analytics.logTrialAction(this, "upload");
        
        // With the english preference set, the current default locale is saved once in the
        // oldSysLocale system property and English is forced; with it cleared, a saved locale is
        // restored and the property removed, so toggling repeatedly keeps the first saved default.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (prefs.getBoolean("english", false))
        {
        	if (System.getProperty("oldSysLocale") == null)
        		System.setProperty("oldSysLocale", Locale.getDefault().toString());
        	Locale locale = new Locale("en");
        	Locale.setDefault(locale);
        	Configuration config = new Configuration();
        	config.locale = locale;
        	getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
        else
        {
        	if (System.getProperty("oldSysLocale") != null)
        	{
        		Locale locale = new Locale(System.getProperty("oldSysLocale"));
        		Locale.setDefault(locale);
        		Configuration config = new Configuration();
        		config.locale = locale;
        		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        		System.getProperties().remove("oldSysLocale");
        	}
        }

        setContentView(R.layout.upload2);
        this.setTitle("");
        
        ImageButton menuButton = (ImageButton)findViewById(R.id.uploadbutton);
        menuButton.setImageResource(R.drawable.ic_add_black_24dp);
        menuButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0)
			{
				ImagePicker.create(UploaderActivity.this)
				        .showCamera(false)
				        .includeVideo(true)
				        .folderMode(true)
				        .toolbarFolderTitle(getResources().getString(com.bravazo.sharedlibrary.R.string.select_to_upload)) // folder selection title
				        .start();
			}
        });
        SDKHelper.homeUp(this);
		this.findViewById(R.id.fragment_container).setVisibility(View.GONE);
		this.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);

		// The service is started as well as bound, so its lifetime is not tied to this binding
		// alone.
		Intent intent = new Intent();
		intent.setClass(UploaderActivity.this, SyncService.class);
		startService(intent);
		
		bindService(new Intent(this, SyncService.class), this, BIND_AUTO_CREATE);

        // The request is made on API 33+ when READ_MEDIA_IMAGES is missing (READ_EXTERNAL_STORAGE is
        // never granted there), and below it when READ_EXTERNAL_STORAGE is missing.
        if (Build.VERSION.SDK_INT >= 33 ? ContextCompat.checkSelfPermission(UploaderActivity.this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED :
			ContextCompat.checkSelfPermission(UploaderActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
    		// The pickPhotos wish is remembered before returning, because
    		// onRequestPermissionsResult needs it to open the picker once access is granted.
    		mPickPhotos = getIntent().getBooleanExtra("pickPhotos", false);
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        		ActivityCompat.requestPermissions(UploaderActivity.this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, }, 1);
        	else
        		if (Build.VERSION.SDK_INT >= 33)
        			ActivityCompat.requestPermissions(UploaderActivity.this, new String[] { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION}, 1);
					else
						ActivityCompat.requestPermissions(UploaderActivity.this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION}, 1);
        	return;
        }
        
        if (getIntent().getBooleanExtra("pickPhotos", false))
        {
        	mPickPhotos = true;
        	menuButton.callOnClick();
        }
    }    
	
 	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
				
		if (ImagePicker.shouldHandle(requestCode, resultCode, data)) 
		{
			// Each picked image becomes a file Uri; an empty selection is ignored, otherwise the
			// list goes through init as a new EXTRA_STREAM intent, with performUpload telling
			// UploadPreparing to start uploading in onStart.
			List<Image> images = ImagePicker.getImages(data);
			ArrayList<Parcelable> photoArrayList = new ArrayList<>();
			for (Image image: images)
				photoArrayList.add(Uri.fromFile(new File(image.getPath())));
			if (photoArrayList.size() > 0)
			{
				Intent intent = new Intent();
				intent.putExtra(Intent.EXTRA_STREAM, photoArrayList);
				intent.putExtra("performUpload", mPickPhotos);
				init(intent);
			}
		}
	}
 	
 	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
        switch (requestCode) 
        {
            case 1:
            {
                // Only the first result is checked, which is READ_EXTERNAL_STORAGE or
                // READ_MEDIA_IMAGES; a denial or a cancelled request with empty results closes the
                // activity.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    finish();
                else
                {
                	showPrepareFragment();
                	if (mPickPhotos || getIntent().getBooleanExtra("pickPhotos", false))
                		findViewById(R.id.uploadbutton).callOnClick();
                }
            }
            break;
        }
    }
	
    @Override
    protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    	
    	init(intent);
    }

    private void init(Intent intent)
    {
		finishInit(intent);
    }
    
    private void finishInit(Intent intent)
    {
		findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
		this.findViewById(R.id.progressLayout).setVisibility(View.GONE);

		boolean prepare = false;
		// The rest runs only when the incoming intent has no account extra; the first account from
		// the account file is used, and an unreadable or empty file opens SelectAlbumActivity and
		// closes this activity.
		if (intent.getSerializableExtra("account") == null)
		{
			List<Account> list = null;
			boolean error = false;
			try
			{
				list = AccountFile.read(SDKHelper.openFileInput(this, AccountFile.FILENAME));
			}
			catch (Throwable t1)
			{
				error = true;
			}
			if (!error && list != null && list.size() != 0)
			{
		        m_smugMug = Bravazo.getInstance(this, list.get(0));
			}
			else
			{
				Intent intent2 = new Intent();
				intent2.setClass(this, SelectAlbumActivity.class);
				startActivity(intent2);
				this.finish();
				return;
			}
		}
		else
			return;
		
		// A fresh intent carrying the account and streams replaces the activity's intent, so the
		// fragment created below reads from it.
		Intent intent2 = new Intent().setClass(UploaderActivity.this, UploadPreparing.class);
		intent2.putExtra("account", m_smugMug.getAccount());
		if (intent.getExtras() != null)
		{
			Object objStream = intent.getExtras().get(android.content.Intent.EXTRA_STREAM);
			if (objStream instanceof Parcelable)
			{
				intent2.putExtra(android.content.Intent.EXTRA_STREAM, (Parcelable)objStream);
				prepare = true;
			}
			else if (objStream instanceof ArrayList<?>)
			{
				intent2.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, (ArrayList<Parcelable>)objStream);
				prepare = true;
			}
			if (intent.getBooleanExtra("performUpload", false))
				intent2.putExtra("performUpload", true);
			// merge the streams of the new intent with the ones already pending
			if (!intent.equals(this.getIntent()))
			{
				// Example: one Uri already pending plus one Uri shared now gives a two-item list;
				// a pending list gets the new item or items appended and is put on the new intent.
				Object mine = this.getIntent().getExtras().get(android.content.Intent.EXTRA_STREAM);
				if (mine instanceof Parcelable)
				{
					if (objStream instanceof ArrayList<?>)
					{
						((ArrayList)objStream).add(mine);
					}
					else if (objStream instanceof Parcelable)
					{
						ArrayList<Parcelable> list = new ArrayList<>();
						list.add((Parcelable)mine);
						list.add((Parcelable)objStream);
						intent2.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, list);
					}
				}
				else if (mine instanceof ArrayList<?>)
				{
					if (objStream instanceof Parcelable)
						((ArrayList)mine).add(objStream);
					else if (objStream instanceof ArrayList<?>)
						((ArrayList)mine).addAll((ArrayList)objStream);
					intent2.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, (ArrayList)mine);
				}
			}
		}
		this.setIntent(intent2);
		
		Intent intent3 = new Intent().setClass(this, UploadingActivity.class);
		intent3.putExtra("account", m_smugMug.getAccount());

		// Shared streams always lead to the preparing screen; otherwise saved manual-upload
		// failures or uploads held by the service lead to the uploading screen, and only when both
		// are empty is the preparing screen shown.
		if (prepare)
			showPrepareFragment();
		else
		{
			List<UploadData> retries = SyncService.readManualUploadFailures(this);
			if (retries != null && retries.size() > 0)
				showUploadingFragment();
			else
			{
				List<UploadData> data = m_service.getUploadData();
				if (data != null && data.size() > 0)
					showUploadingFragment();
				else
					showPrepareFragment();
			}
		}
    }

	/**
	 * Each call replaces the container with a new fragment instance; a commit failure, such as one
	 * after the state has been saved, is logged rather than thrown.
	 */
	public void showPrepareFragment()
	{
		try
		{
			this.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new UploadPreparing(), "uploadPreparing").commit();
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}
	}
	public void showUploadingFragment()
	{
		try
		{
			this.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new UploadingActivity(), "uploading").commit();
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}
	}

}
