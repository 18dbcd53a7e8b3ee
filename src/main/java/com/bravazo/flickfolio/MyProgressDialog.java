/*
 * Builds and shows a rounded MaterialDialog in a single call, so callers can dismiss the returned
 * dialog later.
 */
package com.bravazo.flickfolio;

import android.content.Context;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The app's progress dialog, shown at once, in the form of ProgressDialog.show: a title (none if
 * empty), a message and a spinning or filling bar.
 */
public class MyProgressDialog {
	public static MaterialDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
				.content(message)
				.progress(indeterminate, 0)
				.cancelable(cancelable);
		// A null or empty title leaves the dialog without a title row.
		if (!TextUtils.isEmpty(title))
			builder.title(title);
		MaterialDialog dialog = builder.build();
		// The background is set after build, once the window exists, and before show.
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		dialog.show();
		return dialog;
	}
}
