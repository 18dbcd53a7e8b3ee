/*
 * doInBackground settles the token and secret, checks them and stores the account; onPostExecute
 * then closes the login screen. With a verifier, the request token is exchanged through
 * SnapBasicOperations.getAccessToken, and the token, secret and user name from the reply are used.
 * Without one (the four-argument constructor), the given code and secret are taken as they are.
 * Every failure ends as a UserException in m_exception, unexpected ones as error_unexpected, and
 * nothing is stored once any step fails.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.IProgress;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.TVLoginActivity;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.operations.SnapBasicOperations;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Ends a login: trades the authorized request token (token, verifier and the request token's
 * secret) for the account's access token, checks it by asking the service for the account's
 * owner, and writes the account to the current user's account file. Adding an account first makes
 * its user name the current user, listed in userAccounts, so it gets a file of its own; a plain or
 * repeated login replaces the current user's account. A tester code from the TV link server is an
 * access token already. The login screen then closes with RESULT_OK, or shows the error and
 * closes with RESULT_CANCELED.
 */
public class LoginAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private Activity		m_activity;
	private String			m_token;
	private String			m_verifier;
	private String			m_secret;
	/**
	 * m_tv and m_edit only choose the analytics event on success; m_add decides whether the
	 * account is stored under a new current user.
	 */
	private boolean			m_tv;
	private boolean			m_add;
	private boolean			m_edit;
	private UserException	m_exception	= null;

	/**
	 * The tester path: with no verifier the exchange is skipped, and no account is ever added this
	 * way.
	 */
	public LoginAsyncTask(Activity activity, String code, String secret, boolean tv)
	{
		this(activity, code, null, secret, tv, false, false);
	}

	public LoginAsyncTask(Activity activity, String oToken, String oVerifier, String oSecret, boolean tv, boolean add, boolean edit)
	{
		m_activity = activity;
		m_token = oToken;
		m_verifier = oVerifier;
		m_secret = oSecret;
		m_tv = tv;
		m_add = add;
		m_edit = edit;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		try
		{
			String token = m_token;
			String secret = m_secret;
			String name = null;
			if (m_verifier != null)
			{
				Map<String, String> reply;
				try
				{
					// The reply is read as a map of parameters; a key it lacks gives null and ends
					// in error_login below.
					reply = TVLoginActivity.parseParameters(SnapBasicOperations.getAccessToken(m_token, m_verifier, m_secret));
				}
				catch (UserException e)
				{
					// Online, a refused exchange is a refused login; offline the connection error stays.
					if (!SDKHelper.isConnected(m_activity))
						throw e;
					throw new UserException(R.string.error_login, e);
				}
				token = reply.get("oauth_token");
				secret = reply.get("oauth_token_secret");
				name = reply.get("username");
			}
			// Covers both paths: an exchange whose reply lacks either value, and a tester login
			// given no secret.
			if (token == null || secret == null)
				throw new UserException(R.string.error_login);
			Account account = new Account(token, secret);
			// A Bravazo instance built for the new account asks for its owner; a null owner stops
			// the login before anything is stored.
			String owner = SnapBasicOperations.getOwner(m_activity, Bravazo.getInstance(m_activity, account), token, secret);
			if (owner == null)
				throw new UserException(R.string.error_login);
			// The alias is chosen only when adding: the user name from the exchange, URL-decoded,
			// or else the owner found above. A plain login passes null and writes to the current
			// user's file. Example: a username of "jo%20b" becomes "jo b".
			store(m_activity, account, m_add ? (name != null ? Uri.decode(name) : owner) : null);
		}
		catch (UserException e)
		{
			m_exception = e;
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception during login", t);
			m_exception = new UserException(R.string.error_unexpected, t);
		}
		return null;
	}

	/**
	 * With an alias (an added account) the alias becomes the current user first, so that the
	 * account goes to that user's file. The names in userAccounts are split at '<', '&' and '>',
	 * so an alias keeps none of them.
	 */
	private static void store(Context context, Account account, String alias) throws Throwable
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		if (alias != null)
		{
			// Example: the alias "a<b&c" becomes "abc", so it stays one token when the list is
			// split.
			alias = alias.replaceAll("[<&>]", "");
			String accounts = prefs.getString("userAccounts", null);
			boolean listed = false;
			if (accounts != null)
			{
				StringTokenizer st = new StringTokenizer(accounts, "<&&>");
				while (st.hasMoreTokens())
					listed |= st.nextToken().equals(alias);
			}
			// Adding the same alias again keeps a single entry, but it still becomes the current
			// user.
			if (!listed)
				editor.putString("userAccounts", accounts == null ? alias : accounts + "<&&>" + alias);
			editor.putString("currentUser", alias);
			Bravazo.clearMemoryCaches();
		}
		// The pending login state is removed before the account file is written, including the
		// o-secret kept by the TV code step.
		editor.remove("invalid_grant");
		editor.remove("o-token");
		editor.remove("o-secret");
		SDKHelper.commit(editor);

		List<Account> accounts = new ArrayList<Account>();
		accounts.add(account);
		// The file is written with a list holding just this account.
		AccountFile.write(SDKHelper.openFileOutput(context, AccountFile.FILENAME, Context.MODE_PRIVATE), accounts);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		((IProgress) m_activity).stopProgress();
		// A cancelled login neither closes the screen nor reports anything; the progress is still
		// stopped first.
		if (isCancelled())
			return;
		if (m_exception == null)
		{
			Analytics.logEvent(m_tv ? "login_tv_completed" : (m_edit ? "login_again_completed" : "login_completed"));
			m_activity.setResult(Activity.RESULT_OK);
			m_activity.finish();
			return;
		}
		DialogInterface.OnClickListener close = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				m_activity.setResult(Activity.RESULT_CANCELED);
				m_activity.finish();
			}
		};
		// A message from exceptionMessage, when there is one, takes precedence over the
		// exception's own resource text; both dialogs close the screen as cancelled.
		String msg = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
		if (msg != null)
			SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), msg, close);
		else
			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), close);
	}
}
