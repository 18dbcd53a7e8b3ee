/*
 * Holds app-wide flags, intent extra keys, activity request and result codes, Flickr credentials
 * and helper methods. The static block copies the app's debug flags, identity strings and device
 * checks into SharedConstants. getReserveSpace picks how much free space to keep from the
 * "disable_cache" preference, the device type and, during a gallery slideshow, whether the
 * gallery's items fit in storage through willItemsFitInCache. getThumbnailExt and convertThumbnail
 * pick a thumbnail size suffix from the thumbnail preferences and the longer screen side given by
 * getMax. The remaining methods read remote config switches or show toasts, OK dialogs and the log
 * email chooser.
 */
package com.bravazo.flickfolio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.SystemUtils;

@SuppressWarnings("deprecation")
public class Constants
{
	public static boolean        FORCE_DEBUG                 = false;

	public static final String   USERAGENT                   = "com.bravazo.flickfolio/1.0";
	public static final String   LOG_TAG                     = "flickfolio";
	public static boolean        DEBUG                       = false;
	public static boolean        DEBUG_NEWACCOUNT            = false;
	public static boolean        DEBUG_HTTP                  = false;
	public static boolean        DEBUG_EMAIL                 = false;
	public static final String   PACKAGE                     = "com.bravazo.flickfolio";
	public static final String   THUMBNAIL_EXT               = "_s";
	public static final String   PRINT_EXT                   = "_z";

	public static boolean        POOL_BITMAPS                = false;
	/**
	 * True only when Build.MODEL exactly equals one of the two subsystem model strings.
	 */
	public static final boolean  WINDOWS                     = "Subsystem for Android(TM)".equals(Build.MODEL) || "Subsystem for Android".equals(Build.MODEL);
	public static final boolean  TRANSPARENT_SYSTEM          = false;
	
	public static boolean        RESTRICT_TO_K_SIZE          = true;
	public static int            MAX_ALBUM_SIZE              = 2000;

	
	public static final String   PROPERTY_ACCOUNT            = "account";
	public static final String   PROPERTY_SELECTION          = "selection";
	public static final String   PROPERTY_ALBUM              = "album";
	public static final String   PROPERTY_IMAGE              = "image";
	public static final String   PROPERTY_COMMENTS           = "comments";
	public static final String   PROPERTY_CASTING            = "casting";
	public static final String   PROPERTY_STATS              = "stats";
	public static final String   PROPERTY_INFO               = "info";
	public static final String   PROPERTY_SESSIONID          = "Session.Id";
	public static final String   PROPERTY_SYNCCONTACTS       = "syncContacts";
	public static final String   PROPERTY_SYNCGROUPS         = "syncGroups";
	public static final String   PROPERTY_SYNCALBUMS         = "syncAlbums";
	public static final String   PROPERTY_SYNCTOGGLE         = "syncToggle";
	public static final String   PROPERTY_SYNCCATEGORIES     = "syncCategories";
	public static final String   PROPERTY_ACCOUNTTYPE        = "AccountType";
	public static final String   PROPERTY_PASSWORDHASH       = "PasswordHash";
	public static final String   PROPERTY_FILESIZELIMIT      = "FileSizeLimit";
	public static final String   PROPERTY_MINITOKEN          = "miniToken";

	/**
	 * 1000 × 15 = 15,000 ms, that is 15 seconds.
	 */
	public static final long     SYNC_DELAY_AC               = 1000 * 15;

	public static final boolean  NOOK                        = false;

	public static final boolean  ENABLE_LOCAL_PHOTOS         = true;
	public static final boolean  ENABLE_TV_LOGIN             = true;

	public static final int      FREE_IMAGES                 = 40;
	public static final boolean  FREE_VERSION                = false;
	public static final int      THUMBNAIL_GAP               = 2;
	public static final int		 ASYNC_THREADPOOL_SIZE		 = 8;
	public static final int 	 MIN_JOB_SCHEDULER			 = 24;
	
	public static int            DURATION_ERROR              = Toast.LENGTH_LONG;

