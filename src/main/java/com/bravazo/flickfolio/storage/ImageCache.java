/*
 * Keeps recently used bitmaps in an in-memory LRU cache keyed by string (decodeFile uses the file
 * path) and sized in bytes. clear builds a new cache sized from the heap limit and the device
 * type, and both clear and trimMemory raise a generation counter that callers can compare to
 * notice a reset. Only small bitmaps are stored: each side must be under 600 px and the allocation
 * at most 2 MB. putAlbumBitmap first shrinks larger covers to fit within 320 px. The cancellable
 * variants store a bitmap only while their ICancelTask has not been cancelled.
 */
package com.bravazo.flickfolio.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.collection.LruCache;

import com.bravazo.flickfolio.Application;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

public class ImageCache {

  public static final int MEMORY_CACHE_MAX_SIZE = 1024 * 1024 * 64;
  public static final int TV_MEMORY_CACHE_MAX_SIZE = 1024 * 1024 * 48;

  private static final int BASE_MEMORY_CACHE_MAX_SIZE = 1024 * 1024 * 48;
  private static final int BASE_TV_MEMORY_CACHE_MAX_SIZE = 1024 * 1024 * 32;
  private static final int ALBUM_CACHE_ALLOWANCE_MAX_SIZE = 1024 * 1024 * 16;
  private static final int MAX_SMALL_BITMAP_BYTE_SIZE = 1024 * 1024 * 2;
  private static final int MAX_SMALL_BITMAP_DIMENSION = 600;
  private static final int MAX_ALBUM_BITMAP_DIMENSION = 320;

  private volatile LruCache<String, Bitmap> mMemoryCache;
  private long mGeneration = 0L;

  public ImageCache() {
    clear();
  }
  
  public void zero() {
    clear(true);
  }
  
  public void clear() {
    clear(false);
  }
  
  /**
   * Sizing example: with a 256 MB heap, 256 - 128 = 128 MB, capped to 48 MB, plus min(16, 24) = 64
   * MB in total. On a TV, the 32 MB cap gives 32 + 16 = 48 MB. With a 96 MB heap the reserve
   * exceeds the heap, so the cache gets 12 MB plus 6 MB = 18 MB. Zero mode shrinks the cache to
   * 1024 bytes.
   */
  public synchronized void clear(boolean zero) {
    // maxMemory returns a long, so it is clamped to fit in an int.
    int memoryClass = (int)Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory());
    int reserve = 1024 * 1024 * 128;
    int cacheSize = memoryClass - reserve;
    if (cacheSize <= 0) {
      cacheSize = memoryClass / 8;
    }
    cacheSize = Math.min(BASE_MEMORY_CACHE_MAX_SIZE, cacheSize);
    if (Application.sInstance != null && Application.sInstance.getApplicationContext() != null && SDKHelper.isTV(Application.sInstance.getApplicationContext()))
      cacheSize = Math.min(BASE_TV_MEMORY_CACHE_MAX_SIZE, cacheSize);
    cacheSize += Math.min(ALBUM_CACHE_ALLOWANCE_MAX_SIZE, cacheSize / 2);
    if (zero)
      cacheSize = 1024;
    Bravazo.log("Creating cache: " + cacheSize + " maxMemory: " + memoryClass);
    // A fresh LruCache replaces the old one, which drops every entry. The field is volatile so
    // that the unsynchronized get and put calls see the new instance.
    mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
      
