/*
 * Lists the service's accounts through AccountsAdapter and manages them. The add button opens
 * AltLoginActivity with the "add" extra under request code 201. A row's delete button asks for
 * confirmation, then runs DeleteAccountAsyncTask while a progress dialog shows. Through IProgress
 * the tasks reach this screen's progress dialog: at most one is kept, and setting a new one
 * dismisses the old one first. When the login returns RESULT_OK, the album list is brought to the
 * front and this screen closes.
 */
package com.bravazo.flickfolio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.adapters.AccountsAdapter;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.DeleteAccountAsyncTask;

/**
 * The service's accounts: "Default" and the added ones (pref userAccounts). A row switches to
 * its account or, on the current one, logs in to it again (AccountsAdapter); a row's delete button
 * (account.xml's onClick) removes that account; the add button logs in to one more, which then
 * becomes the current account and the album list shows it.
 */
public class AccountsActivity extends AppCompatActivity implements IProgress
{
	private MaterialDialog m_progressDialog = null;
	private AccountsAdapter m_adapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accounts);
		setTitle(R.string.settings_account);
		m_adapter = new AccountsAdapter(this);
		((ListView) findViewById(R.id.list)).setAdapter(m_adapter);
		findViewById(R.id.add).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(AccountsActivity.this, AltLoginActivity.class);
				intent.putExtra("add", true);
				startActivityForResult(intent, 201);
			}
		});
	}

	/** The delete button of a row; the row's id is its position (AccountsAdapter.getView). */
	public void deleteAccount(View button)
	{
		// The button sits directly inside the row view, and the row's id is its list position. The
		// adapter maps that position to the account name shown in the confirmation.
		final String user = (String) m_adapter.getItem(((View) button.getParent()).getId());
		MaterialDialog dialog = new MaterialDialog.Builder(this)
				.content(getString(com.bravazo.sharedlibrary.R.string.are_you_sure_logout) + "\n" + user)
				.positiveText(R.string.dialog_yes)
				.negativeText(R.string.dialog_no)
				.onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which)
					{
						setProgress(MyProgressDialog.show(AccountsActivity.this, getString(R.string.app_name), getString(R.string.deleting), true, false));
						// The task is given null for the "Default" account and the account's name
						// for any other.
						new DeleteAccountAsyncTask(AccountsActivity.this, "Default".equals(user) ? null : user).execute();
					}
				})
				.build();
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The progress dialog is dismissed on every result, whatever the request or result code.
		stopProgress();
		if (requestCode == 201 && resultCode == RESULT_OK)
		{
			// The new or renewed login is the current account: the album list starts again with it.
			Intent intent = new Intent(this, SelectAlbumActivity.class);
			// CLEAR_TOP closes the activities above an existing SelectAlbumActivity. finish() then
			// makes sure this screen is gone as well.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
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
				// A failed dismiss, for example when the window is already gone, is only logged.
				// The field is cleared either way, so a later call does nothing.
				Bravazo.log("", e);
			}
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog progress)
	{
		// The previous dialog is dismissed before the field is overwritten, so it is not left
		// showing with no reference to it.
		stopProgress();
		m_progressDialog = progress;
	}

	@Override
	protected void onDestroy()
	{
		// The dialog is dismissed before the window is torn down, so it does not outlive the
		// activity.
		stopProgress();
		super.onDestroy();
	}
}
