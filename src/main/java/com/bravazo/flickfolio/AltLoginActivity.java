/*
 * Two entry points lead into one flow. onCreate begins a new login, or goes straight to callback
 * when the callback URI opened it; onNewIntent does the same for an instance that is already
 * running. start's background half stores the request token, secret and add flag in prefs, and its
 * UI half opens the browser. callback checks the returned URI against the stored token, then hands
 * the token, verifier and stored secret to LoginAsyncTask together with this screen.
 * m_requestToken marks an instance that has sent the user on, which onResume uses. The retry
 * button simply runs start again.
 */
package com.bravazo.flickfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.http.ServiceHost;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.operations.SnapBasicOperations;
import com.bravazo.flickfolio.tasks.CustomAsyncTask;
import com.bravazo.flickfolio.tasks.LoginAsyncTask;
import com.bravazo.sharedlibrary.Analytics;

import java.util.Map;

/**
 * Browser login. It asks the service for a request token, keeps the token and its secret in the
 * prefs o-token and o-secret (they outlive this screen while the browser is in front), and opens
 * the service's authorize page in the browser. Once the user allows the app, the browser opens
 * the flickfolio://oauth callback (an intent filter of this screen), and LoginAsyncTask trades it
 * for the account's token; this screen then closes with RESULT_OK, which the caller reads under
 * request code 201. Extras: "add" adds an account, "account" logs in again to the current one.
 */
public class AltLoginActivity extends AppCompatActivity implements IProgress
{
	/**
	 * The URL goes through ServiceHost.of before it is opened.
	 */
	public static String AUTHORIZE_URL = "https://www.flickr.com/services/oauth/authorize";

	private MaterialDialog m_progressDialog = null;
	/**
	 * The flag is also stored as o-add, so a callback that lands in a new instance without the
	 * "add" extra still knows it.
	 */
	private boolean m_add = false;
	/**
	 * Stays null until the browser has been opened or a callback has been accepted.
	 */
	private String m_requestToken = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.altlogin);
		m_add = getIntent().getBooleanExtra("add", false);
		findViewById(R.id.retry).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				start();
			}
		});
		// Started by the browser's callback (when the browser opened it anew), it only ends the login.
		if (getIntent().getData() == null)
			start();
		else
			callback(getIntent().getData());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (intent.getData() != null)
			callback(intent.getData());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The callback went to another instance, which has ended the login: this one answers the caller.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Finishing needs all three: this instance has started a login, no dialog of its own is
		// showing (its own login is not still running), and the o-token pref has been cleared.
		if (m_requestToken != null && m_progressDialog == null && prefs.getString("o-token", null) == null)
		{
			setResult(RESULT_OK);
			finish();
		}
	}

	private void start()
	{
		message(R.string.login_authenticating);
		setProgress(MyProgressDialog.show(this, getString(R.string.settings_account), getString(R.string.login_authenticating), true, true));
		new CustomAsyncTask<Object, Void, String>()
		{
			private UserException m_exception = null;

			@Override
			protected String doInBackground(Object... params)
			{
				try
				{
					// Both the token and its secret must be in the response, otherwise the attempt
					// fails with error_login.
					Map<String, String> token = TVLoginActivity.parseParameters(SnapBasicOperations.getRequestToken(false));
					if (token.get("oauth_token") == null || token.get("oauth_token_secret") == null)
						throw new UserException(R.string.error_login);
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AltLoginActivity.this).edit();
					editor.putString("o-token", token.get("oauth_token"));
					editor.putString("o-secret", token.get("oauth_token_secret"));
					editor.putBoolean("o-add", m_add);
					// commit writes synchronously on this background thread. The prefs are
					// therefore saved before onPostExecute opens the browser, and a callback can
					// be checked against them even in a new instance.
					editor.commit();
					return token.get("oauth_token");
				}
				catch (UserException e)
				{
					m_exception = e;
				}
				// A null return means failure, and m_exception then holds the reason.
				return null;
			}

			@Override
			protected void onPostExecute(String token)
			{
				stopProgress();
				if (token == null)
				{
					// The error replaces the message text, and the retry button can start a new
					// attempt.
					message(m_exception.getResourceText());
					return;
				}
				m_requestToken = token;
				message(R.string.login_description);
				Analytics.logEvent("login_browser_open");
				// The token is URI-encoded into the query: for example "ab c" becomes "ab%20c",
				// giving "?oauth_token=ab%20c&perms=delete".
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ServiceHost.of(AUTHORIZE_URL) + "?oauth_token=" + Uri.encode(token) + "&perms=delete")));
			}
		}.execute();
	}

	/**
	 * Takes the callback only when it answers the request token this login asked for and carries
	 * a verifier; any other is refused with the login error.
	 */
	private void callback(Uri data)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String token = data.getQueryParameter("oauth_token");
		String verifier = data.getQueryParameter("oauth_verifier");
		// A URI from an earlier attempt fails the last test once start has stored a newer o-token,
		// and so does a URI with an empty verifier.
		if (!"flickfolio".equals(data.getScheme()) || !"oauth".equals(data.getHost()) || token == null || verifier == null
				|| verifier.isEmpty() || !token.equals(prefs.getString("o-token", null)))
		{
			Bravazo.log("Login callback refused: " + data);
			message(R.string.error_login);
			return;
		}
		// Once set, the token shows that this instance has taken the callback. onResume still
		// waits while this instance's dialog is showing.
		m_requestToken = token;
		message(R.string.loggingin);
		setProgress(MyProgressDialog.show(this, getString(R.string.settings_account), getString(R.string.loggingin), true, false));
		// The add flag comes from prefs, falling back to the extra. Having the "account" extra
		// tells the task this is a login to an existing account.
		new LoginAsyncTask(this, token, verifier, prefs.getString("o-secret", null), false,
				prefs.getBoolean("o-add", m_add), getIntent().hasExtra("account")).execute();
	}

	private void message(int text)
	{
		((TextView) findViewById(R.id.message)).setText(text);
	}

	@Override
	public void stopProgress()
	{
		if (m_progressDialog != null)
		{
			try
			{
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				Bravazo.log("", e);
			}
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog progress)
	{
		// The previous dialog is dismissed so only one stays on screen.
		stopProgress();
		m_progressDialog = progress;
	}

	@Override
	protected void onDestroy()
	{
		stopProgress();
		super.onDestroy();
	}
}
