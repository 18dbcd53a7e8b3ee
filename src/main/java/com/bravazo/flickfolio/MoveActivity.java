/*
 * Picks the album that selected photos are moved or copied to. onCreate reads the source album,
 * the "add" flag and the photo array. loadTargets then fetches the root albums in the background.
 * isTarget filters them, and m_targets and the title list are filled in the same order, so a
 * tapped row's position is the index of its album. A tap shows a progress dialog and starts
 * MoveAsyncTask, with !m_add as the move flag.
 */
package com.bravazo.flickfolio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.tasks.CustomAsyncTask;
import com.bravazo.flickfolio.tasks.MoveAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's own albums; tapping one moves the "image" photos there from "album", or adds
 * them to it when the "add" extra is set (MoveAsyncTask, which closes this screen with RESULT_OK).
 */
public class MoveActivity extends SnapCompatLockActivity implements IProgress {
	private Bravazo			m_bravazo			= null;
	private SnapAlbum		m_album				= null;
	private SnapImage[]		m_images			= null;
	private boolean			m_add				= false;
	/**
	 * Parallel to the list rows; it is filled only in loadTargets' onPostExecute.
	 */
	private List<SnapAlbum>	m_targets			= new ArrayList<SnapAlbum>();
	private MaterialDialog	m_progressDialog	= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.move);
		SDKHelper.homeUp(this);

		Intent intent = getIntent();
		m_bravazo = Bravazo.getInstance(this, (Account) intent.getSerializableExtra("account"));
		m_album = (SnapAlbum) intent.getSerializableExtra("album");
		m_add = intent.getBooleanExtra("add", false);
		// The images come as an Object[] (List.toArray), each a SnapImage.
		Object[] images = (Object[]) intent.getSerializableExtra("image");
		m_images = new SnapImage[images.length];
		for (int i = 0; i < images.length; i++)
			m_images[i] = (SnapImage) images[i];
		setTitle(m_add ? R.string.copyphoto : R.string.movephoto);
		((TextView) findViewById(R.id.message)).setText(R.string.selecttargetalbum);

		ListView list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SnapAlbum target = m_targets.get(position);
				MaterialDialog progress = MyProgressDialog.show(MoveActivity.this, getString(R.string.app_name), getString(m_add ? R.string.copying : R.string.moving), true, false);
				m_progressDialog = progress;
				// !m_add means "move": the photos are removed from m_album, not just added to
				// target.
				new MoveAsyncTask(MoveActivity.this, m_bravazo, m_album, target, m_images, !m_add, progress).execute();
			}
		});
		loadTargets();
	}

	/** Albums that photos can be put in: the user's own photosets, except the one they are in. */
	static boolean isTarget(SnapAlbum album, SnapAlbum original) {
		Object id = album.get(SnapAlbum.PROP_ID);
		if (id == null || SnapAlbumOperations.isOtherAlbum(album))
			return false;
		if (SnapAlbum.PHOTOSTREAM.equals(id) || SnapAlbum.NOSET.equals(id) || SnapAlbum.POPULAR.equals(id) || SnapAlbum.SEARCH.equals(id))
			return false;
		return original == null || !id.equals(original.get(SnapAlbum.PROP_ID));
	}

	private void loadTargets() {
		m_progressDialog = MyProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading), true, false);
		// The background step returns either the albums or a UserException. onPostExecute tells
		// the two apart with instanceof, so it needs only one result type.
		new CustomAsyncTask<Object, Void, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					return m_bravazo.getRealRootAlbums(MoveActivity.this, 0, false);
				} catch (UserException e) {
					return e;
				} catch (Throwable t) {
					Bravazo.log("Exception while loading albums", t);
					return new UserException(R.string.error_unexpected, t);
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				stopProgress();
				if (result instanceof UserException) {
					Constants.showOKDialog(MoveActivity.this, R.string.dialog_error, ((UserException) result).getResourceText());
					return;
				}
				List<String> titles = new ArrayList<String>();
				for (SnapAlbum album : (SnapAlbum[]) result) {
					if (isTarget(album, m_album)) {
						m_targets.add(album);
						titles.add((String) album.get(SnapAlbum.PROP_TITLE));
					}
				}
				((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<String>(MoveActivity.this, android.R.layout.simple_list_item_1, titles));
				// The empty message appears only when no album passes isTarget.
				findViewById(R.id.emptyfolder).setVisibility(titles.isEmpty() ? View.VISIBLE : View.GONE);
			}
		}.execute();
	}

	public void stopProgress() {
		if (m_progressDialog != null) {
			try { m_progressDialog.dismiss(); } catch (Throwable t) { Bravazo.log("", t); }
			m_progressDialog = null;
		}
	}

	public void setProgress(MaterialDialog progress) {
		m_progressDialog = progress;
	}

	@Override
	protected void onPause() {
		stopProgress();
		super.onPause();
	}
}