	/**
	 * Request codes run from 201 to 206 and are interleaved with result codes in the 0xE18F–0xE19F
	 * range. The two sets never overlap, so a handler can tell a request code from a result code.
	 */
	public final static int      ACTIVITY_LOGIN              = 201;
	public static int RESULT_NEWACCOUNT = 0xE19A;
	
	public final static int      ACTIVITY_SETTINGS           = 202;
	public static int RESULT_UPLOADED = 0xE19B;
	public final static int      ACTIVITY_UPLOAD             = 203;
	public static int RESULT_CREATED = 0xE19C;
	public final static int      ACTIVITY_CREATE             = 204;
	public static int RESULT_REFRESH = 0xE19D;
	public final static int      ACTIVITY_DOWNLOADSETTINGS   = 205;
	public static int RESULT_LIGHT_REFRESH                   = 0xE19F;
	public final static int      ACTIVITY_EDIT               = 206;
	public static int RESULT_CASCADING_REFRESH               = 0xE18F;

	public static int WHATS_NEW_VERSION               = 0x249;

	public static final boolean  AMAZON                      = "Amazon".equals(Build.MANUFACTURER);
	public static final boolean  AMAZON_DEVICE               = "Amazon".equals(Build.MANUFACTURER);
	public static final boolean  AMAZON_DEVICE_FIREOS5       = "Amazon".equals(Build.MANUFACTURER);
	/**
	 * The phone flag needs the manufacturer match plus one exact model. The TV flag needs the
	 * manufacturer match plus a model starting with "AFT", and Build.MODEL is null-checked first.
	 */
	public static final boolean  AMAZON_FIRE_PHONE           = AMAZON_DEVICE && "SD4930UR".equals(Build.MODEL);
	public static final boolean  AMAZON_TV                   = AMAZON_DEVICE && Build.MODEL != null && Build.MODEL.startsWith("AFT");
	public static final boolean  AMAZON_STORE				 = false;

	/**
	 * 1024 × 1024 × 1400 = 1,468,006,400 bytes (1400 MiB), which still fits in int arithmetic. The
	 * phone reserve is 16,106,127,360 bytes (15 GiB), which exceeds the int range, so the 1024L
	 * literal forces long multiplication.
	 */
	public static long           TV_RESERVE_FREE_SPACE       = 1024 * 1024 * 1400;
	private static final long	 PHONE_RESERVE_FREE_SPACE	 = 1024L * 1024 * 1024 * 15;
	/**
	 * The single reserve of the older offline store (operations/Flickr): the phone reserve.
	 */
	public static final long	 RESERVE_FREE_SPACE			 = PHONE_RESERVE_FREE_SPACE;

	// the shared library settings must be in place before the keys below are decoded
	static {
		SharedConstants.DEBUG = false;
		SharedConstants.DEBUG_NEWACCOUNT = Constants.DEBUG_NEWACCOUNT;
		SharedConstants.DEBUG_HTTP = Constants.DEBUG_HTTP;
		SharedConstants.DEBUG_EMAIL = Constants.DEBUG_EMAIL;
		SharedConstants.DEBUG_BUILD = false;
		SharedConstants.LOG_TAG = Constants.LOG_TAG;
		SharedConstants.PACKAGE = Constants.PACKAGE;
		SharedConstants.USERAGENT = Constants.USERAGENT;
		SharedConstants.AMAZON = Constants.AMAZON;
		SharedConstants.AMAZON_DEVICE = Constants.AMAZON_DEVICE;
		SharedConstants.AMAZON_DEVICE_FIREOS5 = Constants.AMAZON_DEVICE_FIREOS5;
		SharedConstants.AMAZON_FIRE_PHONE = Constants.AMAZON_FIRE_PHONE;
		SharedConstants.AMAZON_TV = Constants.AMAZON_TV;
		SharedConstants.AMAZON_STORE = Constants.AMAZON_STORE;
		SharedConstants.GOOGLE_PLAY_REVIEW_SHORT = "http://bit.ly/408y13H";
		SharedConstants.GOOGLE_PLAY_REVIEW_LONG = "https://play.google.com/store/apps/details?id=com.bravazo.flickfolio";
		SharedConstants.AMAZON_REVIEW_SHORT = "https://amzn.to/3FrFN0u";
		SharedConstants.AMAZON_REVIEW_LONG = "https://www.amazon.com/review/create-review/ref=cm_cr_arp_d_wr_but_lft?ie=UTF8&channel=reviews-product&asin=B004ECJI9O";
        SharedConstants.FAQ_PACKAGE_NAME = Constants.PACKAGE;
        SharedConstants.FAQ_CLASS_NAME = "com.bravazo.flickfolio.SettingsPurchaseFAQActivity";
	}

