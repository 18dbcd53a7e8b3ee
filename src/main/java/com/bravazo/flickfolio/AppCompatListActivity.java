/*
 * Each accessor looks the list up by id on every call, so the layout must be set first. Before
 * that, getListView returns null and the other two throw.
 */
package com.bravazo.flickfolio;

import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An AppCompat screen built around one list, as ListActivity is: the layout it sets holds a
 * ListView with the id android:id/list.
 */
public abstract class AppCompatListActivity extends AppCompatActivity {

	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	public ListAdapter getListAdapter() {
		return getListView().getAdapter();
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}
}
