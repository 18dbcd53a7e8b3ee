/*
 * Backs an Android list of media items that are being prepared for upload, showing a thumbnail,
 * target album, caption, tags and size for each row. Each item is a Parcelable in m_urls and maps
 * to an UploadData object in m_uploadData. The constructor loads the filtered album list and, when
 * no map is passed in, builds default UploadData for every item from shared preferences; addUrl
 * applies the same defaults to items added later. Selection state is kept by list position.
 * Thumbnails are loaded on demand in getView and cached through soft references keyed by Uri.
 */
package com.bravazo.flickfolio.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.UploadData;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.SnapAlbumOperations;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.io.FileDescriptor;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UploadPreparingListAdapter extends BaseAdapter {
  private static final int MINI_KIND_WIDTH = 512;
  private static final int MINI_KIND_HEIGHT = 384;
  /**
   * Divisor for the size label, so 2048 bytes shows as "2 KB".
   */
  private static final long KB = 1024;

  
  private Activity m_parent = null;
  private Bravazo m_bravazo = null;
  /**
   * Keyed by the same Parcelable objects held in m_urls; getView looks entries up with the Uri
   * cast of the list item, so keys and list items must be equal objects.
   */
  private HashMap<Parcelable, UploadData> m_uploadData = null;
  /**
   * Albums that can be chosen as upload targets after filtering in the constructor; element 0 is
   * the fallback default album.
   */
  private SnapAlbum[] m_albums = null;
  private List<Parcelable> m_urls = null;
  private boolean m_select = false;
  /**
   * Used as a set of list positions, and every value stored is null. Keys are positions, not
   * items, so they refer to whatever sits at that index in m_urls.
   */
  private HashMap<Integer, Integer> m_selections = new HashMap<Integer, Integer>();
  private NumberFormat m_formatter = DecimalFormat.getInstance();
  /**
   * Soft references let the garbage collector reclaim thumbnails under memory pressure; getView
   * reloads an entry whose reference has been cleared.
   */
  private HashMap<Uri, SoftReference<Bitmap>> m_bitmaps = new HashMap<Uri, SoftReference<Bitmap>>();
  
  /**
   * Returns the adapter's own map, so changes made by the caller are seen by getView.
   */
  public HashMap<Parcelable, UploadData> getUploadData() {
    return (m_uploadData);
  }
  
  /**
   * Collects the data in m_urls order, with null for any item that has no map entry. For content
   * URIs it also grants read permission on the URI to this app's own package. A failure on one
   * item is logged and the loop goes on to the next item.
   */
  public ArrayList<UploadData> prepareUploadData() {
    ArrayList<UploadData> data = new ArrayList<UploadData>(m_urls.size());
    for (Parcelable s : m_urls) {
      data.add(m_uploadData.get(s));
      if (m_parent != null) {
        try {
          if (s.toString().startsWith("content:/"))
              m_parent.grantUriPermission(m_parent.getPackageName(), Uri.parse(s.toString()), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        catch (Throwable e) {
          Bravazo.log("", e);
        }
      }
    }
    return(data);
  }
  
  /**
   * Appends one item and gives it the same defaults the constructor uses: the last-used album if
   * it is still in m_albums, else the first album, else a null album with an empty title.
   */
  public void addUrl(Parcelable s) {
    m_urls.add(s);
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_parent);
    String currentUser = settings.getString("currentUser", null);
    // With no stored user, the preference keys below end in an empty suffix, for example just
    // "UploadGallery".
    if (currentUser == null)
      currentUser = "";

    // default last set
    String defaultAlbum = null;
    String defaultTitle = "";
    String lastDefaultAlbum = settings.getString("UploadGallery" + currentUser, null);
    // A stored album id counts only if it still matches an album in the filtered list; an id that
    // is no longer present falls through to the first album.
    if (lastDefaultAlbum != null) {
      if (m_albums.length > 0) {
        for (SnapAlbum album : m_albums) {
          if (lastDefaultAlbum.equals(album.get("id"))) {
            defaultAlbum = lastDefaultAlbum;
            defaultTitle = (String) album.get("title");
            break;
          }
        }
      }
    }
    if (defaultAlbum == null) { // first one
      if (m_albums.length > 0) {
        defaultAlbum = (String) m_albums[0].get("id");
        defaultTitle = (String) m_albums[0].get("title");
      }
    }

    UploadData ud = new UploadData();
    m_uploadData.put(s, ud);
    ud.m_url = s.toString();
    ud.m_album = defaultAlbum;
    ud.m_albumTitle = defaultTitle;
    // Privacy flags start from the values saved for this user, with false when none are saved.
    ud.m_hidden = settings.getBoolean("LastUploadPrivacyHidden" + currentUser, false);
    ud.m_friends = settings.getBoolean("LastUploadPrivacyFriends" + currentUser, false);
    ud.m_family = settings.getBoolean("LastUploadPrivacyFamily" + currentUser, false);
    // When auto upload is on, the stored privacy setting replaces the flags set above. The string
    // is parsed as an int, defaulting to "4", and a value outside 0 to 4 leaves the last-used
    // flags in place.
    if (settings.getBoolean("autoupload", false)) {
      int privacy = Integer.valueOf(settings.getString("autouploadprivacy", "4"));
      // Traced mapping of the setting to (hidden, friends, family): 0 gives (false, true, true), 1
      // gives (true, true, false), 2 gives (true, false, true), 3 gives (true, true, true) and 4
      // gives (true, false, false).
      if (privacy == 0) {
        ud.m_hidden = false;
        ud.m_friends = true;
        ud.m_family = true;
      }
      else if (privacy == 1) {
        ud.m_hidden = true;
        ud.m_friends = true;
        ud.m_family = false;
      }
      else if (privacy == 2) {
        ud.m_hidden = true;
        ud.m_friends = false;
        ud.m_family = true;
      }
      else if (privacy == 3) {
        ud.m_hidden = true;
        ud.m_friends = true;
        ud.m_family = true;
      }
      else if (privacy == 4) {
        ud.m_hidden = true;
        ud.m_friends = false;
        ud.m_family = false;
      }
    }
    try {
        // The size comes from the content resolver's asset descriptor. If opening fails, the
        // exception is logged and m_size keeps its initial value. A provider that reports an
        // unknown length yields a negative value, which getView hides because it shows the size
        // only when it is above zero.
        AssetFileDescriptor filesize = m_parent.getContentResolver().openAssetFileDescriptor(Uri.parse(ud.m_url), "r");
        if (filesize != null) {
          ud.m_size = filesize.getLength();
          filesize.close();
        }
    }
    catch (Throwable e) {
      Bravazo.log("Exception", e);
    }
  }
  
  /**
   * No preset data and single-selection mode, so the full constructor builds default UploadData
   * for every URL when an account is present.
   */
  public UploadPreparingListAdapter(Activity parent, Bravazo bravazo, List<Parcelable> urls) {
    this(parent, bravazo, urls, null, false);
  }
  
  public UploadPreparingListAdapter(Activity parent, Bravazo bravazo, List<Parcelable> urls, HashMap<Parcelable, UploadData> data, boolean selector) {
    m_parent = parent;
    m_bravazo = bravazo;
    m_urls = urls;
    m_select = selector;
    m_uploadData = data;
    // Caps the size label at two decimals, so 1536 bytes shows as "1.5 KB".
    m_formatter.setMaximumFractionDigits(2);
    
    // Albums and default data are loaded only when there is an account; otherwise m_albums stays
    // null and m_uploadData keeps whatever was passed in.
    if (bravazo != null && bravazo.getAccount() != null) {
      try {
        m_albums = Bravazo.filterAlbums(m_bravazo.getAlbums(m_parent, 0, false, true, true, LocalTabHelper.TYPE_SERVICE));
        m_albums = Bravazo.filterAlbums(m_albums);
        // Albums for which SnapAlbumOperations.isOtherAlbum is true are dropped, and the rest are
        // copied back into a fresh array.
        List<SnapAlbum> validAlbums = new ArrayList<SnapAlbum>();
        for (SnapAlbum album : m_albums) {
          if (!SnapAlbumOperations.isOtherAlbum(album)) {
            validAlbums.add(album);
          }
        }
        m_albums = new SnapAlbum[validAlbums.size()];
        validAlbums.toArray(m_albums);
      }
      catch (UserException e) {
        Constants.showError(parent, e.getResourceText(), Constants.DURATION_ERROR);
        m_albums = new SnapAlbum[0];
      }
      // A map passed in by the caller is used as it is; defaults are built only when none was
      // given.
      if (m_uploadData == null) {
        m_uploadData = new HashMap<Parcelable, UploadData>();
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_parent);
        String currentUser = settings.getString("currentUser", null);
        if (currentUser == null)
          currentUser = "";
        
        // default last set
        String defaultAlbum = null;
        String defaultTitle = "";
        String lastDefaultAlbum = settings.getString("UploadGallery" + currentUser, null);
        if (lastDefaultAlbum != null) {
          if (m_albums.length > 0) {
            for (SnapAlbum album : m_albums) {
              if (lastDefaultAlbum.equals(album.get("id"))) {
                defaultAlbum = lastDefaultAlbum;
                defaultTitle = (String) album.get("title");
                break;
              }
            }
          }
        }
        if (defaultAlbum == null) { // first one
          if (m_albums.length > 0) {
            defaultAlbum = (String) m_albums[0].get("id");
            defaultTitle = (String) m_albums[0].get("title");
          }
        }
        // Same per-item defaults as addUrl: album choice, last-used privacy flags, the auto-upload
        // override and the file size.
        for (Parcelable s : m_urls) {
          UploadData ud = new UploadData();
          m_uploadData.put(s, ud);
          ud.m_url = s.toString();
          ud.m_album = defaultAlbum;
          ud.m_albumTitle = defaultTitle;
          ud.m_hidden = settings.getBoolean("LastUploadPrivacyHidden" + currentUser, false);
          ud.m_friends = settings.getBoolean("LastUploadPrivacyFriends" + currentUser, false);
          ud.m_family = settings.getBoolean("LastUploadPrivacyFamily" + currentUser, false);
          if (settings.getBoolean("autoupload", false)) {
            int privacy = Integer.valueOf(settings.getString("autouploadprivacy", "4"));
            if (privacy == 0) {
              ud.m_hidden = false;
              ud.m_friends = true;
              ud.m_family = true;
            }
            else if (privacy == 1) {
              ud.m_hidden = true;
              ud.m_friends = true;
              ud.m_family = false;
            }
            else if (privacy == 2) {
              ud.m_hidden = true;
              ud.m_friends = false;
              ud.m_family = true;
            }
            else if (privacy == 3) {
              ud.m_hidden = true;
              ud.m_friends = true;
              ud.m_family = true;
            }
            else if (privacy == 4) {
              ud.m_hidden = true;
              ud.m_friends = false;
              ud.m_family = false;
            }
          }
          try {
              AssetFileDescriptor filesize = m_parent.getContentResolver().openAssetFileDescriptor(Uri.parse(ud.m_url), "r");
              if (filesize != null) {
                ud.m_size = filesize.getLength();
                filesize.close();
              }
          }
          catch (Throwable e) {
            Bravazo.log("Exception", e);
          }
        }
      }
    }
  }

  @Override
  public int getCount() {
    return m_urls.size();
  }

  @Override
  public Object getItem(int position) {
    return m_urls.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Uses the item's hash code, so items with equal hashes get the same id; ids are not
    // guaranteed to be unique.
    return m_urls.get(position).hashCode();
  }
  
  /**
   * True when rows show checkboxes and the selection methods are in use.
   */
  public boolean isMultiple() {
    return(m_select);
  }
  
  public void selectAll() {
    // Marks every position currently in the list as selected.
    for (int i = 0; i < m_urls.size(); i++) {
      m_selections.put(i, null);
    }
  }

  public void deselectAll() {
    m_selections.clear();
  }
  
  /**
   * Flips the selection state of a single position.
   */
  public void toggleSelection(int position) {
    if (m_selections.containsKey(position)) {
      m_selections.remove(position);
    }
    else {
      m_selections.put(position, null);
    }
  }
  
  /**
   * Builds a new list that keeps the unselected items in their order and swaps it in. m_selections
   * and m_uploadData are not changed here, so stored positions now index into the shorter list.
   */
  public void removeSelected() {
    ArrayList<Parcelable> newUrls = new ArrayList<Parcelable>();
    int i = 0;
    for (Parcelable url : m_urls) {
      if (!m_selections.containsKey(i)) {
        newUrls.add(url);
      }
      i++;
    }
    m_urls = newUrls;
  }
  
  /**
   * Results come in HashMap key order, not list order, and each position is looked up in the
   * current m_urls.
   */
  public ArrayList<UploadData> getSelectedData() {
    Iterator<Integer> keys = m_selections.keySet().iterator();
    ArrayList<UploadData> data = new ArrayList<UploadData>(m_selections.size());
    while (keys.hasNext()) {
      int i = keys.next();
      data.add(m_uploadData.get(m_urls.get(i)));
    }
    return(data);
  }
  
  public int getSelectedCount() {
    return(m_selections.size());
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Rows require items to be Uri instances; any other Parcelable makes this cast throw.
    Uri url = (Uri) m_urls.get(position);
    View row = convertView;
    if (row == null) {
        LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        row = inflater.inflate(R.layout.uploaditem, null);
    }

    row.setId(position);
    
      CheckBox select = (CheckBox)(row.findViewById(R.id.check));
      if (!m_select) {
        select.setVisibility(View.GONE);
      }
      else {
        select.setChecked(m_selections.containsKey(position));
        // The checkbox is not clickable or focusable, so the row receives clicks; the checked
        // state only mirrors m_selections and changes through toggleSelection.
        select.setClickable(false);
        select.setFocusable(false);
      }

      ImageView thumb = null;
      Bitmap b = null;
      thumb = (ImageView)(row.findViewById(R.id.image));
      // b stays null when the Uri was never cached or its bitmap has been reclaimed, and that
      // triggers a fresh load.
      SoftReference<Bitmap> rb = m_bitmaps.get(url);
      if (rb != null) {
        b = rb.get();
      }
      if (b == null) {
        try {
          String contentType = m_parent.getContentResolver().getType(url);
          // Videos under the external MediaStore video table use the last path segment as the row
          // id for a thumbnail; any other video gets the platform play icon.
          if (contentType != null && contentType.contains("video")) {
            if (url.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
              b = loadVideoBitmap(m_parent.getContentResolver(), Long.valueOf(url.getLastPathSegment()));
            }

            if (b != null) {
              Bitmap bnew = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
              Canvas canvas = new Canvas(bnew);
              Bitmap icon = BitmapFactory.decodeResource(m_parent.getResources(), R.drawable.ic_video);
              // Draws a 36-pixel icon box centred on half the width. iconLeft serves as both the x
              // and y offset, so for a 96-pixel-wide frame the box is Rect(30, 30, 66, 66).
              int iconWidth = b.getWidth()/2;
              int iconLeft = iconWidth-18;
              int iconRight = iconWidth+18;
              canvas.drawBitmap(b, 0, 0, null);
              canvas.drawBitmap(icon, null, new Rect(iconLeft, iconLeft, iconRight, iconRight), new Paint());
              b = bnew;
            }
            else {
              b = BitmapFactory.decodeResource(m_parent.getResources(), android.R.drawable.ic_media_play);
            }
          }
          else {
          
          WindowManager wm = (WindowManager) m_parent.getSystemService(Context.WINDOW_SERVICE);
          DisplayMetrics metrics = new DisplayMetrics();
          wm.getDefaultDisplay().getMetrics(metrics);

          // Target box for image thumbnails is 100 by 100 density-scaled units.
          int width = SDKHelper.scaleToDPI(m_parent, 100);
          int height = SDKHelper.scaleToDPI(m_parent, 100);
          
          // MediaStore image URIs use the stored thumbnail by id. Other URIs are decoded from a
          // file descriptor at reduced size, and the resolved file path is used for the EXIF
          // orientation lookup.
          if (url.toString().startsWith("content:/") && url.toString().contains("images/media")) {
            b = loadResizedBitmap(m_parent.getContentResolver(), Long.valueOf(url.getLastPathSegment()), width, height, false);
          }
          else {
            String path = SDKHelper.getRealPathFromURI(m_parent, url);
            ParcelFileDescriptor file = m_parent.getContentResolver().openFileDescriptor(url, "r");
            try {
              b = loadResizedBitmap(file.getFileDescriptor(), width, height, false, path);
            } finally {
              file.close();
            }
          }
          }
        } catch (Throwable e) {
          e.printStackTrace();
        }
        try {
          if (b != null) {
            // Rounded corners are applied before caching, so later cache hits show the finished
            // bitmap.
            b = Bravazo.getRoundedCornerBitmap(m_parent, b, false);
            m_bitmaps.put(url, new SoftReference<Bitmap>(b));
            thumb.setImageBitmap(b);
          }
          else {
            // Clears the image so a recycled row does not keep showing the previous item's
            // thumbnail.
            thumb.setImageBitmap(null);
          }
        } catch (OutOfMemoryError e) {
          e.printStackTrace();
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
      else {
        try {
          thumb.setImageBitmap(b);
        } catch (OutOfMemoryError e) {
          e.printStackTrace();
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
      TextView gallery = (TextView)(row.findViewById(R.id.gallery));
      gallery.setTextSize(12.5f);
      TextView caption = (TextView)(row.findViewById(R.id.caption));
      caption.setTextSize(12.0f);
      TextView keywords = (TextView)(row.findViewById(R.id.keywords));
      keywords.setTextSize(12.0f);
      TextView size = (TextView)(row.findViewById(R.id.size));
      size.setTextSize(11);
      
      UploadData data = m_uploadData.get(url);
      // With no data entry, the text views keep whatever text the recycled row already had.
      if (data != null) {
        if (data.m_albumTitle != null)
          gallery.setText(m_parent.getString(R.string.set) + ": " + data.m_albumTitle);
        else
          gallery.setText(R.string.noalbum);
        if (data.m_caption != null)
          caption.setText(data.m_caption);
        else {
          SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_parent);
          // When no caption is set, this preference chooses between the file name and the "no
          // title" text; if the file name lookup fails, the caption is left empty.
          if (preferences.getBoolean("filenameCaptions", false)) {
            try {
              caption.setText(SDKHelper.getFileName(m_parent, Uri.parse(data.m_url)));
            }
            catch (Throwable t) {
              caption.setText("");
            }
          }
          else {
            caption.setText(R.string.notitle);
          }
        }
        if (data.m_keywords != null)
          keywords.setText(data.m_keywords);
        else
          keywords.setText(R.string.notags);
        
        // A size of 1536 bytes is shown as 1536 / 1024 = "1.5 KB".
        if (data.m_size > 0) {
          size.setText(m_formatter.format((float)data.m_size/(float)KB) + " KB");
        }
        else {
          size.setText("");
        }
      }
    
    return row;
  }

  /**
   * Fetches the MINI_KIND image thumbnail for the MediaStore id and rotates it by that row's
   * orientation column. If there is no image thumbnail, it returns the video MINI_KIND thumbnail
   * for the same id without rotating it. The width, height and crop arguments are not read.
   */
  public static Bitmap loadResizedBitmap(ContentResolver cr, long kind, int width, int height, boolean crop) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    Bitmap b = MediaStore.Images.Thumbnails.getThumbnail(cr, kind, MediaStore.Images.Thumbnails.MINI_KIND, options);
    if (b == null) {
      return MediaStore.Video.Thumbnails.getThumbnail(cr, kind, MediaStore.Video.Thumbnails.MINI_KIND, options);
    }
    b = rotateBitmap(b, getOrientation(cr, kind));
    return(b);
  }   

  /**
   * The first decode reads only the bounds, and null is returned for an unreadable image. The
   * sample size then grows until both sampled sides fit: for 4000x3000 into 200x200, step 19 gives
   * a width of 210, which is too wide, and step 20 gives 200x150.
   */
  public static Bitmap loadResizedBitmap(FileDescriptor file, int width, int height, boolean crop, String path) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFileDescriptor(file, null, options);
    if (options.outHeight <= 0 || options.outWidth <= 0) {
      return(null);
    }
    options.inJustDecodeBounds = false;
    options.inSampleSize = 1;
    while (options.outWidth / options.inSampleSize > width || options.outHeight / options.inSampleSize > height) {
      options.inSampleSize++;
    }
    Bitmap b = BitmapFactory.decodeFileDescriptor(file, null, options);
    if (b != null) {
      int w = b.getWidth();
      int h = b.getHeight();
      // scale
      if (w > h) {
        h = (int)(h * ((float)width / w));
        w = width;
      }
      else {
        w = (int)(w * ((float)height / h));
        h = height;
      }
      b = Bitmap.createScaledBitmap(b, w, h, false);
      // rotate according to the EXIF orientation of the file
      String orientation = SDKHelper.getPhotoOrientation(path);
      if (orientation != null) {
        try {
          int degrees = 0;
          int value = Integer.valueOf(orientation);
          if (value == 3) {
            degrees = 180;
          }
          else if (value == 8) {
            degrees = 270;
          }
          else if (value == 6) {
            degrees = 90;
          }
          if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
          }
        } catch (Throwable e) {
          Bravazo.log("", e);
        }
      }
    }
    return(b);
  }   

  /**
   * Looks up the video MICRO_KIND thumbnail through reflection. Any failure, such as a missing
   * class or method, is logged and null is returned.
   */
  public static Bitmap loadVideoBitmap(ContentResolver cr, long kind) {
    Bitmap b = null;
    try {
      Class<?> c = Class.forName("android.provider.MediaStore$Video$Thumbnails");
      Integer kindField = (Integer)c.getField("MICRO_KIND").get(null);
      Method getThumbnail = c.getMethod("getThumbnail", ContentResolver.class, long.class, int.class, BitmapFactory.Options.class);
      b = (Bitmap)getThumbnail.invoke(c, cr, kind, kindField, new BitmapFactory.Options());
    } catch (Throwable e) {
      Bravazo.log("", e);
    }
    return(b);
  }

  /**
   * Reads the orientation column for the image with this id under the external images table. It
   * returns 0 when there is no cursor or the result is not exactly one row, and the cursor is
   * closed in the finally block.
   */
  public static int getOrientation(ContentResolver cr, long kind) {
    Cursor cursor = cr.query(Uri.parse("content://media/external/images/media/" + kind), new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
    if (cursor == null) {
      return 0;
    }
    try {
      if (cursor.getCount() != 1) {
        return 0;
      }
      cursor.moveToFirst();
      return cursor.getInt(0);
    } finally {
      cursor.close();
    }
  }
  
  /**
   * Null is passed through unchanged, and 0 degrees returns the same bitmap instance.
   */
  public static Bitmap rotateBitmap(Bitmap b, int degrees) {
    if (b == null)
      return(null);
    if (degrees != 0) {
      Matrix matrix = new Matrix();
      matrix.postRotate(degrees);

      // create a new bitmap from the original using the matrix to transform
      // the result
      b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
    }
    return(b);
    
  }

  /**
   * Returns the _ID of the first row in the external video table, in the provider's default order.
   * It returns -1 when the table is empty or the query throws.
   */
  public static int getVideoId(Activity parent) {
    try {
      String[] videoCursorProjection = {MediaStore.Video.Media._ID};
      Cursor videoCursor = parent.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoCursorProjection, null, null, null);
      if (videoCursor.getCount()>0) {
        int columnIndex = videoCursor.getColumnIndex(MediaStore.Video.Media._ID);
        videoCursor.moveToFirst();
        int value = videoCursor.getInt(columnIndex);
        videoCursor.close();
        return (value);
      }
      videoCursor.close();
    }
    catch (Throwable e) {
      Bravazo.log("", e);
    }
    return (-1);
  }}
