/*
 * Static helpers that carry out image and album actions for a context menu. Most actions show a
 * progress dialog, start a background task with the given account operations object, and return
 * that dialog to the caller. Bulk actions first count the Flickr requests they would make and show
 * an error dialog instead once a cap is reached. Sharing and web viewing build flic.kr short links
 * through encode. Deletes ask for confirmation in an in-app dialog, except for local images on
 * Android Q and above, which go straight to the delete task.
 */
package com.bravazo.flickfolio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.AddToGroupsAsyncTask;
import com.bravazo.flickfolio.tasks.DeleteAsyncTask;
import com.bravazo.flickfolio.tasks.DeletePhotosAsyncTask;
import com.bravazo.flickfolio.tasks.EditImageInfoAsyncTask;
import com.bravazo.flickfolio.tasks.GetImageSaveAsyncTask;
import com.bravazo.flickfolio.tasks.GetImageSendAsyncTask;
import com.bravazo.flickfolio.tasks.GetImagesSaveAsyncTask;
import com.bravazo.flickfolio.tasks.GetImagesSendAsyncTask;
import com.bravazo.flickfolio.tasks.MakeFavoriteAsyncTask;
import com.bravazo.flickfolio.tasks.ShowFavoritedAsyncTask;
import com.bravazo.flickfolio.tasks.ShowImageCommentsAsyncTask;
import com.bravazo.flickfolio.tasks.ShowImageEXIFAsyncTask;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.util.List;

public class ImageContextMenu {
	static protected String alphabetString = "123456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
	static protected char[] alphabet = alphabetString.toCharArray();
	/**
	 * Numeric base of the short-link code, equal to the alphabet length (58); encode and decode
	 * both depend on it.
	 */
	static protected int base_count = alphabet.length;

	/**
	 * Returns null when the request cap blocks the action, and otherwise the progress dialog that
	 * was handed to the task, so callers must check for null.
	 */
	public static MaterialDialog addToGroups(final Activity activity, final Bravazo bravazo, final List<SnapImage> images, final List<SnapAlbum> groups) {
		final MaterialDialog progress = MyProgressDialog.show(activity, activity.getResources().getString(R.string.menu_addgroup), activity.getResources().getString(R.string.adding), true, false);
		// One request per image and group pair, so 40 images and 20 groups give 800, which is
		// already refused by the check below.
		int count = images.size() * groups.size();
		if (count >= 800) {
			// The progress dialog is shown before the count is checked, so it must be dismissed
			// here before the error dialog appears.
			progress.dismiss();
			final MaterialDialog error = new MaterialDialog.Builder(activity).title(R.string.welcome).content("This action would result in over " + count + " internet requests to Flickr.  Please decrease the number of photos or groups to a reasonable number.").positiveText(R.string.dialog_ok).positiveFocus(true).build();
			error.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			error.show();
			return null;
		}
		else {
			AddToGroupsAsyncTask task = new AddToGroupsAsyncTask(activity, bravazo, images.toArray(), groups, progress);
			task.execute();
			return progress;
		}
	}
	/**
	 * Starts the favorite task without any progress dialog and always returns null, unlike the
	 * other actions here.
	 */
	public static MaterialDialog makeFavorite(final Activity activity, final Bravazo bravazo, final SnapAlbum album, final SnapImage image, boolean favorite) {
		MakeFavoriteAsyncTask task = new MakeFavoriteAsyncTask(activity, bravazo, album, image, favorite);
		task.execute();
		return null;
		
	}
	/**
	 * Passes a null session to the full overload.
	 */
	public static MaterialDialog showImageComments(final Activity activity, final Bravazo bravazo, final SnapAlbum album, final SnapImage image) {
		return showImageComments(activity, bravazo, album, image, null);
	}
	
