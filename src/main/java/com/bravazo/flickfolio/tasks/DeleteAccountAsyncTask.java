/*
 * Runs on a worker thread in a fixed order: log the account's token out at the service, delete its
 * file, rewrite userAccounts, move currentUser if needed, drop invalid_grant, commit, and clear
 * the memory caches. onPostExecute then ends the progress and restarts the album list on top of
 * the task stack. Every step after reading the file runs even when the read or the logout fails.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.bravazo.flickfolio.IProgress;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.SelectAlbumActivity;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.operations.SnapBasicOperations;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.storage.AccountFile;

import java.util.List;
import java.util.StringTokenizer;

/**
 * Removes one account of the service: its account file and its name in userAccounts. A null user
 * is the default account (the file without a user suffix). When the removed account was the
 * current one, the first added account left becomes current, or the default when none is left.
 * The album list then starts again, under the current user; with no account left it asks for a
 * login.
 */
public class DeleteAccountAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private Activity	m_activity;
	private String		m_user;

	public DeleteAccountAsyncTask(Activity activity, String user)
	{
		m_activity = activity;
		m_user = user;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		// The user name is Uri-encoded into the suffix: user "a b" gives FILENAME + "_a%20b".
		String file = m_user == null ? AccountFile.FILENAME : AccountFile.FILENAME + "_" + Uri.encode(m_user);
		try
		{
			// Only the first account in the file is logged out; an empty list skips the logout.
			List<Account> accounts = AccountFile.read(m_activity.openFileInput(file));
			if (!accounts.isEmpty())
				SnapBasicOperations.logout(accounts.get(0).getOToken());
		}
		catch (Throwable t)
		{
			// A missing or unreadable file, or a failing logout, is only logged, so the local
			// removal still goes on.
			Bravazo.log("Account file " + file + " was not read.", t);
		}
		m_activity.deleteFile(file);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
		String left = null;
		String first = null;
		String stored = prefs.getString("userAccounts", null);
		if (stored != null)
		{
			// StringTokenizer treats each of the characters <, & and > as a separator and skips
			// empty pieces, so the marker between names yields only the names.
			StringTokenizer st = new StringTokenizer(stored, "<&&>");
			while (st.hasMoreTokens())
			{
				String name = st.nextToken();
				// A null m_user matches no name, so removing the default account keeps the whole
				// list.
				if (name.equals(m_user))
					continue;
				// The names kept are joined again with the same marker; first is the earliest one
				// kept.
				left = left == null ? name : left + "<&&>" + name;
				if (first == null)
					first = name;
			}
		}
		SharedPreferences.Editor editor = prefs.edit();
		// With no name left the key is removed rather than stored empty.
		if (left == null)
			editor.remove("userAccounts");
		else
			editor.putString("userAccounts", left);
		String current = prefs.getString("currentUser", null);
		// Null-safe match: removing the default account (null user) while no currentUser is stored
		// also counts as removing the current one.
		if (current == null ? m_user == null : current.equals(m_user))
		{
			if (first == null)
				editor.remove("currentUser");
			else
				editor.putString("currentUser", first);
		}
		editor.remove("invalid_grant");
		// Everything goes through the one editor, so the list and the current user are written
		// together.
		SDKHelper.commit(editor);
		Bravazo.clearMemoryCaches();
		return null;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		((IProgress) m_activity).stopProgress();
		Intent intent = new Intent(m_activity, SelectAlbumActivity.class);
		// CLEAR_TOP removes any activities above an existing SelectAlbumActivity; this activity is
		// then finished as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		m_activity.startActivity(intent);
		m_activity.finish();
	}
}
