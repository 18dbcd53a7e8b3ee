/*
 * Lets the user search for a place by name, lists the matches and stores the chosen one as the
 * weather location. search trims the query, keeps only the text before the first comma, opens a
 * progress dialog and passes the query, the list view and this activity to
 * SnapWeatherOperations.updateLocations. The activity's progress interfaces let that operation
 * replace or dismiss the dialog. A tapped row is written to default shared preferences under the
 * weather keys, and the activity then finishes.
 */
package com.bravazo.flickfolio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.IStopProgress;
import com.bravazo.sharedlibrary.weather.Geolocation;
import com.bravazo.sharedlibrary.weather.SnapWeatherOperations;

public class GeolocationLookupActivity extends SnapCompatLockActivity implements IProgress, AdapterView.OnItemClickListener, IStopProgress {
    public MaterialDialog m_progressDialog = null;

    private EditText mSearchField = null;
    private ListView mListView = null;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.geolookup);
        setTitle(R.string.location);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        mSearchField = (EditText) findViewById(R.id.search);
        // Any editor action, such as the keyboard's enter or search key, runs search and is
        // consumed.
        mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search();
                return true;
            }
        });

        View searchButton = findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        mListView = (ListView) findViewById(R.id.listview);
        // The list starts hidden; onItemClick reads the tapped row back from its adapter.
        mListView.setVisibility(View.GONE);
        mListView.setOnItemClickListener(this);
        mListView.setFastScrollEnabled(false);
        SDKHelper.setFastScrollThumbColor(mListView, getResources().getColor(R.color.accent));

        SDKHelper.homeUp(this);

        mSearchField.requestFocus();
    }

    public void search() {
        String searchString = mSearchField.getText().toString().trim();
        int comma = searchString.indexOf(',');
        // "Paris, France" becomes "Paris"; a leading comma, as in ",Paris", is kept because the
        // index must be above 0.
        if ( comma > 0)
            searchString = searchString.substring(0, comma);

        // Any earlier dialog is dismissed first, so only one progress dialog is tracked.
        stopProgress();
        m_progressDialog = MyProgressDialog.show(GeolocationLookupActivity.this, getResources().getString(R.string.app_name), getResources()
                .getString(R.string.loading), true, false);

        // This activity is passed in, and it implements the progress interfaces used to end the
        // dialog.
        SnapWeatherOperations.updateLocations(searchString, mListView, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void stopProgress() {
        // Can be called repeatedly; a failing dismiss is printed and the reference is cleared
        // anyway.
        if (m_progressDialog != null) {
            try {
                m_progressDialog.dismiss();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            m_progressDialog = null;
        }
    }

    @Override
    public void setProgress(MaterialDialog progressDialog) {
        Bravazo.log("SelectAlbumActivity::set progressDialog " + m_progressDialog);
        // Replaces the tracked dialog without dismissing the previous one.
        m_progressDialog = progressDialog;
    }

    @Override
    protected void onPause() {
        // Dismissed on pause so the dialog does not outlive the visible activity.
        stopProgress();
        super.onPause();
    }

    @Override
    protected void onResume() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        View main = findViewById(R.id.mainLayout);
        if (main != null) {
            // Padding comes from the "calibrate" preference (default 0) on all sides, and TV adds
            // 8 scaled dp on top; calibrate 10 on a TV gives 10 on each side and 10 plus the
            // scaled 8 on top.
            int size = preferences.getInt("calibrate", 0);
            int top = SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0;
            main.setPadding(size, size + top, size, size);
        }

        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // The row is cast to Geolocation; latitude and longitude are narrowed to float, and apply
        // writes asynchronously before finish.
        Geolocation practice = (Geolocation) ((BaseAdapter) mListView.getAdapter()).getItem(position);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GeolocationLookupActivity.this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("weatherLocation", SnapWeatherOperations.cityName(practice));
        editor.putString("weatherCountry", practice.getCountry());
        editor.putFloat("weatherLat", (float) practice.getLat());
        editor.putFloat("weatherLon", (float) practice.getLon());
        editor.apply();
        finish();
    }
}
