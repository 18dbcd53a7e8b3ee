/*
 * Static helpers the app calls for theme choice, device and network checks, storage path
 * resolution, per-user preference and file naming, EXIF metadata, and window or toolbar tweaks.
 * Storage paths flow from getDefaultDataDirectory through getDataDirectoryProperty, which caches
 * its answer in static fields keyed on the "storageLocation" preference, then through
 * getStorageLocationPrefix and getStorageLocation into the photo roots, which hand cache-mode
 * decisions to PhotoStorageUtils. The per-user helpers read "currentUser" from the default shared
 * preferences and append "_" plus the URL-encoded user to keys and file names, so each account
 * gets its own entries. Many platform calls go through reflection and swallow failures, returning
 * a fallback value. The static caches are plain fields with no locking.
 */
package com.bravazo.flickfolio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.renderscript.RenderScript;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoStorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class SDKHelper 
{
	/**
	 * Parsed once at class load from the string SDK field; the code compares it with API levels
	 * such as 5 and 19. It is public and not final, so anything can overwrite it.
	 */
	public static int VERSION = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();

	/**
	 * StringTokenizer treats each character of "<&&>" as a separate delimiter and drops empty
	 * tokens, so "a<&&>b" yields ["a", "b"]. The result is true when no current user is stored or
	 * the current user equals the first account. It is false when a user is set but the account
	 * list is empty.
	 */
	public static boolean isDefaultUser(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		List<String> accounts = new ArrayList<>();

		String tmp = prefs.getString("userAccounts", null);

		if (tmp != null) {
			StringTokenizer st = new StringTokenizer(tmp, "<&&>");
			while (st.hasMoreElements())
				accounts.add(st.nextToken());
		}

		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null || (accounts.size() > 0 && accounts.get(0).equals(currentUser)))
			return true;
		return false;
	}

	/**
	 * Below API 29 the answer is always false. Otherwise the "theme" preference value "10" forces
	 * light and "20" forces dark. Any other value, including the default "0", follows the night
	 * bit of the current configuration.
	 */
	public static boolean isLightTheme(Context context)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			return false;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String theme_versionCode = prefs.getString("theme", "0");
		if (theme_versionCode.equals("10"))
			return true;

		if (theme_versionCode.equals("20"))
			return false;

		Configuration config = context.getResources().getConfiguration();
		int ui_mode = config.uiMode;
		boolean is_mode_light = ((ui_mode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO);

		return is_mode_light;
	}

	/**
	 * Uses the same "10"/"20" codes, but reads the "theme_photos" preference. When neither code is
	 * stored, the result is true only if this activity's AppCompat delegate has its local night
	 * mode set to MODE_NIGHT_NO.
	 */
	public static boolean isLightGallery(GalleryActivity galleryActivity)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			return false;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(galleryActivity);
		String theme_versionCode = prefs.getString("theme_photos", "0");
		if (theme_versionCode.equals("10"))
			return true;

		if (theme_versionCode.equals("20"))
			return false;

		return galleryActivity.getDelegate().getLocalNightMode() == AppCompatDelegate.MODE_NIGHT_NO;
	}

	/**
	 * Only the language codes are compared, so default locales en_US and en_GB both return true.
	 */
	public static boolean isEnglish()
	{
		Locale english = new Locale("en");
		return english.getLanguage().equals(Locale.getDefault().getLanguage());
	}

	/**
	 * Converts dp to pixels with 160 dpi as the baseline. For example, 48 at 480 dpi gives 48 * 3
	 * = 144. The cast truncates, so 10 at 120 dpi gives 7.5, stored as 7.
	 */
	@SuppressWarnings("deprecation")
	public static int scaleToDPI(Context context, int size)
	{
		WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		return (int) (size * (metrics.densityDpi / 160f));
	}

	/**
	 * Once set, getDefaultDataDirectory returns this value without reading preferences.
	 * getDataDirectoryProperty fills it on every uncached call.
	 */
	public static String sDefaultDataDirectory = null;

	/**
	 * The result ends in "com.bravazo." and callers append the app id to it. When the
	 * "targetSDK23" preference is set and an app-specific external directory exists, the path is
	 * cut from that directory. Otherwise the primary external storage root is used.
	 */
	public static String getDefaultDataDirectory(Context context) 
	{
		if (sDefaultDataDirectory != null)
			return sDefaultDataDirectory;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("targetSDK23", false))
		{
			File file = context.getExternalFilesDir(null);
			if (file != null)
			{
				String path = file.getAbsolutePath();
				// Keeps everything up to the package prefix. For example,
				// "/storage/emulated/0/Android/data/com.bravazo.flickfolio/files" becomes
				// "/storage/emulated/0/Android/data/com.bravazo.".
				int indy = path.indexOf("com.bravazo");
				if (indy < 0)
					Bravazo.log("Alex - unknown storage path: " + path);
				path = path.substring(0, indy) + "com.bravazo.";
				return path;
			}
		}
		// Fallback, for example "/storage/emulated/0" + "/Android/data/com.bravazo.".
		String rc = Environment.getExternalStorageDirectory().getAbsolutePath();
		return rc + "/Android/data/com.bravazo.";
	}

	/**
	 * Ethernet counts the same as Wi-Fi here. With no active network the result is false.
	 */
	public static boolean isWIFI(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo(); 
		if (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET))
			return true;
		return false;
	}

	/**
	 * A data directory that exists off the primary external storage is used as "<dir>/download"
	 * only below API 19. In every other case the download folder sits under the primary external
	 * storage root.
	 */
	public static String getDownloadDirectory(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String storagePathPref = getDataDirectoryProperty(context);
		if (!storagePathPref.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
		{
			File writableDir = new File(storagePathPref);
			if (writableDir.exists() && VERSION < 19)
			{
				return writableDir.getAbsolutePath() + "/download";
			}
		}

		try
		{
			// The field name is looked up by reflection. If the lookup throws, the catch falls
			// through to the literal "/download" folder.
			Field DIRECTORY_DOWNLOADS = Environment.class.getDeclaredField("DIRECTORY_DOWNLOADS");
			if (DIRECTORY_DOWNLOADS != null)
			{
				// DIRECTORY_DOWNLOADS is static, so Field.get ignores the object argument passed
				// here.
				String path = (String)DIRECTORY_DOWNLOADS.get(Environment.class);
				return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + path;
			}
		}
		catch (Throwable ex) {}

		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/download";
	}

	public static boolean isConnected(Context context)
	{ 
		// No active network counts as disconnected rather than throwing.
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null)
			return false;
		return info.isConnected();
	}

	/**
	 * Under the Constants.AMAZON flag, wallpaper needs API 25 or higher and the
	 * Constants.AMAZON_TV flag off. Every other build needs only VERSION 5 or higher.
	 */
	public static boolean supportsWallpaper()
	{
		if (Constants.AMAZON)
		{
			if (Build.VERSION.SDK_INT >= 25 && !Constants.AMAZON_TV)
			{
				return true;
			}
			return false;
		}
		return VERSION >= 5;
	}

    /**
     * Returns the per-app heap limit in MB from getMemoryClass. It returns 48 early when the
     * system reports low memory. A failing getMemoryInfo is only logged, and the code still goes
     * on to read the memory class.
     */
    public static int getMaxMemory(Activity context)
    {
        int memory = 48;
        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        try
        {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memInfo);
            if (memInfo.lowMemory)
                return 48;
        }
        catch (Throwable tex)
        {
        	Bravazo.log("", tex);
        }
    	if (am != null)
    		memory = am.getMemoryClass();
    	return memory;
    }

    /**
     * Reads the memory class reflectively and returns true at 48 MB or more. For example, 64 gives
     * true and 32 gives false. Any failure returns false.
     */
    public static boolean isHighMemory(Activity context)
    {
        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        try
        {
            Method getMemoryClass = ActivityManager.class.getMethod("getMemoryClass", new Class[]{});
            Object ret = getMemoryClass.invoke(am, new Object[]{});
	        Bravazo.log("Memory: " + ret + "MB");
	        if (((Integer)ret).intValue() >= 48)
	        	return true;
        }
        catch (Throwable tex)
        {
        	Bravazo.log("", tex);
        }
        return false;
    }
    /**
     * Calls getActionBar().getHeight() through reflection. With no framework action bar,
     * getClass() on null throws, and the catch returns 0. The same 0 comes back from any other
     * failure.
     */
    public static int getActionBarHeight(Activity context)
    {
        int actionBarHeight = 0;
        try
        {
        	Method getActionBar = Activity.class.getMethod("getActionBar", new Class[]{});
        	Object actionBar = getActionBar.invoke(context, new Object[]{});
	        Method getHeight = actionBar.getClass().getMethod("getHeight", new Class[]{});
	        actionBarHeight = (Integer)getHeight.invoke(actionBar, new Object[]{});
        }
        catch (Throwable tex)
        {
	        actionBarHeight = 0;
        }
	    return actionBarHeight;
    }

    /**
     * Hides the app's own R.id.actionbarLayout, then sets system UI flags reflectively. With the
     * Constants.AMAZON_DEVICE flag on and the Constants.AMAZON_DEVICE_FIREOS5 flag off, it only
     * dims the bars. Otherwise it also hides the navigation and status bars in immersive mode.
     * lightsOn undoes both steps.
     */
    @SuppressLint("NewApi")
    public static void lightsOut(AppCompatActivity context, View decorView)
    {
    	try
	    {
	    	View actionbarLayout = context.findViewById(R.id.actionbarLayout);
	    	if (actionbarLayout != null)
	    		actionbarLayout.setVisibility(View.GONE);

	        Method setSystemUiVisibility = View.class.getMethod("setSystemUiVisibility", int.class);
	        if (setSystemUiVisibility != null)
	        {
	        	if ((Constants.AMAZON_DEVICE && !Constants.AMAZON_DEVICE_FIREOS5))
	        		setSystemUiVisibility.invoke(decorView, View.SYSTEM_UI_FLAG_LOW_PROFILE);
	        	else
	        		setSystemUiVisibility.invoke(decorView, View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
	        }
	    }
	    catch (Throwable tex)
	    {
	    }
    }
    
    /**
     * Passing 0 clears every system UI flag that lightsOut set, bringing the bars back.
     */
    public static void lightsOn(AppCompatActivity context, View decorView)
    {
    	try
	    {
	    	View actionbarLayout = context.findViewById(R.id.actionbarLayout);
	    	if (actionbarLayout != null)
	    		actionbarLayout.setVisibility(View.VISIBLE);
	    	
	    	int mode = context.getResources().getConfiguration().uiMode;
	    	decorView.setSystemUiVisibility(0);
	    }
	    catch (Throwable tex)
	    {
	    }
    }
    
    /**
     * Installs the R.id.actionbar Toolbar as the support action bar and shows the up arrow. Up
     * clicks go straight to onBackPressed. It must run after the content view is set; if the
     * toolbar is missing, the exception is swallowed and nothing changes.
     */
    public static void homeUp(AppCompatActivity context)
    {
    	try
	    {
	        context.setSupportActionBar((Toolbar)context.findViewById(R.id.actionbar));
	        context.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        context.getSupportActionBar().setDisplayShowHomeEnabled(true);
	        context.getSupportActionBar().setHomeButtonEnabled(true);
			Toolbar toolbar = context.findViewById(R.id.actionbar);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					context.onBackPressed();
				}
			});
	    }
	    catch (Throwable tex)
	    {
	    }
    }
    /**
     * All session setters write through here. apply() is tried first and saves asynchronously, so
     * the data may not be on disk when this returns. The synchronous commit() is used only if
     * calling apply() throws.
     */
    public static void commit(SharedPreferences.Editor editor)
    {
    	try
	    {
	        Method apply = SharedPreferences.Editor.class.getMethod("apply", new Class[]{});
	        if (apply != null)
	        	apply.invoke(editor, new Object[]{});
	    }
	    catch (Throwable ignore)
	    {
		    try
		    {
			    Method commitMethod = SharedPreferences.Editor.class.getMethod("commit", new Class[]{});
			    if (commitMethod != null)
				    commitMethod.invoke(editor, new Object[]{});
		    }
		    catch (Throwable ignore2)
		    {
		    	Bravazo.log("", ignore2);
		    }
	    }
    }

	/**
	 * Sets the option when the field exists. If the field cannot be found, the options stay
	 * unchanged.
	 */
	public static void setHighQuality(BitmapFactory.Options options) 
	{
		try
		{
			Field inPreferQualityOverSpeed = BitmapFactory.Options.class.getDeclaredField("inPreferQualityOverSpeed");
			if (inPreferQualityOverSpeed != null)
				inPreferQualityOverSpeed.set(options, true);
	    }
	    catch (Throwable tex)
	    {
	    }
	}

	/**
	 * The lookup is on the activity's runtime class, so any public invalidateOptionsMenu it
	 * inherits is found. Failures leave the menu as it is.
	 */
	public static void invalidateOptionsMenu(Activity context) 
	{
		try
		{
			Method mInvalidateOptionsMenu = context.getClass().getMethod("invalidateOptionsMenu", new Class[]{});
			if (mInvalidateOptionsMenu != null)
				mInvalidateOptionsMenu.invoke(context, new Object[]{});
	    }
	    catch (Throwable tex)
	    {
	    }
	}

	/**
	 * getLatLong fills coord[0] with latitude and coord[1] with longitude, so coord needs at least
	 * two slots. The code then forces the sign from the reference tags. Longitude is negated when
	 * its ref is "w" or "o" in any case and the value is still positive. Latitude is negated for
	 * "s". For example, 33.9 with ref "S" becomes -33.9, and a value that is already negative
	 * stays as it is. A null file or any exception returns false.
	 */
	public static boolean getPhotoLatLong(String file, float []coord)
	{
		if (file == null)
			return false;

		boolean rc = false;
		try
		{
			Class<?> exifInterface = Class.forName("android.media.ExifInterface");
			Constructor<?> constructor = exifInterface.getConstructor(new Class[]{String.class});

			Object exif = constructor.newInstance(new Object[] { file });
			Method getLatLong = exifInterface.getMethod("getLatLong", new Class[]{float[].class});
			rc = (Boolean) getLatLong.invoke(exif, new Object[] { coord });
			Bravazo.log("Alex - coords from file " + file + " = " + coord[0] + "," + coord[1]);

			Method getAttribute = exifInterface.getMethod("getAttribute", new Class[]{String.class});
			String GPSLongitudeRef = (String) getAttribute.invoke(exif, new Object[]{"GPSLongitudeRef"});
			Bravazo.log("Alex - GPSLongitudeRef: " + GPSLongitudeRef);
			if (GPSLongitudeRef != null && (GPSLongitudeRef.toLowerCase().equals("w") || GPSLongitudeRef.toLowerCase().equals("o")))
			{
				if (coord[1] > 0)
				{
					coord[1] = coord[1] * -1.0f;
				}
			}
			String GPSLatitudeRef = (String) getAttribute.invoke(exif, new Object[]{"GPSLatitudeRef"});
			Bravazo.log("Alex - GPSLatitudeRef: " + GPSLatitudeRef);
			if (GPSLatitudeRef != null && GPSLatitudeRef.toLowerCase().equals("s"))
			{
				if (coord[0] > 0)
				{
					coord[0] = coord[0] * -1.0f;
				}
			}
		}
		catch (Throwable tex)
		{
			tex.printStackTrace();
			rc = false;
		}
		return rc;
	}


	/**
	 * Returns the Orientation tag as the raw string stored in the file. It returns null when the
	 * tag is absent, the file name is null, or reading fails.
	 */
	public static String getPhotoOrientation(String file)
	{
		String rc = null;
		try
		{
			if (file == null)
			{
				Bravazo.log("getPhotoOrientation filename was null");
				return null;
			}
			Class<?> exifInterface = Class.forName("android.media.ExifInterface");
			Constructor<?> constructor = exifInterface.getConstructor(new Class[]{String.class});
			Object exif = constructor.newInstance(new Object[] { file });
			Method getAttribute = exifInterface.getMethod("getAttribute", new Class[]{String.class});
			rc = (String) getAttribute.invoke(exif, new Object[]{"Orientation"});
		}
		catch (Throwable tex)
		{
			tex.printStackTrace();
		}
		return rc;
	}

	/**
	 * Copies a fixed set of tags from fileIn to fileOut, skipping any tag the source lacks. The
	 * set covers orientation, camera make and model, exposure settings, date, and GPS.
	 * setAttribute changes only the in-memory copy, so nothing reaches fileOut until
	 * saveAttributes runs. An exception before that point leaves fileOut untouched, and the error
	 * is only logged.
	 */
	public static void copyEXIF(String fileIn, String fileOut)
	{
		try
		{
			Class<?> exifInterface = Class.forName("android.media.ExifInterface");
			Constructor<?> constructor = exifInterface.getConstructor(new Class[]{String.class});
			Object exifIn = constructor.newInstance(new Object[] { fileIn });
			Object exifOut = constructor.newInstance(new Object[] { fileOut });
			Method getAttribute = exifInterface.getMethod("getAttribute", new Class[]{String.class});
			Method setAttribute = exifInterface.getMethod("setAttribute", new Class[]{String.class, String.class});
             
			//Orientation
			String orientation = (String) getAttribute.invoke(exifIn, new Object[]{"Orientation"});
			if (orientation != null)
				setAttribute.invoke(exifOut, new Object[]{"Orientation", orientation});
			//WhiteBalance
			String WhiteBalance = (String) getAttribute.invoke(exifIn, new Object[]{"WhiteBalance"});
			if (WhiteBalance != null)
				setAttribute.invoke(exifOut, new Object[]{"WhiteBalance", WhiteBalance});
			//Model
			String Model = (String) getAttribute.invoke(exifIn, new Object[]{"Model"});
			if (Model != null)
				setAttribute.invoke(exifOut, new Object[]{"Model", Model});
			//Make
			String Make = (String) getAttribute.invoke(exifIn, new Object[]{"Make"});
			if (Make != null)
				setAttribute.invoke(exifOut, new Object[]{"Make", Make});
			//GPSLongitudeRef
			String GPSLongitudeRef = (String) getAttribute.invoke(exifIn, new Object[]{"GPSLongitudeRef"});
			if (GPSLongitudeRef != null)
				setAttribute.invoke(exifOut, new Object[]{"GPSLongitudeRef", GPSLongitudeRef});
			//GPSLongitude
			String GPSLongitude = (String) getAttribute.invoke(exifIn, new Object[]{"GPSLongitude"});
			if (GPSLongitude != null)
				setAttribute.invoke(exifOut, new Object[]{"GPSLongitude", GPSLongitude});
			//GPSLatitudeRef
			String GPSLatitudeRef = (String) getAttribute.invoke(exifIn, new Object[]{"GPSLatitudeRef"});
			if (GPSLatitudeRef != null)
				setAttribute.invoke(exifOut, new Object[]{"GPSLatitudeRef", GPSLatitudeRef});
			//GPSLatitude
			String GPSLatitude = (String) getAttribute.invoke(exifIn, new Object[]{"GPSLatitude"});
			if (GPSLatitude != null)
				setAttribute.invoke(exifOut, new Object[]{"GPSLatitude", GPSLatitude});
			//Flash
			String Flash = (String) getAttribute.invoke(exifIn, new Object[]{"Flash"});
			if (Flash != null)
				setAttribute.invoke(exifOut, new Object[]{"Flash", Flash});
			//DateTime
			String DateTime = (String) getAttribute.invoke(exifIn, new Object[]{"DateTime"});
			if (DateTime != null)
				setAttribute.invoke(exifOut, new Object[]{"DateTime", DateTime});
			//FocalLength
			String FocalLength = (String) getAttribute.invoke(exifIn, new Object[]{"FocalLength"});
			if (FocalLength != null)
				setAttribute.invoke(exifOut, new Object[]{"FocalLength", FocalLength});
            //GPSDateStamp
			String GPSDateStamp = (String) getAttribute.invoke(exifIn, new Object[]{"GPSDateStamp"});
			if (GPSDateStamp != null)
				setAttribute.invoke(exifOut, new Object[]{"GPSDateStamp", GPSDateStamp});
			//GPSTimeStamp
			String GPSTimeStamp = (String) getAttribute.invoke(exifIn, new Object[]{"GPSTimeStamp"});
			if (GPSTimeStamp != null)
				setAttribute.invoke(exifOut, new Object[]{"GPSTimeStamp", GPSTimeStamp});
			//GPSAltitude
			String GPSAltitude = (String) getAttribute.invoke(exifIn, new Object[]{"GPSAltitude"});
			if (GPSAltitude != null)
				setAttribute.invoke(exifOut, new Object[]{"GPSAltitude", GPSAltitude});
			//ISOSpeedRatings
			String ISOSpeedRatings = (String) getAttribute.invoke(exifIn, new Object[]{"ISOSpeedRatings"});
			if (ISOSpeedRatings != null)
				setAttribute.invoke(exifOut, new Object[]{"ISOSpeedRatings", ISOSpeedRatings});
			//ExposureTime
			String ExposureTime = (String) getAttribute.invoke(exifIn, new Object[]{"ExposureTime"});
			if (ExposureTime != null)
				setAttribute.invoke(exifOut, new Object[]{"ExposureTime", ExposureTime});
			//FNumber
			String FNumber = (String) getAttribute.invoke(exifIn, new Object[]{"FNumber"});
			if (FNumber != null)
				setAttribute.invoke(exifOut, new Object[]{"FNumber", FNumber});

			Method saveAttributes = exifInterface.getMethod("saveAttributes", new Class[]{});
			saveAttributes.invoke(exifOut, new Object[]{});
             
            File fileInFileObj = new File(fileIn);
            File fileOutFileObj = new File(fileOut);
             
            // This runs after saveAttributes because saving rewrites fileOut and would otherwise
            // leave it with a new modification time.
            fileOutFileObj.setLastModified(fileInFileObj.lastModified());
		}
		catch (Throwable tex)
		{
			Bravazo.log("", tex);
		}
	}

	public static String getFileName(Context context, Uri uri)
	{
        try
        {
        	String scheme = uri.toString();
        	if (scheme != null && scheme.startsWith("file://"))
        	{
        		File file = new File(uri.getPath());
        		return file.getName();
        	}

        	String [] proj={MediaStore.Images.Media.DISPLAY_NAME};
            Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        }
        catch (Throwable t)
        {
            return null;
        }
	}

    public static String getRealPathFromURI(Context context, Uri contentUri)
    {
        try
        {
        	String scheme = contentUri.toString();
        	if (scheme != null && scheme.startsWith("file://"))
        	{
        		return contentUri.getPath();
        	}

        	String [] proj={MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        }
        catch (Throwable t)
        {
            return null;
        }
    }

	/**
	 * The action mode is returned as Object so callers can hand it back to invalidateActionMode.
	 * If starting it throws, the result is null.
	 */
	public static Object startActionMode(ThumbnailActivity thumbnailActivity)
	{
		try
		{
			return thumbnailActivity.startSupportActionMode(new MultiSelectActionMode(thumbnailActivity));
		}
		catch (Throwable tex)
		{
			return null;
		}
	}

	/**
	 * Re-runs the action mode's prepare step so its menu items update. A null argument throws
	 * inside the try and ends up doing nothing.
	 */
	public static void invalidateActionMode(Object actionMode)
	{
		try
		{
			Method invalidate = actionMode.getClass().getMethod("invalidate", new Class[]{});
			if (invalidate == null)
				return;
			invalidate.invoke(actionMode, new Object[]{});
		}
		catch (Throwable tex)
		{
		}
	}

	/**
	 * Tries sizes from maxTextSize down in steps of 1, stopping at the first size where the text
	 * fits. TextUtils.ellipsize returns the same CharSequence object when the text fits, so the
	 * loop compares references with !=. For example, with max 20, min 12.5 and text that never
	 * fits, it sets 20 down to 13, then 12 is below the minimum and the loop breaks, leaving 13.
	 */
	public static void shrinkTextToFit(float maxWidth, TextView view, float maxTextSize, float minTextSize)
	{
        // Retrieve the TextView's text
        CharSequence text = view.getText();

        float textSize = maxTextSize;
        // Bring the text size back to the default maximum
        view.setTextSize(textSize);

        // Compare the ellipsized text result for the default maximum text size with the TextView's original text
        while(text != TextUtils.ellipsize(text, view.getPaint(), maxWidth /*availableSpace*/, TextUtils.TruncateAt.END))
        {
			textSize = textSize - 1.0f;
			if (textSize < minTextSize)
				break;
			// Keep searching for the maximum text size so the text is not ellipsized
			view.setTextSize(textSize);
        }
	}
	
	/**
	 * null means not yet checked. After the first call the answer stays cached for the life of the
	 * process.
	 */
	private static Boolean _isDebugBuild = null;
	/**
	 * Compares each signing signature's hashCode with one fixed value. The cache is set to false
	 * before the lookup, so a NameNotFoundException leaves false cached.
	 */
	public static Boolean isDebugBuild(Context context)
	{
		if (_isDebugBuild == null)
		{
			try
			{
				_isDebugBuild = false;
				PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				Signature[] signatures = pkgInfo.signatures;
				for(int i = 0; i < signatures.length; i++)
				{
					if (signatures[i].hashCode() == -739192473)
					{
						_isDebugBuild = true;
						break;
					}
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		return _isDebugBuild;
	}
    
    public static void maxBrightness(Activity context)
    {
		WindowManager.LayoutParams layout = context.getWindow().getAttributes();
		// 1F is full brightness, and it applies to this window only, overriding the system level
		// while the window is shown.
		layout.screenBrightness = 1F;
		context.getWindow().setAttributes(layout);
    }

	/**
	 * Below API 29, sets ViewConfiguration's private sHasPermanentMenuKey to false so the action
	 * bar shows its overflow button even on devices with a hardware menu key.
	 * ViewConfiguration.get runs first so the class is set up before its field is overwritten. Any
	 * reflection failure is ignored.
	 */
	public static void enableOverflowMenu(Context context)
	{
		try
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			{
				ViewConfiguration config = ViewConfiguration.get(context);
				Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
				if (menuKeyField != null)
				{
					menuKeyField.setAccessible(true);
					menuKeyField.setBoolean(config, false);
				}
			}
		}
		catch (Exception ex)
		{
			// Ignore
		}
	}

	/**
	 * The resolved data directory from getDataDirectoryProperty. It is reused only while the
	 * "storageLocation" preference still matches sUserStorageLocation.
	 */
	public static String sDataDirectoryLocation = null;
	/**
	 * The "storageLocation" preference value that sDataDirectoryLocation was computed for. Both
	 * fields are always written together.
	 */
	public static String sUserStorageLocation = null;

	/**
	 * Holds one entry per storage volume, primary first. An entry is null while its volume is
	 * unavailable, which is why each caller checks for null.
	 */
	public static File[] getExternalFilesDirs(Context context)
	{
		return context.getExternalFilesDirs(null) ;
	}

	/**
	 * Returns the root for app data: a volume root such as "/storage/ABCD-1234/" on API 19 and up,
	 * or a legacy prefix ending in "com.bravazo.". The cache is used when both the preference and
	 * the stored value are null, or when they are equal strings. Otherwise the result is
	 * recomputed and stored in both static fields before returning.
	 */
	public static String getDataDirectoryProperty(Context context) 
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String userStorageLocation = prefs.getString("storageLocation", null);

		if (sDataDirectoryLocation != null)
		{
			if ((userStorageLocation == null && sUserStorageLocation == null) ||
					(userStorageLocation != null && sUserStorageLocation != null && userStorageLocation.equals(sUserStorageLocation)))
			{
				return sDataDirectoryLocation;
			}
		}
		String defaultDataDirectory = SDKHelper.getDefaultDataDirectory(context);
		// Writing this field here pins getDefaultDataDirectory to this value for the rest of the
		// process.
		sDefaultDataDirectory = defaultDataDirectory;
		if (userStorageLocation != null)
		{
			// The user's chosen location replaces the default only while its flickfolio app
			// directory exists and is writable. A removed card therefore falls back to the
			// default.
			File writableDir = new File(userStorageLocation + "/Android/data/com.bravazo.flickfolio");
			if (writableDir.exists() && writableDir.canWrite())
				defaultDataDirectory = userStorageLocation;
		}

		// This runs only on API 19 and up, and only when the chosen directory is not already the
		// legacy "/Android/data/com.bravazo." form. Otherwise the chosen directory is used as is.
		if (VERSION >= 19 && !defaultDataDirectory.endsWith("/Android/data/com.bravazo."))
		{
			File[] dirs = getExternalFilesDirs(context);
			//first check to see if there is a match to the location we want
			for (File dir : dirs)
			{
				if (dir != null)
				{
					// Cuts each app-specific directory back to its volume root. For example,
					// "/storage/ABCD-1234/Android/data/com.bravazo.flickfolio/files" becomes
					// "/storage/ABCD-1234/", with the slash kept by the +1.
					String dirStr = dir.getAbsolutePath().substring(0, dir.getAbsolutePath().indexOf("/Android/data") + 1);
					// The first volume whose root prefixes the chosen directory wins. For example,
					// a chosen "/storage/ABCD-1234/" matches the volume root
					// "/storage/ABCD-1234/".
					if (defaultDataDirectory.startsWith(dirStr))
					{
						sUserStorageLocation = userStorageLocation;
						sDataDirectoryLocation = dirStr;
						return dirStr;
					}
				}
			}

			//otherwise return first non-emulated storage 
			for (File dir : dirs)
			{
				if (dir != null)
				{
					String dirStr = dir.getAbsolutePath().substring(0, dir.getAbsolutePath().indexOf("/Android/data") + 1);
					// With no prefix match, the first volume root whose path lacks "emulated" is
					// taken.
					if (!dirStr.contains("emulated"))
					{
						sUserStorageLocation = userStorageLocation;
						sDataDirectoryLocation = dirStr;
						return dirStr;
					}
				}
			}

			//try returning the last one (SD Card)
			File dir = dirs[dirs.length - 1];
			if (dir != null)
			{
				String dirStr = dir.getAbsolutePath().substring(0, dir.getAbsolutePath().indexOf("/Android/data") + 1);
				Bravazo.log("didn't find " + defaultDataDirectory + " so returning last ext files path: " + dirStr);
				sUserStorageLocation = userStorageLocation;
				sDataDirectoryLocation = dirStr;
				return dirStr;
			}
		}
		sUserStorageLocation = userStorageLocation;
		sDataDirectoryLocation = defaultDataDirectory;
		return defaultDataDirectory;
	}

	/**
	 * Builds the relative folder for app files. It is the prefix plus "flickfolio/files/", plus
	 * "USER_<encoded user>/" when a user is set. For example, on API 19 and up with user "user 1",
	 * it returns "/Android/data/com.bravazo.flickfolio/files/USER_user%201/". Callers prepend
	 * getDataDirectoryProperty to get a full path.
	 */
	public static String getStorageLocation(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String rc = getDataDirectoryProperty(context);
		rc = getStorageLocationPrefix(rc);

		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
			return rc + SDKHelper.getAppId() + "/files/";
		return rc + SDKHelper.getAppId() + "/files/USER_" + Uri.encode(currentUser) + "/";
	}

	public static void initPhotoStorageLocation(Context context)
	{
		// PhotoStorageUtils is given the offline root, the same folder getOfflinePhotoStorageRoot
		// returns.
		PhotoStorageUtils.initPhotoCacheStorage(context, getOfflinePhotoStorageRoot(context));
	}

	public static boolean usesPhotoCacheStorage(Context context)
	{
		// The cache-or-not decision is made entirely by PhotoStorageUtils from this context and
		// the offline root.
		return PhotoStorageUtils.usePhotoCacheStorage(context, getOfflinePhotoStorageRoot(context));
	}

	public static String getPhotoStorageLocation(Context context)
	{
		// In cache mode the relative location comes from PhotoStorageUtils.cacheLocation.
		// Otherwise it is the same folder as getStorageLocation.
		if (usesPhotoCacheStorage(context))
		{
			String prefix = getStorageLocationPrefix(getDataDirectoryProperty(context));
			return PhotoStorageUtils.cacheLocation(prefix, SDKHelper.getAppId(), PhotoStorageUtils.userDirectory(context));
		}
		return getStorageLocation(context);
	}

	/**
	 * In cache mode the root comes from PhotoStorageUtils.cacheRoot. Otherwise it is the data
	 * directory plus getStorageLocation, passed through ensureDirectory.
	 */
	public static File getPhotoStorageRoot(Context context)
	{
		if (usesPhotoCacheStorage(context))
		{
			return PhotoStorageUtils.cacheRoot(context, PhotoStorageUtils.userDirectory(context));
		}

		String prefix = getDataDirectoryProperty(context);
		return PhotoStorageUtils.ensureDirectory(new File(prefix + getPhotoStorageLocation(context)));
	}

	public static File getOfflinePhotoStorageRoot(Context context)
	{
		// Unlike getPhotoStorageRoot, this does not call ensureDirectory, so the folder may not
		// exist yet.
		String prefix = getDataDirectoryProperty(context);
		return new File(prefix + getStorageLocation(context));
	}

	/**
	 * Height of the navigation bar along the long screen side: the real display size less the
	 * size apps get. 0 when there is none.
	 */
	public static int getSoftButtonsHeight(Context context)
	{
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics usable = new DisplayMetrics();
		DisplayMetrics real = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(usable);
		wm.getDefaultDisplay().getRealMetrics(real);
		// Taking the longer side of each size makes the result the same in either orientation. For
		// example, real 1080x1920 and usable 1080x1794 give 1920 - 1794 = 126.
		int height = Math.max(real.widthPixels, real.heightPixels) - Math.max(usable.widthPixels, usable.heightPixels);
		return height > 0 ? height : 0;
	}

	public static File getPhotoFile(Context context, String path)
	{
		// path is resolved relative to the current photo root, which depends on cache mode and the
		// current user.
		return new File(getPhotoStorageRoot(context), path);
	}

	public static File getOfflinePhotoFile(Context context, String path)
	{
		// path is resolved relative to the offline root, regardless of cache mode.
		return new File(getOfflinePhotoStorageRoot(context), path);
	}

	public static File getExistingPhotoFile(Context context, String path)
	{
		// Both candidate files and the cache-mode flag go to PhotoStorageUtils, which picks the
		// file to return.
		return PhotoStorageUtils.existingFile(getPhotoFile(context, path), getOfflinePhotoFile(context, path), usesPhotoCacheStorage(context));
	}

	public static File getExistingPhotoDirectory(Context context, String path)
	{
		// Checks the cache-root and offline-root folders for the same relative path.
		return PhotoStorageUtils.existingDirectoryWithFiles(getPhotoFile(context, path), getOfflinePhotoFile(context, path));
	}

	public static long ensurePhotoCacheSize(Context context)
	{
		// Same as passing 0 reserved bytes.
		return ensurePhotoCacheSize(context, 0);
	}

	/**
	 * When cache storage is off, it returns 0 without touching any files. Otherwise
	 * PhotoStorageUtils trims the photo root to its size limit, with reservedBytes passed along.
	 */
	public static long ensurePhotoCacheSize(Context context, long reservedBytes)
	{
		if (!usesPhotoCacheStorage(context))
			return 0;
		return PhotoStorageUtils.enforceCacheSize(getPhotoStorageRoot(context), PhotoStorageUtils.maxPhotoCacheBytes(), reservedBytes);
	}

	public static String getStorageLocationPrefix(String property)
	{
		File testFile = new File(property + SDKHelper.getAppId() + "/files/");

		// Returns an empty prefix when the property already ends in the package prefix, so callers
		// do not add it twice. Callers append getAppId() after this value, giving for example
		// "/Android/data/com.bravazo." + "flickfolio" + "/files/".
		if (property.endsWith("/Android/data/com.bravazo."))
		{
			return "";
		}
		else if (VERSION >= 19 || !testFile.exists())
		{
			return "/Android/data/com.bravazo.";
		}
		else
		{
			return "";
		}
	}

	/**
	 * Per-user file names take the form "<name>_<encoded user>". For example, "settings" with user
	 * "a b" opens "settings_a%20b". Encoding also turns any "/" into "%2F", which keeps the name a
	 * plain file name as Context.openFileInput requires.
	 */
	public static FileInputStream openFileInput(Context context, String name) throws FileNotFoundException
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
		{
			return context.openFileInput(name);
		}
		return context.openFileInput(name + "_" + Uri.encode(currentUser));
	}

	/**
	 * Uses the same per-user name as openFileInput, so it deletes only the current user's copy of
	 * the file.
	 */
	public static boolean deleteFile(Context context, String name)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
		{
			return context.deleteFile(name);
		}
		return context.deleteFile(name + "_" + Uri.encode(currentUser));
	}

	/**
	 * Resolves the same per-user name to a File without opening it.
	 */
	public static File getFileStreamPath(Context context, String name)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
		{
			return context.getFileStreamPath(name);
		}
		return context.getFileStreamPath(name + "_" + Uri.encode(currentUser));
	}

	/**
	 * Writes to the same per-user name that openFileInput reads. mode is passed unchanged to
	 * Context.openFileOutput.
	 */
	public static FileOutputStream openFileOutput(Context context, String name, int mode) throws FileNotFoundException
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
		{
			return context.openFileOutput(name, mode);
		}
		return context.openFileOutput(name + "_" + Uri.encode(currentUser), mode);
	}

	/**
	 * The key becomes "<key>_<encoded user>" when a user is set. The write goes through commit(),
	 * so it may still be pending when this returns.
	 */
	public static void setSessionBoolean(Context context, String key, boolean value) 
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor;
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
		{
			editor = prefs.edit();
			editor.putBoolean(key, value);
			SDKHelper.commit(editor);
		}
		else
		{
			editor = prefs.edit();
			editor.putBoolean(key + "_" + Uri.encode(currentUser), value);
			SDKHelper.commit(editor);
		}
	}
	
	public static boolean getSessionBoolean(Context context, String key) 
	{
		// Same as the three-argument form with a default of false.
		return getSessionBoolean(context, key, false);
	}
	
	/**
	 * Reads the key form that setSessionBoolean writes for the current user. def is returned when
	 * that key is absent.
	 */
	public static boolean getSessionBoolean(Context context, String key, boolean def)  
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
			return prefs.getBoolean(key, def);
		else
			return prefs.getBoolean(key + "_" + Uri.encode(currentUser), def);
	}

	/**
	 * Uses the same per-user key form as setSessionBoolean, and also saves asynchronously when
	 * apply() is available.
	 */
	public static void setSessionLong(Context context, String key, long value) 
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor;
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
		{
			editor = prefs.edit();
			editor.putLong(key, value);
			SDKHelper.commit(editor);
		}
		else
		{
			editor = prefs.edit();
			editor.putLong(key + "_" + Uri.encode(currentUser), value);
			SDKHelper.commit(editor);
		}
	}
	
	/**
	 * The default is 0 when the key is absent, so a stored 0 and a missing key look the same.
	 */
	public static long getSessionLong(Context context, String key) 
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
			return prefs.getLong(key, 0);
		else
			return prefs.getLong(key + "_" + Uri.encode(currentUser), 0);
	}

	public static String getSessionString(Context context, String key) 
	{
		// Same as the three-argument form with a default of null.
		return getSessionString(context, key, null);
	}
	
	/**
	 * Reads the per-user key that setSessionString writes.
	 */
	public static String getSessionString(Context context, String key, String def) 
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
			return prefs.getString(key, def);
		else
			return prefs.getString(key + "_" + Uri.encode(currentUser), def);
	}
	
	/**
	 * Uses the same per-user key form as setSessionBoolean, storing a string value.
	 */
	public static void setSessionString(Context context, String key, String value) 
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor;
		String currentUser = prefs.getString("currentUser", null);
		if (currentUser == null)
		{
			editor = prefs.edit();
			editor.putString(key, value);
			SDKHelper.commit(editor);
		}
		else
		{
			editor = prefs.edit();
			editor.putString(key + "_" + Uri.encode(currentUser), value);
			SDKHelper.commit(editor);
		}
	}
	
	/**
	 * This id is appended after "com.bravazo." to form the app's data folder. It must match the
	 * "flickfolio" folder name that getDataDirectoryProperty checks.
	 */
	public static String getAppId()
	{
		return "flickfolio";
	}

	public static boolean hasTouchScreen(Context context)
	{
		try
		{
			// If the feature query throws, a touch screen is assumed.
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
		}
		catch (Throwable tex)
		{
			return true;
		}
	}

	public static boolean isChromebook(Context context)
	{
		boolean rc = false;
		try { rc = context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management"); } catch (Throwable tex) {}
		// Also returns true whenever the Constants.WINDOWS flag is on, even when the feature check
		// fails.
		if (rc || Constants.WINDOWS)
			return true;
		return rc;
	}

	public static boolean isTV(Context context)
	{
		// Chromebook and Constants.WINDOWS builds count as TV here, so every TV-specific path also
		// runs on them.
		return Constants.AMAZON_TV || isAndroidTV(context) || isChromebook(context);
	}

	public static boolean isAndroidTV(Context context)
	{
		// Returns false under Constants.AMAZON_TV because isTV already counts that case through
		// the flag. Otherwise the answer comes from the R.integer.isTelevision resource equalling
		// 1.
		if (Constants.AMAZON_TV)
			return false;
		return context.getResources().getInteger(R.integer.isTelevision) == 1;
	}

	public static boolean isTablet(Context context)
	{
		// True for the large and xlarge screen size buckets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Reaches into AbsListView's private mFastScroll and its mThumbImage, then tints the thumb
	 * with SRC_ATOP. If fast scroll was never enabled, the field is null, and the null access is
	 * caught as an Exception. That case, like missing fields, returns false.
	 */
	public static boolean setFastScrollThumbColor(AbsListView listView, int color)
	{
		try
		{
			Field fastScrollField = AbsListView.class.getDeclaredField("mFastScroll");
			fastScrollField.setAccessible(true);
			Object fastScroll = fastScrollField.get(listView);

			Field thumbImageField = fastScrollField.getType().getDeclaredField("mThumbImage");
			thumbImageField.setAccessible(true);
			ImageView thumbImage = (ImageView) thumbImageField.get(fastScroll);

			thumbImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Detects a key-panel call by building a stack trace and searching it for the text
	 * "onKeyDownPanel". Each call does this work again.
	 */
	public static boolean isTVMenuButton()
	{
		Throwable t = new Throwable();
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString().contains("onKeyDownPanel");
	}

	/**
	 * When the "lock" preference is on, FLAG_SECURE keeps the window out of screenshots and
	 * non-secure displays. This code never clears the flag.
	 */
	public static void setPrivateWindow(Activity context)
	{
		if (PreferenceManager.getDefaultSharedPreferences(context.getBaseContext()).getBoolean("lock", false))
			context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	}
	/**
	 * Creates one RenderScript per process, stored on Application.sInstance. The null check, then
	 * the lock, then a second check mean only one caller creates it. It returns null before the
	 * Application instance exists, and the context from the first successful call is the one used
	 * to create it.
	 */
	public static RenderScript getRenderscript(Context context)
	{
		Application application = Application.sInstance;
		if (application == null)
			return null;

		if (application.mRenderScript == null) {
			synchronized (Application.sRenderScriptLock) {
				if (application.mRenderScript == null) {
					application.mRenderScript = RenderScript.create(context);
					application.mRenderScript.setMessageHandler(new RenderScript.RSMessageHandler());
				}
			}
		}
		return application.mRenderScript;
	}

	/**
	 * Does nothing; the view and flag are ignored.
	 */
	public static void setScrollbarFadingEnabled(WebView view, boolean enabled)
	{
	}

	/**
	 * Always false, so any caller skips map features.
	 */
	public static boolean isMapsAvailable() {
		return false;
	}

	/**
	 * Always false, so any code that depends on it stays disabled.
	 */
	public static boolean isNookHD() {
		return false;
	}

	/**
	 * Every device that does not count as TV gets acceleration. A TV-like device, Chromebooks
	 * included, gets it only when Build.MANUFACTURER exactly equals one of the two listed strings.
	 */
	public static boolean accelerateVideos(Context context) {
		if (!isTV(context))
			return true;
		if ("NVIDIA".equals(Build.MANUFACTURER))
			return true;
		if ("Google".equals(Build.MANUFACTURER))
			return true;
		return false;
	}

	public static int getImmutable()
	{
		// Callers combine this flag into their PendingIntent flags so the intent cannot be changed
		// by the receiving side.
		return PendingIntent.FLAG_IMMUTABLE;
	}
}
