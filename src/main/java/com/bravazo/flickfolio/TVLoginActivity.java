/*
 * Runs a device-code login shown on a TV or phone. onCreate shows a progress dialog and starts
 * LoginTVAsyncTask. displayDeviceCode shows the code, plus a QR code on TVs, and starts a Timer
 * that polls the check endpoint through completed. Polling ends when the server answers with OAuth
 * tokens or a tester code, or when the configured expiry passes. A successful check starts
 * LoginAsyncTask on the UI thread, and onActivityResult forwards the result and finishes. The
 * endpoint domain and the poll delay, repeat and expiry in seconds come from RemoteConfig.
 */
package com.bravazo.flickfolio;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import chtgupta.qrutils.qrview.ErrorCorrection;
import chtgupta.qrutils.qrview.QRParams;
import chtgupta.qrutils.qrview.QRView;
import chtgupta.qrutils.qrview.QRViewListener;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.LoginAsyncTask;
import com.bravazo.flickfolio.tasks.LoginTVAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.CrashlyticUtils;
import com.bravazo.sharedlibrary.HttpUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.SystemUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class TVLoginActivity extends AppCompatActivity implements IProgress
{
	/**
	 * Static defaults, overwritten in every onCreate with the RemoteConfig "tv_login_domain" plus
	 * "/check" or "/device".
	 */
	public static String CHECK_URL = "https://www.tvlink.example/check";
	public static String DEVICE_URL = "https://www.tvlink.example/device";
	
	
	private MaterialDialog m_progressDialog = null;
	private TimerTask m_timerTask = null;

	
	
	/**
	 * Set when the code is displayed; the timer measures expiry from this time.
	 */
	private long m_startTime = 0;
	/**
	 * m_add comes from the "add" extra. m_edit is never set in this class, and both are passed to
	 * LoginAsyncTask.
	 */
	public boolean m_add = false;
	public boolean m_edit = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		DEVICE_URL = RemoteConfig.string("tv_login_domain") + "/device";
		CHECK_URL = RemoteConfig.string("tv_login_domain") + "/check";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tvlogin);

		SystemUtils.enableEdgeToEdge(this);

		// On TVs the screen stays on while the code is shown; phones get a different label telling
		// the user what to do.
		if (SDKHelper.isTV(this))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
		{
			TextView tv = findViewById(R.id.code_label);
			tv.setText(com.bravazo.sharedlibrary.R.string.tvlogin_phone);
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			m_add = intent.getBooleanExtra("add", false);
		}
		m_progressDialog = MyProgressDialog.show(this, "", getResources().getString(R.string.retrieving_code), true, false);
		
		LoginTVAsyncTask x = new LoginTVAsyncTask(this);
		x.execute();
	}
	
	public void displayDeviceCode(final String code)
	{
		m_startTime = System.currentTimeMillis();
		findViewById(R.id.layout).setVisibility(View.VISIBLE);
		TextView tv = findViewById(R.id.code);
		tv.setText(code);
		final LinearLayout qrLayout = findViewById(R.id.qrlayout);
		if (SDKHelper.isTV(this))
		{
			QRView qrView = new QRView(this);

			qrLayout.addView(qrView);
			qrView.setSize(280, QRParams.DP);
			qrView.setErrorCorrectionLevel(ErrorCorrection.M);
			qrView.setQRForegroundColor(Color.BLACK);
			qrView.setQRBackgroundColor(Color.WHITE);
			// The QR payload is the device page with the code appended as a query parameter,
			// without URL encoding.
			String data = DEVICE_URL + "?code=" + code;
			qrView.setData(data);
			qrView.addListener(new QRViewListener()
			{
				@Override
				public void onQRGenerating()
				{
				}

				@Override
				public void onQRGenerated(Bitmap bitmap)
				{
					// The QR layout becomes visible only once a bitmap is generated, and is hidden
					// if generation fails.
					qrLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onError()
				{
					Bravazo.log("Unable to generate qr code");
					qrLayout.setVisibility(View.GONE);
				}

				@Override
				public void onQRInitiated()
				{
				}
			});
			qrView.build();
		}
		else
			qrLayout.setVisibility(View.GONE);

		// poll the server until the code is confirmed or expires
		m_timerTask = new TimerTask()
		{
			public void run()
			{
				// Runs on the Timer thread. An offline tick shows a toast and returns before the
				// expiry check, so the code cannot time out while offline.
				if (!SDKHelper.isConnected(TVLoginActivity.this))
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(TVLoginActivity.this, R.string.offline_warning, Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				if (completed(code))
				{
					m_timerTask.cancel();
					return;
				}
				// Example: a "tv_login_expire" of 600 shows the timeout dialog on the first
				// online, unconfirmed tick more than 600,000 ms after display. Tapping OK finishes
				// the activity.
				if (System.currentTimeMillis() - m_startTime > RemoteConfig.number("tv_login_expire")*1000L)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							String message = getResources().getString(com.bravazo.sharedlibrary.R.string.tvtimeout) + CrashlyticUtils.dialogSupportCode(TVLoginActivity.this);
							SharedConstants.okDialog(TVLoginActivity.this, getResources().getString(R.string.app_name), message, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									finish();
								}
							});
						}
					});
					m_timerTask.cancel();
				}
			}
		};
		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (prefs.getBoolean("introDialog", true))
			Analytics.logEvent("login_tv_start");

		// The delay and period come from RemoteConfig in seconds and are converted to
		// milliseconds.
		new Timer().scheduleAtFixedRate(m_timerTask, RemoteConfig.number("tv_login_delay")*1000L, RemoteConfig.number("tv_login_repeat")*1000L);
	}
	
	/**
	 * Runs on the Timer thread and returns true once a login has been handed to the UI thread. An
	 * empty response returns false, and any exception is logged and returns false, so polling
	 * continues.
	 */
	public boolean completed(String code)
	{
		try
		{
			String s = HttpUtils.postForm(CHECK_URL, new HashMap<String, String>(), "code=" + code);
			if (!s.isEmpty())
			{
				Map<String, String> map = parseParameters(s);
				// A "tester" parameter takes precedence and logs in with that code instead of
				// OAuth tokens.
				final String tester = map.get("tester");
				if (tester != null)
				{
					map.put("code", tester);
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							loginTester(tester, "YOUR_TESTER_SECRET");
						}
					});
					return true;

				}
				// Expects "oauth_token" before "oauth_verifier", separated by one character.
				// Example: "oauth_token=abc&oauth_verifier=xyz" gives oidx 0 and vidx 16, so the
				// token is substring(12,15) = "abc" and the verifier is substring(31) = "xyz".
				int oidx = s.indexOf("oauth_token=");
				int vidx = s.indexOf("oauth_verifier=");
				final String oToken = s.substring(oidx+12, vidx - 1);
				final String oVerifier = s.substring(vidx+15);

				SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				if (prefs.getBoolean("introDialog", true))
					Analytics.logEvent("login_tv_completed_code");
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TVLoginActivity.this);
						// The secret is read from the "o-secret" preference and may be null if it
						// was never stored.
						String oSecret = preferences.getString("o-secret", null);
						login(oToken, oVerifier, oSecret);
					}
				});
				return true;
			}
			
		}
		catch (Throwable t)
		{
			SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			if (prefs.getBoolean("introDialog", true))
				Analytics.logEvent("login_tv_code_exception");
			Bravazo.log("", t);
		}


		return false;
	}

	@Override
	public void stopProgress()
	{
		// Can be called repeatedly; the field is cleared so later calls do nothing, and a failed
		// dismiss is only printed.
		if (m_progressDialog != null)
		{
			try
			{
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			m_progressDialog = null;
		}

	}
	
	@Override
	public void setProgress(MaterialDialog progress)
	{
		m_progressDialog = progress;
	}
	
	/**
	 * Whatever activity returns, its result code and data are passed back to the caller and this
	 * screen closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		stopProgress();
		setResult(resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);

		finish();
	}
	
	
	@Override
	public void onBackPressed()
	{
		// Back only asks for confirmation. Answering yes cancels polling and finishes; answering
		// no leaves polling running.
		final SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (prefs.getBoolean("introDialog", true))
			Analytics.logEvent("login_tv_back");
		MaterialDialog progressDialog = new MaterialDialog.Builder(this)
				.title(R.string.connect)
				.content(com.bravazo.sharedlibrary.R.string.tv_login_warning)
				.positiveText(R.string.dialog_yes)
				.onPositive( new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which)
					{
						if (prefs.getBoolean("introDialog", true))
							Analytics.logEvent("login_tv_back_yes");
						if (m_timerTask != null)
							m_timerTask.cancel();
						finish();
					}
				})
				.negativeText(R.string.dialog_no)
				.negativeFocus(true)
				.build();

		Window window = progressDialog.getWindow();
		window.setBackgroundDrawableResource(R.drawable.dialog_corners);
		progressDialog.show();

	}

	@Override
	protected void onPause()
	{
		// Analytics records a pause only when the activity is not finishing. The progress dialog
		// is dismissed on every pause.
		if (!isFinishing())
		{
			SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			if (prefs.getBoolean("introDialog", true))
				Analytics.logEvent("login_tv_pause");
		}
		stopProgress();
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		if (m_timerTask != null)
			m_timerTask.cancel();
		stopProgress();
		super.onDestroy();
	}
	
	/**
	 * Splits on '&', then on '='. Example: "a=1&b=2&c" gives {a=1, b=2}, dropping "c" for lacking
	 * a value; "k=x=y" stores only "x", and a repeated key keeps its last value.
	 */
	public static Map<String, String> parseParameters(String param)
	{
		StringTokenizer st = new StringTokenizer(param, "&");
		
		Map<String, String> map = new HashMap<String, String>();
		while (st.hasMoreElements())
		{
			String val = st.nextToken();
			StringTokenizer st2 = new StringTokenizer(val, "=");
			if (st2.hasMoreElements())
			{
				String key = st2.nextToken();
				if (st2.hasMoreElements())
					map.put(key, st2.nextToken());
			}
		}
		return map;
	}
	
	/**
	 * Replaces any progress dialog with a logging-in dialog. If showing it fails, the error is
	 * logged and the login still starts.
	 */
	public void loginTester(String code, String secret)
	{
		try
		{
			stopProgress();
			m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.settings_account), getResources().getString(
					R.string.loggingin), true, false);
		}
		catch (Throwable err)
		{
			Bravazo.log("", err);
		}
		LoginAsyncTask x = new LoginAsyncTask(this, code, secret, true);
		x.execute();

	}

	public void login(String oToken, String oVerifier, String oSecret)
	{
		try
		{
			stopProgress();
			m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.settings_account), getResources().getString(
					R.string.loggingin), true, false);
		}
		catch (Throwable err)
		{
			Bravazo.log("", err);
		}
		LoginAsyncTask x = new LoginAsyncTask(this, oToken, oVerifier, oSecret, true, m_add, m_edit);
		x.execute();
	}


}