	public static MaterialDialog showImageComments(final Activity activity, final Bravazo bravazo, final SnapAlbum album, final SnapImage image, String session) {
		MaterialDialog progress = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.loading), true, false);
		String photoid = image.get("id");
		ShowImageCommentsAsyncTask task = new ShowImageCommentsAsyncTask(activity, album, image, bravazo, photoid);
		task.execute();
		return progress;
	}
	
	/**
	 * Reuses the image comment task with a null image and the album id, so the same task serves
	 * both photo comments and album comments.
	 */
	public static MaterialDialog showAlbumComments(final Activity activity, final Bravazo bravazo, final SnapAlbum album) {
		MaterialDialog progress = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.loading), true, false);
		String albumid = album.get("id");
		ShowImageCommentsAsyncTask task = new ShowImageCommentsAsyncTask(activity, album, null, bravazo, albumid);
		task.execute();
		return progress;
	}
	
	public static MaterialDialog showFavorited(final Activity activity, final Bravazo bravazo, final SnapAlbum album, final SnapImage image) {
		// Passes a null session to the full overload, which hands it on to the favorited task.
		return showFavorited(activity, bravazo, album, image, null);
	}
	
	public static MaterialDialog showFavorited(final Activity activity, final Bravazo bravazo, final SnapAlbum album, final SnapImage image, String session) {
		MaterialDialog progress = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.loading), true, false);
		String photoid = image.get("id");
		ShowFavoritedAsyncTask task = new ShowFavoritedAsyncTask(activity, bravazo, album, image, photoid, session);
		task.execute();
		return progress;
	}
	
	public static MaterialDialog showImageInfo(final Activity activity, final Bravazo bravazo, final SnapAlbum album, final SnapImage image) {
		MaterialDialog progress = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.loading), true, false);
		String photoid = image.get("id");
		ShowImageEXIFAsyncTask task = new ShowImageEXIFAsyncTask(activity, bravazo, album, image, photoid);
		task.execute();
		return progress;
	}
	
	public static MaterialDialog editImageInfo(final Activity activity, final Bravazo bravazo, final SnapAlbum album, final SnapImage image) {
		MaterialDialog progress = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.loading), true, false);
		String photoid = image.get("id");
		EditImageInfoAsyncTask task = new EditImageInfoAsyncTask(activity, bravazo, album, image, photoid);
		task.execute();
		return progress;
	}
	
	/**
	 * Only saveImages and addToGroups give the task the progress dialog itself; this single-image
	 * variant passes the "image" label instead.
	 */
	public static MaterialDialog saveImage(final Activity activity, final Bravazo bravazo, final SnapAlbum album, final SnapImage image) {
		MaterialDialog progress = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.savingtext), true, false);
		GetImageSaveAsyncTask task = new GetImageSaveAsyncTask(activity, bravazo, album, image, "image");
		task.execute();
		return progress;
	}
	
	public static MaterialDialog saveImages(final Activity activity, final Bravazo bravazo, final SnapAlbum album, final List<SnapImage> images) {
		MaterialDialog progress = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.savingtext), true, false);
		GetImagesSaveAsyncTask task = new GetImagesSaveAsyncTask(activity, bravazo, album, images, progress);
		task.execute();
		return progress;
		
	}
	
	public static MaterialDialog sendImage(final Activity activity, final Bravazo bravazo, final SnapAlbum album, final SnapImage image) {
		MaterialDialog progress = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.loading), true, false);
		GetImageSendAsyncTask task = new GetImageSendAsyncTask(activity, bravazo, album, image, "image");
		task.execute();
		return progress;
	}
	
	public static MaterialDialog sendImages(final Activity activity, final Bravazo bravazo, final SnapAlbum album, final List<SnapImage> images) {
		MaterialDialog progress = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.loading), true, false);
		GetImagesSendAsyncTask task = new GetImagesSendAsyncTask(activity, bravazo, album, images, "image");
		task.execute();
		return progress;
	}
	
	/**
	 * The shared text is a flic.kr short link built from the photo id. Long.valueOf throws
	 * NumberFormatException if the id is not a decimal number.
	 */
	public static void sendImageURL(final Activity activity, final Bravazo bravazo, final SnapAlbum album, final SnapImage image) {
		String title = activity.getResources().getString(R.string.menu_send);
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, "https://flic.kr/p/" + encode(Long.valueOf(image.<String>get("id"))));
		activity.startActivity(Intent.createChooser(intent, title));
	}
	
	public static void viewWeb(final Activity activity, final Bravazo bravazo, final SnapAlbum album, final SnapImage image) {
		String title = activity.getResources().getString(R.string.viewweb);
		// Opens the same short link as sendImageURL, through a chooser instead of sharing it as
		// text.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://flic.kr/p/" + encode(Long.valueOf(image.<String>get("id")))));
		activity.startActivity(Intent.createChooser(intent, title));
	}
	
	// Base58 encoding of a photo id, as used by flic.kr short links
	public static String encode(long i) {
		String str = "";
		long count = base_count;
		// Stops once i is a single digit below 58; that last digit is added by the check below.
		while (i >= base_count) {
			long div = i / count;
			int idx = (int) (i - (count * div));
			String s = "" + alphabet[idx];
			str = s + str;
			i = div;
		}
		// A zero leading digit is not added, so an input of 0 or any negative value returns an
		// empty string.
		if (i > 0) {
			return alphabet[(int) i] + str;
		}
		else {
			return str;
		}
	}
	
	/**
	 * Reads the string from its last character to its first, adding each character's alphabet
	 * position times a multiplier that grows by a factor of 58 per place. For example, "21" gives
	 * 0 times 1 for "1" plus 1 times 58 for "2", which is 58, the reverse of encode.
	 */
	public static long decode(String s) {
		long num = 0;
		int idx = 0;
		long multiplier = 1;
		while (s.length() > 0) {
			idx = s.length() - 1;
			String l = s.substring(idx);
			num += alphabetString.lastIndexOf(l) * multiplier;
			multiplier = multiplier * base_count;
			// Drops the character just read, so the loop ends when the string is empty; an empty
			// input returns 0.
			s = s.substring(0, s.length() - 1);
		}
		return num;
	}
	
	public static void move(final Activity activity, final Bravazo bravazo, final SnapAlbum album, final List<SnapImage> images) {
		int count = images.size();
		// One request per photo is assumed here, so the cap for moving is 300 photos, lower than
		// the 800 pairs that addToGroups allows.
		if (count >= 300) {
			final MaterialDialog error = new MaterialDialog.Builder(activity).title(R.string.welcome).content("This action would result in over " + count + " internet requests to Flickr.  Please decrease the number of photos to a reasonable number.").positiveText(R.string.dialog_ok).positiveFocus(true).build();
			error.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			error.show();
		}
		else {
			Intent intent = new Intent();
			intent.setClass(activity, MoveActivity.class);
			intent.putExtra("account", bravazo.getAccount());
			intent.putExtra("album", album);
			intent.putExtra("image", images.toArray());
			// The move screen reports back to this activity's onActivityResult with request code
			// 204; add uses the same code.
			activity.startActivityForResult(intent, 204);
		}
	}
	
	/**
	 * Opens the same screen as move with the same 300-photo cap; the extra "add" flag set to true
	 * is the only difference.
	 */
	public static void add(final Activity activity, final Bravazo bravazo, final SnapAlbum album, final List<SnapImage> images) {
		int count = images.size();
		if (count >= 300) {
			final MaterialDialog error = new MaterialDialog.Builder(activity).title(R.string.welcome).content("This action would result in over " + count + " internet requests to Flickr.  Please decrease the number of photos to a reasonable number.").positiveText(R.string.dialog_ok).positiveFocus(true).build();
			error.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			error.show();
		}
		else {
			Intent intent = new Intent();
			intent.setClass(activity, MoveActivity.class);
			intent.putExtra("account", bravazo.getAccount());
			intent.putExtra("album", album);
			intent.putExtra("image", images.toArray());
			intent.putExtra("add", true);
			activity.startActivityForResult(intent, 204);
		}
	}
	
	/**
	 * Local images take their title and question from the shared library's strings; all other
	 * items use this app's "are you sure" text.
	 */
	public static void delete(final Activity activity, final Bravazo bravazo, final boolean isAlbum, final String deleteid, final SnapImage image) {
		int string = R.string.message_areyousure;
		int title = R.string.menu_delete;
		if (image != null && PhotoUtils.isLocalType(image.m_data)) {
			title = com.bravazo.sharedlibrary.R.string.action_delete;
			string = com.bravazo.sharedlibrary.R.string.delete_areyousure;
		}

		// When Android shows its own confirmation for deleting local media, the in-app dialog is
		// skipped so the user is not asked twice.
		if (usesAndroidDeleteConfirmation(image)) {
			startDelete(activity, bravazo, isAlbum, deleteid, image);
			return;
		}

		final MaterialDialog dialog = new MaterialDialog.Builder(activity).
						title(title).
						content(string).
						positiveText(R.string.dialog_yes).
						onPositive(new MaterialDialog.SingleButtonCallback() {
							public void onClick(MaterialDialog dialog, DialogAction which) {
								// Deletion starts only when the user taps Yes; tapping No just
								// closes the dialog.
								startDelete(activity, bravazo, isAlbum, deleteid, image);
							}
						}).
						negativeText(R.string.dialog_no).
						build();
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		dialog.show();
	}
	
	public static void deleteMultiple(final Activity activity, final Bravazo bravazo, final List<SnapImage> images) {
		int count = images.size();
		// The request cap does not apply while local photos are active, since those deletes do not
		// go through Flickr.
		if (count >= 300 && !PhotoUtils.isLocalActive(activity)) {
			final MaterialDialog error = new MaterialDialog.Builder(activity).title(R.string.welcome).content("This action would result in over " + count + " internet requests to Flickr.  Please decrease the number of photos to a reasonable number.").positiveText(R.string.dialog_ok).positiveFocus(true).build();
			error.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			error.show();
			return;
		}

		// The "#" in the message becomes the number of selected photos; for local images the
		// shared library's message replaces it and has no count.
		String p = activity.getResources().getString(R.string.message_areyousure).replace("#", "" + images.size());
		int title = R.string.menu_delete;
		// Only the first image decides whether the whole selection is treated as local. The size
		// check keeps an empty list from failing at get(0).
		if (images.size() > 0 && PhotoUtils.isLocalType(images.get(0).m_data)) {
			p = activity.getResources().getString(com.bravazo.sharedlibrary.R.string.delete_areyousure);
			title = com.bravazo.sharedlibrary.R.string.action_delete;
		}

		// Follows the same rule as single delete: local images on Android Q and above go straight
		// to the delete task.
		if (usesAndroidDeleteConfirmation(images)) {
			startDeleteMultiple(activity, bravazo, images);
			return;
		}

		final MaterialDialog dialog = new MaterialDialog.Builder(activity).
						title(title).
						content(p).
						positiveText(R.string.dialog_yes).
						onPositive(new MaterialDialog.SingleButtonCallback() {
							public void onClick(MaterialDialog dialog, DialogAction which) {
								startDeleteMultiple(activity, bravazo, images);
							}
						}).
						negativeText(R.string.dialog_no).
						build();
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		dialog.show();

	}

	private static boolean usesAndroidDeleteConfirmation(SnapImage image) {
		// Build.VERSION_CODES.Q is API level 29; a null image never qualifies.
		return image != null && PhotoUtils.isLocalType(image.m_data) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	private static boolean usesAndroidDeleteConfirmation(List<SnapImage> images) {
		return images.size() > 0 && PhotoUtils.isLocalType(images.get(0).m_data) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	/**
	 * Requires the activity to implement IProgress, because the cast below throws
	 * ClassCastException otherwise. The progress dialog is registered with the activity rather
	 * than handed to the task.
	 */
	private static void startDelete(final Activity activity, final Bravazo bravazo, final boolean isAlbum, final String deleteid, final SnapImage image) {
		MaterialDialog dialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.deleting), true, false);
		((IProgress)activity).setProgress(dialog);
		DeleteAsyncTask task = new DeleteAsyncTask(activity, bravazo, isAlbum, deleteid, image);
		task.execute();
	}

	/**
	 * Unlike startDelete, the progress dialog is also passed to the multi-photo task, in addition
	 * to being registered with the activity.
	 */
	private static void startDeleteMultiple(final Activity activity, final Bravazo bravazo, final List<SnapImage> images) {
		MaterialDialog dialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.deleting), true, false);
		((IProgress)activity).setProgress(dialog);
		DeletePhotosAsyncTask task = new DeletePhotosAsyncTask(activity, bravazo, images, dialog);
		task.execute();
	}
}
