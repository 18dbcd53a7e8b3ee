/*
 * Lists the saved accounts in AccountsActivity: "Default" first, then the names stored in the
 * "userAccounts" preference. The current account is the "currentUser" preference, or Default when
 * that key is absent. Its row gets the selected icon and a login button. Selecting a row stops
 * sync, stores the new current user, clears memory caches and opens SelectAlbumActivity. Login
 * passes the first account in the account file to AltLoginActivity.
 */
package com.bravazo.flickfolio.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.AccountsActivity;
import com.bravazo.flickfolio.AltLoginActivity;
import com.bravazo.flickfolio.MyProgressDialog;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.SelectAlbumActivity;
import com.bravazo.flickfolio.SyncService;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.AccountFile;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class AccountsAdapter extends BaseAdapter {
    private AccountsActivity m_parent = null;
    private List<String> m_accounts = null;

    public AccountsAdapter(AccountsActivity parent) {
        m_parent = parent;
        m_accounts = new ArrayList<String>();
        // Default is always at position 0 and is never read from the preference.
        m_accounts.add("Default");
        String accounts = PreferenceManager.getDefaultSharedPreferences(m_parent).getString("userAccounts", null);
        if (accounts != null) {
            // StringTokenizer treats each of '<', '&' and '>' as its own delimiter and skips empty
            // tokens. So "a<&&>b" yields "a" and "b".
            StringTokenizer tokenizer = new StringTokenizer(accounts, "<&&>");
            while (tokenizer.hasMoreElements()) {
                String token = tokenizer.nextToken();
                m_accounts.add(token);
            }
        }
    }

    @Override
    public int getCount() {
        return m_accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return m_accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Accounts with equal names get equal ids.
        return m_accounts.get(position).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_parent);
        String currentUserName = settings.getString("currentUser", null);
        final String user = m_accounts.get(position);
        LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a new row every time and ignores the recycled view passed in.
        convertView = inflater.inflate(R.layout.account, null);
        convertView.setId(position);

        TextView tv = (TextView) convertView.findViewById(R.id.user);
        tv.setTextSize(20);
        tv.setText(user);

        // When currentUser is unset, Default is the current account, matching how the select
        // handler removes the key for Default.
        if (user.equals(currentUserName) || (currentUserName == null && user.equals("Default"))) {
            ((ImageView) convertView.findViewById(R.id.image)).setImageResource(R.drawable.ic_select_all);
            convertView.findViewById(R.id.login).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.delete).setVisibility(View.GONE);
        } else {
            convertView.findViewById(R.id.login).setVisibility(View.GONE);
            ImageView iv = (ImageView) convertView.findViewById(R.id.image);
            iv.setImageBitmap(null);
            // Other non-current rows keep the layout's own delete visibility.
            if (user.equals("Default")) {
                convertView.findViewById(R.id.delete).setVisibility(View.GONE);
            }
        }
        ((Button) convertView.findViewById(R.id.select)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String title = m_parent.getResources().getString(R.string.app_name);
                String text = m_parent.getResources().getString(R.string.loading);
                m_parent.setProgress(MyProgressDialog.show(m_parent, title, text, true, false));

                // The handler is created on the UI thread, so the posted work runs after this
                // click returns and the progress dialog has been set.
                final Handler mHandler = new Handler();
                mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            Intent i = new Intent();
                            i.setClass(m_parent, SyncService.class);
                            i.putExtra("forceoff", true);
                            // Any failure is swallowed so the account switch still proceeds.
                            m_parent.startService(i);
                        } catch (Throwable ex) {
                        }
                        // Read again before overwriting, to learn which account was active before
                        // this switch.
                        String currentUserName = settings.getString("currentUser", null);
                        SharedPreferences.Editor editor = settings.edit();
                        if (!user.equals("Default")) {
                            editor.putString("currentUser", user);
                        } else {
                            // Default is stored as the absence of the key, not as a name.
                            editor.remove("currentUser");
                        }
                        SDKHelper.commit(editor);

                        Bravazo.clearMemoryCaches();

                        boolean autoupload = settings.getBoolean("autoupload", false);
                        // When switching away from Default with auto-upload on, a notice is shown
                        // first and navigation waits for OK. In every other case navigation is
                        // immediate.
                        if (currentUserName == null && autoupload) {
                            MaterialDialog dialog = new MaterialDialog.Builder(m_parent)
                                    .content(R.string.default_auto_uploads)
                                    .positiveText(R.string.dialog_ok)
                                    .positiveFocus(true)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            Intent i = new Intent(m_parent, SelectAlbumActivity.class);
                                            // CLEAR_TOP brings an existing SelectAlbumActivity
                                            // forward and finishes the activities above it.
                                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            m_parent.startActivity(i);
                                        }
                                    }).build();
                            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                            dialog.show();
                        } else {
                            Intent i = new Intent(m_parent, SelectAlbumActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            m_parent.startActivity(i);
                        }
                    }
                });
            }
        });
        ((Button) convertView.findViewById(R.id.login)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(m_parent, AltLoginActivity.class);
                try {
                    // Only the first account in the file is passed. If reading fails, the error is
                    // logged and the activity still starts without the extra.
                    intent.putExtra("account",
                            (Serializable) AccountFile.read(SDKHelper.openFileInput(m_parent, AccountFile.FILENAME)).get(0));
                } catch (FileNotFoundException e) {
                    Bravazo.log("Account file " + AccountFile.FILENAME + " was not found.");
                } catch (Throwable th) {
                    Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", th);
                }
                // The result returns to m_parent with request code 201.
                m_parent.startActivityForResult(intent, 201);
            }
        });
        return convertView;
    }
}
