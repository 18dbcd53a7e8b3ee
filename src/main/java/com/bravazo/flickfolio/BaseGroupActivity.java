/*
 * onCreate reads the account extra and builds the Bravazo the subclasses use. It wires list taps
 * and the context menu, shows the intro dialog, opens the progress dialog and starts the first
 * load without refresh. refresh opens a new dialog and loads again with refresh set. The
 * subclasses supply the four abstract steps; IProgress lets their load task close the dialog that
 * was opened here.
 */
package com.bravazo.flickfolio;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;

/**
 * Base of the screens that list the user's contacts or groups, each shown as an album. The layout
 * group holds the toolbar (actionbar) and the list (android:id/list). The load task of a screen
 * (launchAsyncLoad) sets the list's adapter, calls checkDialog and stopProgress; tapping an entry
 * opens it with launchAlbum.
 */
public abstract class BaseGroupActivity extends SnapCompatLockActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener {
	/**
	 * Protected so the subclasses' load and launch code can use the same instance.
	 */
	protected Bravazo m_smugMug = null;
	private MaterialDialog m_progressDialog = null;

	/** Called once the list is loaded, to explain an empty one. */
	public abstract void checkDialog();

	public abstract void displayIntroDialog();

	/** Starts the load task; refresh asks the service again instead of a stored copy. */
	public abstract void launchAsyncLoad(boolean refresh);

	public abstract void launchAlbum(SnapAlbum album);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grouplist);
		SDKHelper.homeUp(this);

		Account account = (Account) getIntent().getSerializableExtra(Constants.PROPERTY_ACCOUNT);
		m_smugMug = Bravazo.getInstance(this, account);

		getListView().setOnItemClickListener(this);
		registerForContextMenu(getListView());

		displayIntroDialog();
		// The dialog is opened before the load starts, so the task's stopProgress call finds it.
		m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.loading), true, false);
		launchAsyncLoad(false);
	}

	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	@Override
	public void refresh() {
		m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.loading), true, false);
		launchAsyncLoad(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter must hold SnapAlbum items; any other type fails this cast.
		launchAlbum((SnapAlbum) parent.getAdapter().getItem(position));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void stopProgress() {
		if (m_progressDialog != null) {
			try {
				m_progressDialog.dismiss();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setProgress(MaterialDialog progress) {
		m_progressDialog = progress;
	}

	@Override
	protected void onPause() {
		// The dialog is dismissed when the screen pauses, so it does not outlive the window.
		stopProgress();
		super.onPause();
	}
}