	/**
	 * These values are decoded at class initialization by SystemUtils.de. The plain API key and
	 * secret start out as the new pair but are not final, so they can be reassigned later.
	 */
	public static String FLICKR_NEWAPIKEY = SystemUtils.de("b64:WBQLGkZbAkASXFZVT1sGEgJFX0xDClFFQV5eBxdbVRA=");
	public static String FLICKR_NEWSECRET = SystemUtils.de("b64:BEdRHkZeVBFODVlUHVcARQ==");
	public static String FLICKR_APIKEY = FLICKR_NEWAPIKEY;
	public static String FLICKR_SECRET = FLICKR_NEWSECRET;
	public static String FLICKR_ALTAPIKEY = SystemUtils.de("b64:AEYPSEsLAkQWWw1QHV0AQFMRUR1DWVIUTl1bARZaBhI=");
	public static String FLICKR_ALTSECRET = SystemUtils.de("b64:A0VbG0BcBUVGDV1RGlpUFg==");

	public static long getFrequency(int days)
	{
		// Returns 43,200,000 ms (12 hours) for every argument.
		return 1000 * 60 * 60 * 12;
	}
	public static long getReserveSpace(Context context)
	{
		// Passing -1 skips the slideshow check, since that check requires space >= 0.
		return getReserveSpace(context, -1);
	}
	public static long getReserveSpace(Context context, long space)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// During a gallery slideshow, if the gallery's items do not fit in the given space, the
		// method returns Long.MAX_VALUE. That is the same value it returns when the cache is
		// disabled by preference.
		if (context instanceof GalleryActivity && space >= 0)
			if (((GalleryActivity)context).isSlideshow() && ((GalleryActivity)context).getGallery() != null)
				if (!willItemsFitInCache(context, ((GalleryActivity)context).getGallery().getGalleryPagerAdapter().getCount(), space))
					return Long.MAX_VALUE;
		// The "disable_cache" preference takes priority over the device type. Otherwise phones
		// keep the 15 GiB reserve and TVs keep 1400 MiB.
		if (prefs.getBoolean("disable_cache", false))
			return Long.MAX_VALUE;
		else if (!SDKHelper.isTV(context))
			return PHONE_RESERVE_FREE_SPACE;
		else
			return TV_RESERVE_FREE_SPACE;
	}
	/**
	 * On TV, each item is counted as 430,080 bytes against half of the space above the TV reserve.
	 * For example, with space 3,000,000,000 the budget is (3,000,000,000 − 1,468,006,400) / 2 =
	 * 765,996,800, so 1781 items fit and 1782 items (766,402,560 bytes) do not. If space is below
	 * the reserve, the budget is negative, so even zero items fail. On any other device the method
	 * returns true.
	 */
	public static boolean willItemsFitInCache(Context context, long count, long space)
	{
		if (SDKHelper.isTV(context))
		{
			long size = 430080L * count;
			long freeSpace = (space - Constants.TV_RESERVE_FREE_SPACE) / 2;
			if (size > freeSpace)
			{
				Bravazo.log("items will not fit into cache: "+count + " in "+(space - Constants.TV_RESERVE_FREE_SPACE) / 2);
				return false;
			}
			Bravazo.log("items will fit in cache: "+count + " in "+(space - Constants.TV_RESERVE_FREE_SPACE) / 2);
		}
		return true;
	}
	/**
	 * Returns the longer side of the default display in pixels, so the result does not depend on
	 * orientation. For example, 1080×1920 gives 1920.
	 */
	public static int getMax(Context context)
	{
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		int w = dm.widthPixels;
		int h = dm.heightPixels;
		return (h > w) ? h : w;
	}
	/**
	 * With extra-large or album thumbnails enabled, the suffix is "_n" when the longer side is at
	 * least 1180, otherwise "_q". Without them, it is "_m" from 1600 up, "_q" if "largeThumbnails"
	 * is set, otherwise "_s". For example, an 800×1280 screen with no preferences set gets "_s".
	 */
	public static String getThumbnailExt(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("supportsExtraLargeThumbnails", false) || prefs.getBoolean("albumThumbnails", false))
		{
			if (getMax(context) >= 1180)
				return "_n";
			else
				return "_q";
		}
		else
		{
			boolean supportsLargeThumbnails = prefs.getBoolean("largeThumbnails", false);
			if (getMax(context) >= 1600)
				return "_m";
			else if (supportsLargeThumbnails)
				return "_q";
			else
				return "_s";
		}
	}
	/**
	 * Makes the same choice as getThumbnailExt, but by rewriting every "_s." in the given URL; the
	 * "_m" threshold here is 1550. A URL without "_s." comes back unchanged, and a null thumbnail
	 * throws NullPointerException.
	 */
	public static String convertThumbnail(Context context, String thumbnail)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("supportsExtraLargeThumbnails", false) || prefs.getBoolean("albumThumbnails", false))
		{
			if (getMax(context) >= 1180)
				return thumbnail.replace("_s.", "_n.");
			else
				return thumbnail.replace("_s.", "_q.");
		}
		else
		{
			boolean supportsLargeThumbnails = prefs.getBoolean("largeThumbnails", false);
			if (getMax(context) >= 1550)
				return thumbnail.replace("_s.", "_m.");
			else if (supportsLargeThumbnails)
				return thumbnail.replace("_s.", "_q.");
			else
				return thumbnail;
		}
	}
	public static boolean allowFlickrLogins()
	{
		return RemoteConfig.bool("allow_flickr_logins");
	}
	/**
	 * Refresh is allowed unless the remote "disable_refresh" flag is set. In that case the user's
	 * "allow_slideshow_refresh" preference decides, and it defaults to false.
	 */
	public static boolean allowSlideshowRefresh(Context context)
	{
		SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(context);
		if (RemoteConfig.bool("disable_refresh"))
			return saved.getBoolean("allow_slideshow_refresh", false);
		else
			return true;
	}
	public static void showError(Context context, int id, int duration)
	{
		// Catching Throwable keeps a toast that fails to show from reaching the caller.
		try
		{
			Toast.makeText(context, id, duration).show();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	public static void showOKDialog(Context context, int id, int text)
	{
		showOKDialog(context, id, text, null);
	}
	public static void showOKDialog(Context context, int id, int text, final DialogInterface.OnClickListener listener)
	{
		try
		{
			// A JSON error is reported as an internet error when the device is offline, which
			// gives the user the likelier cause.
			if (text == R.string.error_json)
				if (!SDKHelper.isConnected(context))
					text = R.string.error_internet;
			MaterialDialog dialog = new MaterialDialog.Builder(context)
											.title(id)
											.content(text)
											.positiveText(R.string.dialog_ok)
											.positiveFocus(true)
											.onPositive(new MaterialDialog.SingleButtonCallback()
											{
												@Override
												public void onClick(MaterialDialog materialDialog, DialogAction dialogAction)
												{
													// The listener receives the dialog as its
													// DialogInterface and 1 as the button value, and
													// only when a listener was supplied.
													if (listener != null)
														listener.onClick(materialDialog, 1);
												}
											})
											.build();
			
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			dialog.show();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	public static void sendEmail(Context context, String data)
	{
		// Opens a chooser for ACTION_SEND with the given log text as the body, a fixed support
		// recipient and a fixed subject.
		Intent i=new Intent(android.content.Intent.ACTION_SEND);
		i.setType("plain/text");
		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"help@support.example"});
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, "FlickFolio Logs");
		i.putExtra(android.content.Intent.EXTRA_TEXT, data);
		context.startActivity(Intent.createChooser(i,"Send mail..."));
	}

	public static void showReview(Context context)
	{
	}

    public static final boolean BLACKBERRY = false;


}
