/*
 * Two static helpers for the tasks. unexpected is called in a doInBackground catch and turns any
 * Throwable into the UserException kept in a field. show is called in onPostExecute and puts that
 * exception into an error dialog.
 */
package com.bravazo.flickfolio.tasks;

import android.app.Activity;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

/**
 * How the screen tasks report a failure, as DeleteAsyncTask does: a UserException is kept from
 * doInBackground and shown on the main thread once the task ends.
 */
public class TaskError
{
	/**
	 * Shows the error in a dialog: the message its cause names (no storage, no network, ...) when
	 * there is one, or else the error's own text. A screen already closing shows nothing.
	 */
	public static void show(Activity activity, UserException exception)
	{
		if (activity == null || exception == null || activity.isFinishing())
			return;
		// A null from exceptionMessage means it found no message for this exception, so the
		// exception's resource text is used.
		String msg = PhotoUtils.exceptionMessage(activity, exception, null);
		if (msg != null)
			SharedConstants.okDialog(activity, activity.getResources().getString(R.string.dialog_error), msg);
		else
			Constants.showOKDialog(activity, R.string.dialog_error, exception.getResourceText());
	}

	/** The error to show for a failure that is not a UserException. */
	public static UserException unexpected(String what, Throwable t)
	{
		// A UserException passes through unlogged and keeps its own message.
		if (t instanceof UserException)
			return (UserException) t;
		com.bravazo.flickfolio.operations.Bravazo.log(what, t);
		// The original Throwable becomes the cause, so show can still find a message tied to the
		// cause.
		UserException e = new UserException(R.string.error_unexpected);
		e.initCause(t);
		return e;
	}
}
