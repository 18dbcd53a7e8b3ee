/*
 * Shows the comments on one photo, with a blurred copy of the photo as a backdrop, its title, a
 * link to its owner and a button for adding a comment. onCreate reads the comments, account,
 * album, image, photo id and local file path from the launching intent, gets the Bravazo instance
 * for the account and passes the comments to CommentAdapter. Tapping the owner link opens
 * ThumbnailActivity on an album built from the image's owner fields. When AddCommentActivity
 * returns OK, onActivityResult calls ImageContextMenu.showImageComments and keeps the returned
 * dialog in m_progressDialog, and stopProgress dismisses it on pause.
 */
package com.bravazo.flickfolio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.adapters.CommentAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.blurry.Blurry;

public class CommentsActivity extends AppCompatListActivity implements IProgress
{
	private Bravazo		m_bravazo = null;
	private SnapAlbum       m_album = null;
	private SnapImage       m_image = null;
	private MaterialDialog  m_progressDialog = null;

	
	public void onStart ()
	{
		super.onStart();
	}

	public void onStop ()
	{
		super.onStop();
	}	
	
	
	public void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
	}
	
	/**
	 * Replaces one URLSpan with a ClickableSpan over the same range and flags, so a tap opens the
	 * owner's album in this app and the span's URL is never used. The range and flags are read
	 * before removeSpan because a removed span no longer reports its position.
	 */
	protected void makeLinkClickable (SpannableStringBuilder strBuilder, final URLSpan span)
	{
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() 
		{
			public void onClick (View view) 
			{
				Intent finishIntent = new Intent();
				finishIntent.setClass(CommentsActivity.this, ThumbnailActivity.class);
				finishIntent.putExtra(Constants.PROPERTY_ACCOUNT, m_bravazo.getAccount());
				// The album is flagged "contact" and takes the image's "username", and its "owner"
				// value as the album id, so ThumbnailActivity gets an album keyed on the image
				// owner rather than on the album currently shown.
				SnapAlbum album = new SnapAlbum();
				album.put("contact", true);
				album.put("username", m_image.get("username"));
				album.put("id", m_image.get("owner"));
				finishIntent.putExtra(Constants.PROPERTY_ALBUM, album);
				CommentsActivity.this.startActivity(finishIntent);
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}


	/**
	 * Html.fromHtml turns the markup into spans, and every URLSpan across the full text is swapped
	 * by makeLinkClickable. LinkMovementMethod is needed so that taps on the text reach the
	 * ClickableSpan's onClick.
	 */
	protected void setTextViewHTML (TextView text, String html)
	{
	    CharSequence sequence = Html.fromHtml(html);
	    SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
	    URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);   
	    for(URLSpan span : urls) 
	    	makeLinkClickable(strBuilder, span);
	    text.setText(strBuilder);
	    text.setMovementMethod(LinkMovementMethod.getInstance());
	}

	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		View mainLayout = findViewById(R.id.mainLayout);
		// The "calibrate" preference is one inset applied to all four sides, and TVs also get 8 dp
		// scaled by SDKHelper added on top. For example, with calibrate 20 and a scaled value of
		// 16, the padding is 20, 36, 20, 20.
		int padding = prefs.getInt("calibrate", 0);
		int top = padding;
		if (SDKHelper.isTV(this))
			top += SDKHelper.scaleToDPI(this, 8);
		
		mainLayout.setPadding(padding, top, padding, padding);
		
		SDKHelper.homeUp(this);
		
		Intent intent = getIntent();
		final Object[]         comments = (Object []) intent.getSerializableExtra("comments");
		final Account   	   account = (Account) intent.getSerializableExtra(Constants.PROPERTY_ACCOUNT);
		m_album = (SnapAlbum) intent.getSerializableExtra(Constants.PROPERTY_ALBUM);
		// m_image must be present, because the title and owner lookups below call get on it
		// without a null check.
		m_image = (SnapImage) intent.getSerializableExtra(Constants.PROPERTY_IMAGE);
		final String	       photo = intent.getStringExtra("photo");
		m_bravazo = Bravazo.getInstance(this, account);
		final String		   filename = intent.getStringExtra("filename");
		
		ImageView iv = (ImageView) findViewById(R.id.image);
		// With no local file, the image view is hidden. If the file is present but cannot be
		// decoded, the view stays visible and empty. Otherwise the view shows the bitmap blurred
		// with radius 4 at sampling 8.
		if (filename != null)
		{
			Bitmap bitmap = BitmapFactory.decodeFile(filename);
			if (bitmap != null)
				Blurry.with(this).radius(4).sampling(8).from(bitmap).into(SDKHelper.getRenderscript(this), iv);
		}
		else
			iv.setVisibility(View.GONE);
	
		String title = (String) m_image.get("title");
		if (title != null)
		{
			TextView titleText = (TextView) findViewById(R.id.title);
			titleText.setText(title);
			titleText.setTextSize(20);
		}
		else
			findViewById(R.id.titleRow).setVisibility(View.GONE);
		
		String ownername = (String) m_image.get("ownername");
		if (ownername != null)
		{
			TextView ownerText = (TextView) findViewById(R.id.owner);
			// The href is left empty because makeLinkClickable replaces the span and ignores its
			// URL. Only the visible owner name matters.
			setTextViewHTML(ownerText, "&nbsp;by <a href=\"\">" + ownername + "</a>");
		}
		else
			findViewById(R.id.ownerRow).setVisibility(View.GONE);


		TextView tv = (TextView) findViewById(R.id.nocomments);
		// A null or empty comments array shows the "no comments" notice, and the adapter still
		// receives the same array, including null.
		if (comments == null || comments.length <= 0)
			tv.setVisibility(View.VISIBLE);
		else
			tv.setVisibility(View.GONE);
			
		
        Button add_button = (Button)findViewById(R.id.add);
        // Adding a comment is offered only when a local file path was supplied, and that path is
        // passed on to AddCommentActivity.
        if (filename == null)
        	add_button.setVisibility(View.GONE);
        add_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick (View v)
			{
				Intent intent = new Intent(CommentsActivity.this, AddCommentActivity.class);
		        intent.putExtra("account", account);
		        intent.putExtra("filename", filename);
		        intent.putExtra("photo", photo);
		        // Request code 1 is the value that onActivityResult checks before it reloads the
		        // comments.
		        startActivityForResult(intent, 1);						
			}					
		});
					        
		setListAdapter(new CommentAdapter(this, m_bravazo, comments));
		getListView().setFastScrollEnabled (false);
		SDKHelper.setFastScrollThumbColor(getListView(), getResources().getColor(R.color.accent));
		
		ReviewUtils.showInfo(this, SDKHelper.isTV(this), Constants.AMAZON_STORE);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Comments are reloaded only when AddCommentActivity returns RESULT_OK. The dialog
        // returned by showImageComments replaces any earlier one in m_progressDialog.
        if (resultCode == Activity.RESULT_OK && requestCode == 1)
        {
        	m_progressDialog = ImageContextMenu.showImageComments(this, m_bravazo, m_album, m_image);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }		

	public void stopProgress ()
	{
		if (m_progressDialog != null)
		{
			// Any exception from dismissing the dialog is caught and printed, so leaving the
			// screen cannot crash in this step.
			try {m_progressDialog.dismiss();} catch (Exception e) {e.printStackTrace();}
		}
	}
	/**
	 * IProgress hook that lets background work register its dialog here, so that stopProgress and
	 * onPause can dismiss it.
	 */
	public void setProgress (MaterialDialog dialog)
	{
		m_progressDialog = dialog;
	}
	protected void onPause ()
	{
		stopProgress();
		super.onPause();
	}
    
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// The toolbar's home/up button closes this screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	
	
}
