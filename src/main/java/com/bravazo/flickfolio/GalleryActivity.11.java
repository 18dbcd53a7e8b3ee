package com.bravazo.flickfolio;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.RemoteConfig;
import java.util.Timer;
import java.util.TimerTask;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Delay in milliseconds before the overlay is hidden.
     */
    private static int DELAY = 3750;
    private GalleryWidget m_gallery = null;
    private ImageButton m_leftButton = null;
    private ImageButton m_rightButton = null;
    private ImageButton m_commentButton = null;
    private ImageButton m_infoButton = null;
    private ImageButton m_favoriteButton = null;
    private ImageButton m_mapButton = null;
    private ImageButton m_zoomButton = null;
    private ImageButton m_menuButton = null;
    private View m_bottom = null;
    public boolean m_overlayDisplayed = false;
    private HideOverlayTimerTask m_timer = null;
    private LinearLayout m_userProfile = null;
    private TextView m_header = null;
    private TextView m_count = null;
    public void captureAndShowBitmap() {
        // false while the captured bitmap has not been handed to a view; it is then recycled at the end
        boolean bitmapInUse = true;
        Bitmap bitmap = null;
        try {
            // release the background image of the previous item
            try {
                // Only with more than two items, and only when a previous item exists at position
                // current - 1.
                if (m_gallery.getCount() > 2) {
                    int current = m_gallery.getSelectedItemPosition();
                    if (current > 0) {
                        FrameLayout vg = (FrameLayout) m_gallery.findViewFromPosition(current - 1);
                        if (vg != null) {
                            View tag = (View) vg.getTag();
                            if (tag != null) {
                                ViewHolder holder = (ViewHolder) tag.getTag();
                                if (holder != null) {
                                    if (holder.mImageBackground != null) {
                                        holder.mImageBackground.setImageBitmap(null);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                Bravazo.log("", t);
            }
            try {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);

                View content = findViewById(R.id.framelayout);
                // Returns before any bitmap is allocated, so finally has nothing to free.
                if (content.getMeasuredWidth() <= 0)                    // not laid out yet
                    return;
                bitmap = Bitmap.createBitmap(content.getMeasuredWidth(), content.getMeasuredHeight(),
                        Bitmap.Config.ARGB_8888);
                bitmapInUse = false;
                final ImageView imageView = findViewById(R.id.screen);
                boolean drawWithCanvas = true;
                if (Build.VERSION.SDK_INT >= 31 && RemoteConfig.bool("new_blur")) {
                    int[] location = new int[2];
                    content.getLocationInWindow(location);
                    // From here the PixelCopy callback owns the bitmap: it shows it on success and
                    // recycles it on failure, so finally must not recycle it.
                    bitmapInUse = true;
                    final Bitmap copyTarget = bitmap;
                    try {
                        // The source rect is the content view's window position, sized exactly to
                        // the bitmap. The callback runs on the main looper so it can touch the
                        // ImageView.
                        PixelCopy.request(getWindow(), new Rect(location[0], location[1], location[0] + bitmap.getWidth(), location[1] + bitmap.getHeight()), bitmap, (copyResult) -> {
                            if (copyResult == PixelCopy.SUCCESS) {
                                try {
                                    imageView.setImageBitmap(copyTarget);
                                    imageView.setAlpha(1.0f);
                                    imageView.setVisibility(View.VISIBLE);
                                } catch (Throwable t) {
                                    Bravazo.log("", t);
                                }
                            } else {
                                copyTarget.recycle();
                            }
                        }, new Handler(Looper.getMainLooper()));
                        // Reached only if the request did not throw; the result arrives later on
                        // the main looper, so the canvas path is skipped.
                        drawWithCanvas = false; // async
                    } catch (IllegalArgumentException e) {
                        Bravazo.log("" + e.getMessage());
                    } catch (Throwable t) {
                        Bravazo.log("", t);
                    }
                }
                if (drawWithCanvas) {
                    try {
                        // Reset here because the PixelCopy branch may have set the flag to true
                        // before its request threw, and the bitmap is not yet owned by any view.
                        bitmapInUse = false;
                        Canvas c = new Canvas(bitmap);
                        content.draw(c);
                        imageView.setImageBitmap(bitmap);
                        // Set only after the view holds the bitmap, so a failure in drawing or
                        // setImageBitmap leaves it to be recycled in finally.
                        bitmapInUse = true;
                        imageView.setAlpha(1.0f);
                        imageView.setVisibility(View.VISIBLE);
                        // Detaches the bitmap from the canvas; the ImageView keeps its own
                        // reference.
                        c.setBitmap(null);
                    } catch (Throwable t) {
                        Bravazo.log("", t);
                    }
                }
                Handler handler = new Handler();
                // The snapshot stays fully visible for 1000 ms, then fades over 333 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageView.animate().alpha(0.0f).setDuration(333).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                imageView.setVisibility(View.GONE);
                                imageView.setImageBitmap(null);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                imageView.setVisibility(View.GONE);
                                imageView.setImageBitmap(null);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }
                }, 1000);

            } catch (Throwable t) {
                Bravazo.log("", t);
            } finally {
                // Recycles only a bitmap that was created but never handed to a view; after the
                // early return the bitmap is still null.
                if (!bitmapInUse && bitmap != null && !bitmap.isRecycled()) { // never set
                    Bravazo.log("Bitmap not set, recycling it");
                    bitmap.recycle();
                }
            }

        } catch (Throwable t) {
            Bravazo.log("", t);
        }
    }
    private boolean isSlideshowSelectKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER;
    }

    /**
     * Every select key maps to play/pause, whatever keyCode is passed.
     */
    private int normalizeSlideshowSelectKey(int keyCode) {
        return KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
    }

    public class ThumbGallery extends Gallery {
        public ThumbGallery(Context context) {
            super(context);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (getOverlayPreference() == 0) {
                // Cancels any pending hide so only the newest fling's timer fires, DELAY ms after
                // it.
                if (m_timer != null) {
                    m_timer.cancel();
                    m_timer = null;
                }
                m_timer = new HideOverlayTimerTask();
                new Timer().schedule(m_timer, DELAY);
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    public class ProgressSlideShow extends TimerTask {
        public void run() {
            // Timer callbacks run off the UI thread, so the progress update is posted to it.
            runOnUiThread(new Runnable() {
                public void run() {
                    slideshowProgress();
            }});
        }
    }

    public class HideOverlayTimerTask extends TimerTask {
        public void run() {
            // The task runs on a Timer thread, so the views are changed on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    m_overlayDisplayed = false;
                    View view = findViewById(R.id.gallerylayout);
                    lightsOut(view);
                    m_leftButton.setVisibility(View.GONE);
                    m_rightButton.setVisibility(View.GONE);
                    m_zoomButton.setVisibility(View.GONE);
                    m_menuButton.setVisibility(View.GONE);
                    m_commentButton.setVisibility(View.GONE);
                    m_infoButton.setVisibility(View.GONE);
                    m_favoriteButton.setVisibility(View.GONE);
                    m_mapButton.setVisibility(View.GONE);
                    m_userProfile.setVisibility(View.GONE);
                    m_count.setVisibility(View.GONE);
                    m_header.setVisibility(View.GONE);
                    m_bottom.setVisibility(View.GONE);
                    hideCounts();
                    showPhotoInformation();
                    updateBottomToolbarVisibility();
                }
            });
            // Cleared on the timer thread right after posting, before the UI runnable has
            // necessarily run.
            m_timer = null;
        }
    }
}
