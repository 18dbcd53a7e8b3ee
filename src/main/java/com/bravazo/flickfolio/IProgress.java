/*
 * Lets async work hand over a progress dialog and dismiss it.
 */
package com.bravazo.flickfolio;

import com.afollestad.materialdialogs.MaterialDialog;

public interface IProgress {
	public void stopProgress();
	public void setProgress(MaterialDialog progress);
}
