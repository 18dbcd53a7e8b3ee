/*
 * Shows a search form, restores the last scope and sort from the default shared preferences, and
 * lets radio buttons change them. Pressing the search button saves both choices back. If the
 * trimmed text is not blank, it builds a SnapAlbum describing the query and opens
 * ThumbnailActivity with it. A progress dialog handed in through setProgress is dismissed when the
 * activity pauses.
 */
package com.bravazo.flickfolio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.storage.AccountFile;

public class SearchActivity extends SnapCompatLockActivity implements IProgress
{
    /**
     * Built in onCreate from the chosen account; its account is what gets forwarded to the
     * thumbnail screen.
     */
    private Bravazo		m_smugMug = null;
    private MaterialDialog m_progressDialog = null;
    /**
     * Values 0, 1 and 2 match the radio_all, radio_me and radio_contacts buttons, and the value is
     * persisted under searchScope.
     */
    private int			 m_scope = 0;
    /**
     * Holds the sort string sent with the search album and persisted under searchSort.
     */
    private String m_sort = "relevance";
	@Override
	public void onStart()
	{
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		setContentView(R.layout.search);
		SDKHelper.homeUp(this);
		Account account = (Account)getIntent().getSerializableExtra("account");
		if (account == null)
		{
			// If the intent doesn't contain an account, then use the first one
			// from the account list
			try
			{
				// If the file cannot be read or the list is empty, the exception is caught and
				// logged, and account stays null when passed to getInstance.
				account = AccountFile.read(SDKHelper.openFileInput(this, AccountFile.FILENAME)).get(0);
			}
			catch (Throwable t) { Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", t); }
		}
		
		EditText et = (EditText)findViewById(R.id.search);
		if (getIntent().getStringExtra("query") != null)
		{
			et.setText(getIntent().getStringExtra("query"));
			// Puts the cursor after the prefilled query, e.g. "cats" gives length 4 and a
			// selection of (4,4).
			int position = et.getText().length();
			et.setSelection(position, position);
		}
		
		m_smugMug = Bravazo.getInstance(this, account);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		RadioButton rb = (RadioButton)findViewById(R.id.radio_all);
		rb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_scope = 0;
			}
		});
		rb = (RadioButton)findViewById(R.id.radio_me);
		rb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_scope = 1;
			}
		});
		rb = (RadioButton)findViewById(R.id.radio_contacts);
		rb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_scope = 2;
			}
		});
		
		// Read after the listeners are attached. A stored value outside 0 to 2 checks no button
		// but still stays in m_scope.
		m_scope = prefs.getInt("searchScope", 0);
		if (m_scope == 0)
		{
			rb = (RadioButton)findViewById(R.id.radio_all);
			rb.setChecked(true);
		}
		else if (m_scope == 1)
		{
			rb = (RadioButton)findViewById(R.id.radio_me);
			rb.setChecked(true);
		}
		else if (m_scope == 2)
		{
			rb = (RadioButton)findViewById(R.id.radio_contacts);
			rb.setChecked(true);
		}

		rb = (RadioButton)findViewById(R.id.sort_relevance);
		rb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_sort = "relevance";
			}
		});
		rb = (RadioButton)findViewById(R.id.sort_interestingness);
		rb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_sort = "interestingness-desc";
			}
		});
		rb = (RadioButton)findViewById(R.id.sort_date);
		rb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_sort = "date-posted-desc";
			}
		});
		rb = (RadioButton)findViewById(R.id.sort_dateTaken);
		rb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_sort = "date-taken-desc";
			}
		});
		
		// An unrecognised stored string checks the relevance button, yet m_sort keeps that string
		// until a sort button is clicked.
		m_sort = prefs.getString("searchSort", "relevance");
		if (m_sort.equals("date-taken-desc"))
		{
			rb = (RadioButton)findViewById(R.id.sort_dateTaken);
			rb.setChecked(true);
		}
		else if (m_sort.equals("date-posted-desc"))
		{
			rb = (RadioButton)findViewById(R.id.sort_date);
			rb.setChecked(true);
		}
		else if (m_sort.equals("interestingness-desc"))
		{
			rb = (RadioButton)findViewById(R.id.sort_interestingness);
			rb.setChecked(true);
		}
		else
		{
			rb = (RadioButton)findViewById(R.id.sort_relevance);
			rb.setChecked(true);
		}
		
		if (SDKHelper.isNookHD())
		{
			findViewById(R.id.search).setBackgroundColor(getResources().getColor(android.R.color.white));
			((EditText)findViewById(R.id.search)).setTextColor(getResources().getColor(android.R.color.black));
		}

		Button bt = (Button)findViewById(R.id.searchButton);
		bt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Choices are saved before the blank-text check, so they persist even when no
				// search is started.
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("searchScope", m_scope);
				edit.putString("searchSort", m_sort);
				SDKHelper.commit(edit);

				EditText et = (EditText)findViewById(R.id.search);
				// Text that is empty or only whitespace starts nothing.
				if (!et.getText().toString().trim().equals(""))
				{
					SnapAlbum sa = new SnapAlbum();
					sa.put("tags", et.getText().toString().trim());
					sa.put("search", true);
					sa.put("scope", m_scope);
					sa.put("sort", m_sort);
					// The id joins the encoded query, the scope and the sort. For example, "red
					// car" with scope 1 and relevance gives "SEARCHred%20car1relevance", so each
					// combination gets a distinct id.
					sa.put("id", "SEARCH" + Uri.encode(et.getText().toString().trim()) + m_scope + m_sort);
					final Intent intent = new Intent();
					intent.setClass(SearchActivity.this, ThumbnailActivity.class);
					intent.putExtra("account", m_smugMug.getAccount());
					intent.putExtra("album", sa);
					// Started with request code 202 and passes the account along so the thumbnail
					// screen uses the same one.
					startActivityForResult(intent, 202);
				}
			}
		});
		
		bt.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				// Hides the soft keyboard whenever the search button gains or loses focus; a null
				// service is skipped.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(view.getWindowToken(),0);
			}
		});
	}

	@Override
	public void stopProgress()
	{
		// Clearing the field after dismissing makes repeated calls no-ops. A failing dismiss is
		// only printed.
		if (m_progressDialog != null)
		{
			try
			{
				m_progressDialog.dismiss();
			}
			catch (Exception e) { e.printStackTrace(); }
			m_progressDialog = null;
		}
	}
	
	@Override
	public void setProgress(MaterialDialog dialog) { m_progressDialog = dialog; }
	
    @Override
	protected void onPause()
	{
		// Dismisses any open progress dialog before the superclass pause runs.
		stopProgress();
		super.onPause();
	}
		
    @Override
	protected void onResume()
	{
		super.onResume();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action bar home arrow closes the screen, just like the cancel button.
            case android.R.id.home:
                finish();
                return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
}
