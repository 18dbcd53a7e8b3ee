/*
 * Lets PreferenceActivity screens use AppCompat by forwarding content, menu, title, configuration
 * and lifecycle calls to one AppCompatDelegate. The delegate is made on first use. Each lifecycle
 * call reaches the framework first and the delegate after it, except onCreate, where the delegate
 * goes first. Screens call setSupportActionBar with their toolbar and then enableBackButton, as
 * they would on an AppCompatActivity.
 */
package com.bravazo.flickfolio;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of the settings screens: a preference screen read from XML (addPreferencesFromResource)
 * shown inside an AppCompat layout with its own toolbar as the action bar. AppCompat's delegate
 * does the action bar, menus and content view. The layout a screen sets holds the preference
 * list as a ListView with the id android:id/list.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

	private AppCompatDelegate mDelegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view factory and the delegate are set up before super.onCreate, so the views
		// inflated from then on go through AppCompat's inflater.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The delegate's post-create step runs after the framework's own, once the content is in
		// place.
		getDelegate().onPostCreate(savedInstanceState);
	}

	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	public void setSupportActionBar(Toolbar toolbar) {
		getDelegate().setSupportActionBar(toolbar);
	}

	/**
	 * Shows the up arrow in the toolbar; pressing it reaches onOptionsItemSelected as
	 * android.R.id.home, which the screens answer with finish().
	 */
	public void enableBackButton() {
		ActionBar actionBar = getSupportActionBar();
		// The action bar is null when no toolbar has been set and the theme gives none; the call
		// then does nothing.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	@Override
	public void setContentView(int layoutResID) {
		// Content is always placed through the delegate, so it sits inside AppCompat's decor with
		// the toolbar.
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().addContentView(view, params);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// The title is passed on to the delegate so the toolbar shows it too.
		getDelegate().setTitle(title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		super.onStart();
		getDelegate().onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The delegate is destroyed after the framework has run its own onDestroy.
		getDelegate().onDestroy();
	}

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}

	private AppCompatDelegate getDelegate() {
		if (mDelegate == null)
			mDelegate = AppCompatDelegate.create(this, null);
		return mDelegate;
	}
}