      @Override
      protected int sizeOf(String key, Bitmap bitmap) {
        // The cache size is measured in bytes rather than
        // number of items.
        return getBitmapByteSize(bitmap);
      }
      @Override
      protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
      }
    };
    // The generation changes on every rebuild so holders of a previous generation number can tell
    // that the cached entries are gone.
    mGeneration++;
  }
  
  public int getMaxSize() {
    return mMemoryCache.maxSize();
  }
  
  public synchronized long getGeneration() {
    return mGeneration;
  }

  public static int getBitmapByteSize(Bitmap bitmap) {
    // The allocation count can exceed width × height × bytes per pixel for a bitmap whose memory
    // has been reused.
    return bitmap.getAllocationByteCount();
  }
  
  // Only small bitmaps are cached; a null bitmap removes the entry.
  public void put(String key, Bitmap bitmap) {
    if (key != null) {
      if (bitmap == null) {
        mMemoryCache.remove(key);
      }
      else if (isSmallBitmap(bitmap)) {
        mMemoryCache.put(key, bitmap);
      }
    }
  }

  /**
   * Returns true when a small bitmap is already cached for the key, or when the new one is still
   * present right after put. LruCache may evict an entry that alone exceeds the limit; in the
   * 1024-byte zeroed cache, for example, the put fails and false is returned.
   */
  public boolean putAlbumBitmap(final String key, Bitmap bitmap, ICancelTask task) {
    if (key == null || bitmap == null || bitmap.isRecycled() || (task != null && task.isCancelled())) {
      return false;
    }
    Bitmap existing = get(key);
    if (existing != null && isSmallBitmap(existing)) {
      return true;
    }
    final Bitmap cacheBitmap = makeAlbumBitmap(bitmap);
    if (cacheBitmap != null && !cacheBitmap.isRecycled() && (task == null || !task.isCancelled())) {
      if (task == null) {
        mMemoryCache.put(key, cacheBitmap);
        return mMemoryCache.get(key) == cacheBitmap;
      }
      // A one-element array lets the lambda report its result back to this method.
      final boolean[] stored = new boolean[] { false };
      if (task.runIfNotCancelled(() -> {
        mMemoryCache.put(key, cacheBitmap);
        stored[0] = mMemoryCache.get(key) == cacheBitmap;
      })) {
        return stored[0];
      }
    }
    return false;
  }

  /**
   * The dimension limits are strict, so a bitmap exactly 600 px wide is not small.
   */
  private static boolean isSmallBitmap(Bitmap bitmap) {
    return bitmap != null
        && !bitmap.isRecycled()
        && bitmap.getWidth() > 0
        && bitmap.getHeight() > 0
        && bitmap.getWidth() < MAX_SMALL_BITMAP_DIMENSION
        && bitmap.getHeight() < MAX_SMALL_BITMAP_DIMENSION
        && getBitmapByteSize(bitmap) <= MAX_SMALL_BITMAP_BYTE_SIZE;
  }

  private static Bitmap makeAlbumBitmap(Bitmap bitmap) {
    if (isSmallBitmap(bitmap)) {
      return bitmap;
    }
    if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
      return null;
    }

    // Example: 1200×800 gives scale min(0.267, 0.4) = 0.267, so the result is 320×213. The 1.0 cap
    // means bitmaps are never enlarged.
    float scale = Math.min(1.0f, Math.min(
        (float) MAX_ALBUM_BITMAP_DIMENSION / bitmap.getWidth(),
        (float) MAX_ALBUM_BITMAP_DIMENSION / bitmap.getHeight()));
    int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
    int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
    try {
      // When scaling would not change the size, a new immutable ARGB_8888 copy is made instead,
      // which can have a smaller allocation than the source.
      Bitmap scaled = width == bitmap.getWidth() && height == bitmap.getHeight()
          ? bitmap.copy(Bitmap.Config.ARGB_8888, false)
          : Bitmap.createScaledBitmap(bitmap, width, height, true);
      // The result is checked again, so a bitmap that is still too large after scaling is not
      // cached.
      return isSmallBitmap(scaled) ? scaled : null;
    }
    catch (OutOfMemoryError ex) {
      Bravazo.log("Unable to resize album cover for memory cache", ex);
      return null;
    }
  }

  /**
   * With no task, the bitmap is always offered to put and true is returned. With a task, the
   * result is whatever runIfNotCancelled returns.
   */
  public boolean putIfNotCancelled(String key, Bitmap bitmap, ICancelTask task) {
    if (task == null) {
      put(key, bitmap);
      return true;
    }
    return task.runIfNotCancelled(() -> put(key, bitmap));
  }

  /**
   * A recycled bitmap found in the cache is removed and reported as a miss.
   */
  public Bitmap get(String key) {
    Bitmap bitmap = mMemoryCache.get(key);
    if (bitmap != null && bitmap.isRecycled()) {
      mMemoryCache.remove(key);
      return null;
    }
    return bitmap;
  }

  public void remove(String key) {
    mMemoryCache.remove(key);
  }

  public synchronized void trimMemory() {
    mMemoryCache.evictAll();
    mGeneration++;
  }

  /**
   * True only until the first eviction in the current cache instance. The evictAll call in
   * trimMemory also counts its removals, and only clear starts a fresh count.
   */
  public boolean hasRoomForPrefetch() {
    return mMemoryCache.evictionCount() == 0;
  }
  
  /**
   * The value changes whenever clear installs a new cache instance.
   */
  public int getCacheId() {
    return mMemoryCache.hashCode(); 
 }
  
  public Bitmap decodeFile(String pathName) {
    return decodeFile(pathName, null, null);
  }
  
  public Bitmap decodeFile(String pathName, ICancelTask task) {
    return decodeFile(pathName, null, task);
  }

  public Bitmap decodeFile(String pathName, BitmapFactory.Options bitmapOptions) {
    return decodeFile(pathName, bitmapOptions, null);
  }

  /**
   * On a cache miss the file is decoded as a mutable bitmap with inSampleSize raised to at least
   * 1. The bitmap is returned even when it is too large to be cached. A failed decode returns
   * null, and passing that null to put removes any entry for the path.
   */
  public Bitmap decodeFile(String pathName, BitmapFactory.Options bitmapOptions, ICancelTask task) {
    Bitmap bitmap = get(pathName);
    
    if (bitmap == null) {
      if (bitmapOptions == null)
        bitmapOptions = new BitmapFactory.Options();
      
      if (bitmapOptions.inSampleSize < 1)
        bitmapOptions.inSampleSize = 1;
      
      bitmapOptions.inJustDecodeBounds = false;
      bitmapOptions.inMutable = true;
      bitmap = BitmapFactory.decodeFile(pathName, bitmapOptions);
      putIfNotCancelled(pathName, bitmap, task);
    }
    
    return bitmap;
  }
  
  private void addInBitmapOptions(BitmapFactory.Options options) {
    // inBitmap only works with mutable bitmaps so force the decoder to
    // return mutable bitmaps.
    options.inMutable = true;

    // Try to find a bitmap to use for inBitmap.
    Bitmap inBitmap = getBitmapFromReusableSet(options);

    if (inBitmap != null) {
      options.inBitmap = inBitmap;
    }
  }

  private Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
    Bitmap bitmap = null;

    return bitmap;
  }

  /**
   * Example: with outWidth 1000, outHeight 800 and inSampleSize 2, an ARGB_8888 candidate needs
   * 500 × 400 × 4 = 800000 allocated bytes.
   */
  private static boolean canUseForInBitmap(
      Bitmap candidate, BitmapFactory.Options targetOptions) {

      // Reusable if the byte size of the new bitmap is not larger than
      // the candidate's allocation byte count.
      int width = targetOptions.outWidth / targetOptions.inSampleSize;
      int height = targetOptions.outHeight / targetOptions.inSampleSize;
      int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
      return byteCount <= candidate.getAllocationByteCount();
  }

  private static int getBytesPerPixel(Bitmap.Config config) {
    if (config == Bitmap.Config.ARGB_8888) {
      return 4;
    } else if (config == Bitmap.Config.RGB_565) {
      return 2;
    } else if (config == Bitmap.Config.ARGB_4444) {
      return 2;
    } else if (config == Bitmap.Config.ALPHA_8) {
      return 1;
    }
    // Configs not listed above are counted as 1 byte per pixel.
    return 1;
  }
}
