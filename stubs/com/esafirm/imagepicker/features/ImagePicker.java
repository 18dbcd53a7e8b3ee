// Stand-in for esafirm's ImagePicker, which no registry serves. It hands on to the platform's
// document picker (several photos, and videos if asked) and gives back what was picked as Images
// with a file path: the picked file's own path when it has one, else a copy in the app's cache.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker
{
	public static final int RC_IMAGE_PICKER = 553;

	/** Resolves the picked documents of the last start(). */
	private static Context sContext;

	private final Activity activity;
	private boolean includeVideo;
	private String title;

	private ImagePicker(Activity activity)
	{
		this.activity = activity;
	}

	public static ImagePicker create(Activity activity)
	{
		return new ImagePicker(activity);
	}

	/** The document picker has no camera: nothing to turn on. */
	public ImagePicker showCamera(boolean show) { return this; }

	public ImagePicker includeVideo(boolean include) { includeVideo = include; return this; }

	/** The document picker always browses by folder. */
	public ImagePicker folderMode(boolean folderMode) { return this; }

	public ImagePicker toolbarFolderTitle(String title) { this.title = title; return this; }

	public void start()
	{
		sContext = activity.getApplicationContext();
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(includeVideo ? "*/*" : "image/*");
		if (includeVideo)
			intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		if (title != null)
			intent.putExtra(Intent.EXTRA_TITLE, title);
		activity.startActivityForResult(intent, RC_IMAGE_PICKER);
	}

	public static boolean shouldHandle(int requestCode, int resultCode, Intent data)
	{
		return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
	}

	public static List<Image> getImages(Intent data)
	{
		List<Uri> uris = new ArrayList<>();
		if (data.getClipData() != null)
			for (int i = 0; i < data.getClipData().getItemCount(); i++)
				uris.add(data.getClipData().getItemAt(i).getUri());
		else if (data.getData() != null)
			uris.add(data.getData());
		List<Image> images = new ArrayList<>();
		for (Uri uri : uris)
		{
			Image image = toImage(uri);
			if (image != null)
				images.add(image);
		}
		return images;
	}

	private static Image toImage(Uri uri)
	{
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return new Image(new File(uri.getPath()).getName(), uri.getPath());
		if (sContext == null)
			return null;
		ContentResolver resolver = sContext.getContentResolver();
		String name = null;
		try (Cursor c = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null))
		{
			if (c != null && c.moveToFirst())
				name = c.getString(0);
		}
		catch (RuntimeException e) { /* no name: one is made below */ }
		if (name == null || name.isEmpty())
			name = "picked-" + Math.abs(uri.toString().hashCode());
		File dir = new File(sContext.getCacheDir(), "picked");
		dir.mkdirs();
		File file = new File(dir, new File(name).getName());
		try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file))
		{
			if (in == null)
				return null;
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		}
		catch (Exception e)
		{
			file.delete();
			return null;
		}
		return new Image(name, file.getAbsolutePath());
	}
}
