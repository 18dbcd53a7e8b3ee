/*
 * Fetches the people who favorited photo m_id through getFavorited on a background thread, then
 * builds a MaterialDialog on the main thread. An empty list gives a dialog with text only;
 * otherwise a ListView backed by FavoritedAdapter becomes the dialog's custom view. The activity
 * must also implement IProgress, because onPostExecute casts it to end the progress. Failures
 * become a UserException through TaskError and are shown instead of the dialog.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.IProgress;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.adapters.FavoritedAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;

import java.util.List;

/**
 * Fetches who marked a photo as a favorite and lists them in a dialog, each with their buddy
 * icon and the date; nobody yet is said so.
 */
public class ShowFavoritedAsyncTask extends CustomAsyncTask<Object, Void, List<SnapAlbum>>
{
	private final Activity	m_activity;
	private final Bravazo	m_bravazo;
	private final String	m_id;
	private UserException	m_exception	= null;

	public ShowFavoritedAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String id, String session)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_id = id;
	}

	@Override
	protected List<SnapAlbum> doInBackground(Object... params)
	{
		if (isCancelled())
			return null;
		try
		{
			return m_bravazo.getFavorited(m_activity, m_id);
		}
		catch (Throwable t)
		{
			m_exception = TaskError.unexpected("Exception during ShowFavoritedAsyncTask", t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(List<SnapAlbum> people)
	{
		((IProgress) m_activity).stopProgress();
		// Progress is stopped before this check so that a closing screen doesn't keep its spinner;
		// no dialog is built for a finishing screen.
		if (m_activity.isFinishing())
			return;
		if (m_exception != null)
		{
			TaskError.show(m_activity, m_exception);
			return;
		}
		MaterialDialog.Builder builder = new MaterialDialog.Builder(m_activity).title(R.string.showwhofavorited).positiveText(R.string.dialog_ok).positiveFocus(true);
		if (people.isEmpty())
			builder.content(R.string.nobody_has_favorited_this_photo);
		else
		{
			ListView list = new ListView(m_activity);
			// The adapter takes an array, so the list is copied into one of exactly its size.
			list.setAdapter(new FavoritedAdapter(m_activity, m_bravazo, people.toArray(new SnapAlbum[people.size()])));
			builder.customView(list, false);
		}
		MaterialDialog dialog = builder.build();
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		dialog.show();
	}
}
