/*
 * Drives the floating widgets drawn over a photo slideshow: a clock, current weather, a four-day
 * forecast, an information panel of captions and photo metadata, and a small location map.
 * startSlideshowOverlays resets the eight anchor layouts, reinflates each widget into the anchor
 * its preference names, then starts each enabled widget; stopSlideshowOverlays undoes this. Every
 * periodic refresh (clock ticks, weather fetches, info clock) is posted on mSlideshowHandler. Each
 * start replaces that handler after clearing its queue, so loops from the previous start end. All
 * text sizes derive from one configured size through getClockSize, and most behaviour is read from
 * default SharedPreferences on each call rather than cached.
 */
package com.bravazo.sharedlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bravazo.sharedlibrary.weather.SnapWeatherOperations;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kotlinx.coroutines.Job;

public class OverlayHelper {
    /**
     * Hooks into the host screen. isSlideshow and isSlideshowPaused decide whether captions and
     * the map apply. loadSlideshowCaption fills the caption views, with browsing true outside a
     * running slideshow. reuseCurrent and reuseForecast let updateWeather and updateForecasts skip
     * a fetch while the last one is still within its refresh window.
     */
    public interface Callback {
        boolean isSlideshow();

        boolean isSlideshowPaused();

        void loadSlideshowCaption(boolean browsing);

        boolean reuseCurrent();

        boolean reuseForecast();
    }

    /**
     * Kept as a string because the slideshowTextSize preference is stored as text;
     * configuredSlideshowTextSize parses it and also falls back to it when parsing fails.
     */
    private static final String DEFAULT_CLOCK_SIZE = "48";
    /**
     * This range clamps the text size only for sizing the map in slideshowMapLayoutParams; clock
     * and text sizes use the configured value unclamped.
     */
    private static final int MIN_SLIDESHOW_TEXT_SIZE = 24;
    private static final int MAX_SLIDESHOW_TEXT_SIZE = 192;
    /**
     * Base zoom level; slideshowMapZoom adds twice the user's zoom offset to it and keeps the
     * result within 1 to 21.
     */
    private static final int SLIDESHOW_MAP_ZOOM = 11;
    /**
     * The map is 192 dp wide when the text size is 60 and scales linearly with it. At text size 48
     * the scale is 0.8, giving 153.6 dp.
     */
    private static final float SLIDESHOW_MAP_LARGE_TEXT_SIZE = 60f;
    private static final float SLIDESHOW_MAP_WIDTH_DP_AT_LARGE = 192f;

    /**
     * Margin bounds in dp; overlayMarginPixels clamps the preference into 0 to
     * MAX_OVERLAY_MARGIN_DP before converting to pixels.
     */
    private static final int DEFAULT_OVERLAY_MARGIN_DP = 32;
    private static final int MAX_OVERLAY_MARGIN_DP = 96;

    /**
     * Reads the overlayMargin preference as text, keeps the default 32 when it does not parse,
     * clamps to 0..96 dp, then converts to pixels with SystemUtils.scaleToDPI. Examples: "120"
     * gives 96 dp, "-5" gives 0, and "abc" is logged and gives 32.
     */
    public static int overlayMarginPixels(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        int margin = DEFAULT_OVERLAY_MARGIN_DP;
        try {
            margin = Integer.parseInt(sharedPrefs.getString("overlayMargin", String.valueOf(DEFAULT_OVERLAY_MARGIN_DP)));
        } catch (Throwable ex) {
            Logger.log("Invalid overlay margin", ex);
        }
        margin = Math.max(0, Math.min(MAX_OVERLAY_MARGIN_DP, margin));
        return SystemUtils.scaleToDPI(context, margin);
    }

    /**
     * 192 × 9 / 16 = 108 dp. The map is used only as a 16:9 width-to-height ratio in
     * slideshowMapLayoutParams.
     */
    private static final float SLIDESHOW_MAP_HEIGHT_DP_AT_LARGE = SLIDESHOW_MAP_WIDTH_DP_AT_LARGE * 9f / 16f;

    Activity mActivity;
    Callback mCallback;
    /**
     * Replaced with a new Handler on every start. When it is null, the clock and info clock do not
     * tick. updateCurrentConditions compares against it to tell whether its loop is still current.
     */
    public Handler mSlideshowHandler;
    private MapView mSlideshowMapView;
    private GoogleMap mSlideshowGoogleMap;
    private Marker mSlideshowMapMarker;
    /**
     * Set from slideshowMapKey when a location is shown. It is cleared together with the pending
     * location by hideMap and releaseSlideshowMapView.
     */
    private String mCurrentMapKey;
    /**
     * Location and label most recently given to showMap. onMapReady reads them once the
     * asynchronous map arrives, and the map click listener opens them.
     */
    private LatLng mPendingMapLocation;
    private String mPendingMapLabel;
    /**
     * In-flight current-conditions fetch. It is cancelled before a new fetch starts and whenever
     * overlays start or stop.
     */
    private Job mCurrentConditionsJob;

    public OverlayHelper(Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    /**
     * Master switch, default on. When off, no widgets are built, hasInformation is false, and
     * captions, map and metadata all bail out.
     */
    private boolean widgetsEnabled() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
        return sharedPrefs.getBoolean("enableWidgets", true);
    }

    /**
     * Makes the overlay container visible, applies the TV rotation and margin, and uses 0.8 alpha
     * unless the use_transparency preference (default on) is turned off.
     */
    public void showOverlay() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());

        View layout = mActivity.findViewById(R.id.overlayLayout);
        layout.setVisibility(View.VISIBLE);

        applyUiRotation(layout, overlayMarginPixels(mActivity));

        if (sharedPrefs.getBoolean("use_transparency", true)) {
            layout.setAlpha(0.8f);
        } else {
            layout.setAlpha(1.0f);
        }
        layout.requestLayout();
    }

    /**
     * Only hides the container; posted refreshes keep running until stopSlideshowOverlays clears
     * the handler.
     */
    public void hideOverlay() {
        View layout = mActivity.findViewById(R.id.overlayLayout);
        layout.setVisibility(View.GONE);
    }

    /**
     * Pads the bottom of the overlay by what SystemUtils.bottomEdgePadding reports for it;
     * lightsOut sets that padding back to zero.
     */
    public void lightsOn() {
        View layout = mActivity.findViewById(R.id.overlayLayout);
        View root = mActivity.findViewById(R.id.overlayLayout);
        root.setPadding(0, 0, 0, SystemUtils.bottomEdgePadding(layout));
    }

    public void lightsOut() {
        View root = mActivity.findViewById(R.id.overlayLayout);
        root.setPadding(0, 0, 0, 0);
    }

    public void startSlideshowOverlays(boolean isResume) {
        startSlideshowOverlays(isResume, true);
    }

    /**
     * Builds the overlays from scratch. showOverlay false leaves the container's visibility and
     * rotation as they are.
     */
    public void startSlideshowOverlays(boolean isResume, boolean showOverlay) {
        if (showOverlay) {
            showOverlay();
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());

        // The pending fetch is cancelled first so it does not keep running for widgets that are
        // about to be torn down.
        cancelCurrentConditionsRequest();

        // Removing every posted runnable and installing a new handler ends the clock, info clock
        // and weather loops from the last start. The current-conditions loop also sees the changed
        // handler identity and stops. Handler() binds to the calling thread's Looper, so this must
        // run on a thread that has one, such as the UI thread.
        if (mSlideshowHandler != null) {
            mSlideshowHandler.removeCallbacksAndMessages(null);
        }
        mSlideshowHandler = new Handler();

        // The map and the anchors are emptied before widgets are re-added. Otherwise addToLayout
        // would find the old views by id and return them instead of the new ones.
        releaseSlideshowMapView();
        clearLayouts();

        // With widgets disabled the overlay remains shown but empty, and the fresh handler has
        // nothing posted.
        if (!widgetsEnabled()) {
            return;
        }

        View clockLayout = View.inflate(mActivity, R.layout.clock, null);
        String clockLocation = sharedPrefs.getString("slideshowClockLocation", "top-left");
        // addToLayout may return a different instance than the one inflated, so its result
        // replaces the local reference.
        clockLayout = addToLayout(clockLayout, clockLocation);

        String forecastLocation = sharedPrefs.getString("slideshowForecastLocation", "bottom-right");
        LinearLayout forecastLayout = (LinearLayout) View.inflate(mActivity, R.layout.forecast, null);
        // Forecast days are stacked vertically in portrait (height greater than width). In
        // landscape they stack only when the forecast sits in the left or right side column.
        // Otherwise they keep the orientation the layout was inflated with.
        WindowManager wm = (WindowManager) mActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        forecastLayout = (LinearLayout) addToLayout(forecastLayout, forecastLocation);
        LinearLayout internal = (LinearLayout) forecastLayout.findViewById(R.id.forecastDaysLayout);
        if (dm.heightPixels > dm.widthPixels) {
            internal.setOrientation(LinearLayout.VERTICAL);
        } else {
            if (forecastLocation.equals("left") || forecastLocation.equals("right")) {
                internal.setOrientation(LinearLayout.VERTICAL);
            }
        }

        String informationLocation = sharedPrefs.getString("slideshowInformationLocation", "bottom-left");
        View informationLayout = View.inflate(mActivity, R.layout.information, null);
        informationLayout = addToLayout(informationLayout, informationLocation);
        FrameLayout mapLayout = null;
        String mapLocation = sharedPrefs.getString("slideshowMapLocation", "bottom-left");
        // The map is built only when enabled and MapUtils.canShowMaps allows it. It is always
        // placed in a vertical anchor; mapLayout stays null otherwise, which combineBackgrounds
        // ignores.
        if (sharedPrefs.getBoolean("slideshowMap", false) && MapUtils.canShowMaps(mActivity)) {
            mapLayout = (FrameLayout) View.inflate(mActivity, R.layout.slideshow_map, null);
            mapLayout = (FrameLayout) addToLayout(mapLayout, mapLocation, true);
            initializeSlideshowMap(mapLayout);
        }

        matchHeight(clockLayout, forecastLayout, clockLocation, forecastLocation);
        if (hasInformation()) {
            matchHeight(clockLayout, informationLayout, clockLocation, informationLocation);
            matchHeight(informationLayout, forecastLayout, informationLocation, forecastLocation);
        }

        // Each widget is started only when its own preference asks for it. The forecast widget
        // starts if either current conditions or the forecast is enabled.
        if (sharedPrefs.getBoolean("slideshowClock", false)) {
            startClock(isResume);
        }
        if (sharedPrefs.getBoolean("weatherCurrentConditions", false) || sharedPrefs.getBoolean("weatherForecast", false)) {
            startForecasts(isResume);
        }

        if (hasInformation()) {
            startInformation();
        }

        // This runs after the start methods because they give each widget its own box through
        // assignBackground. For every pair placed in the same anchor, this replaces the two boxes
        // with one box on the anchor itself.
        combineBackgrounds(clockLayout, forecastLayout, clockLocation, forecastLocation);
        combineBackgrounds(clockLayout, informationLayout, clockLocation, informationLocation);
        combineBackgrounds(forecastLayout, informationLayout, forecastLocation, informationLocation);
        combineBackgrounds(clockLayout, mapLayout, clockLocation, mapLocation);
        combineBackgrounds(forecastLayout, mapLayout, forecastLocation, mapLocation);
        combineBackgrounds(informationLayout, mapLayout, informationLocation, mapLocation);
    }

    public void stopSlideshowOverlays() {
        stopSlideshowOverlays(false);
    }

    /**
     * Tears down unless the slideshow is paused on a TV and force is false; that one case keeps
     * the overlays up. The handler object is kept and only its queue is cleared. Anchor
     * backgrounds and orientation are reset by clearLayouts on the next start.
     */
    public void stopSlideshowOverlays(boolean force) {
        if (force || !mCallback.isSlideshowPaused() || !SharedConstants.isTV(mActivity)) {
            cancelCurrentConditionsRequest();
            if (mSlideshowHandler != null) {
                mSlideshowHandler.removeCallbacksAndMessages(null);
            }

            View clockLayout = mActivity.findViewById(R.id.clockLayout);
            // The clock is looked up as the sign that widgets were ever inflated. Without it
            // nothing is hidden or removed, since the other widget lookups would find nothing.
            if (clockLayout != null) {
                mActivity.findViewById(R.id.clockLayout).setVisibility(View.GONE);
                mActivity.findViewById(R.id.forecastLayout).setVisibility(View.GONE);
                mActivity.findViewById(R.id.informationLayout).setVisibility(View.GONE);

                View slideshowMapLayout = mActivity.findViewById(R.id.slideshowMapLayout);
                if (slideshowMapLayout != null) {
                    slideshowMapLayout.setVisibility(View.GONE);
                }
                releaseSlideshowMapView();

                getLayout("top-left").removeAllViews();
                getLayout("top-center").removeAllViews();
                getLayout("top-right").removeAllViews();
                getLayout("left").removeAllViews();
                getLayout("right").removeAllViews();
                getLayout("bottom-left").removeAllViews();
                getLayout("bottom-center").removeAllViews();
                getLayout("bottom-right").removeAllViews();
            }
        }
    }

    /**
     * True when any information-panel item is switched on or the custom text is not blank. Always
     * false when widgets are disabled, even if items are on.
     */
    public boolean hasInformation() {
        if (!widgetsEnabled()) {
            return false;
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());

        return sharedPrefs.getBoolean("slideshowInfoClock", false) ||
                sharedPrefs.getBoolean("slideshowCaptions2", false) ||
                sharedPrefs.getBoolean("slideshowCaptions", false) ||
                sharedPrefs.getBoolean("slideshowDescription", false) ||
                sharedPrefs.getBoolean("slideshowFilename", false) ||
                sharedPrefs.getBoolean("slideshowDateTaken", false) ||
                sharedPrefs.getBoolean("slideshowDateUpdated", false) ||
                sharedPrefs.getBoolean("slideshowAlbumTitle", false) ||
                sharedPrefs.getBoolean("slideshowMetaTitle", false) ||
                sharedPrefs.getBoolean("slideshowMetaDescription", false) ||
                sharedPrefs.getBoolean("slideshowMetaLocation", false) ||
                sharedPrefs.getBoolean("slideshowMetaTags", false) ||
                sharedPrefs.getBoolean("slideshowMetaCamera", false) ||
                sharedPrefs.getBoolean("slideshowMetaLens", false) ||
                sharedPrefs.getBoolean("slideshowMetaISOCombined", false) ||
                sharedPrefs.getBoolean("slideshowMetaDateTaken", false) ||
                sharedPrefs.getBoolean("slideshowMetaTimeTaken", false) ||
                sharedPrefs.getBoolean("slideshowMetaCopyright", false) ||
                hasCustom();
    }

    /**
     * Whitespace-only custom text counts as none, matching the check startInformation uses before
     * showing it.
     */
    public boolean hasCustom() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
        return !sharedPrefs.getString("slideshowCustomText", "").trim().equals("");
    }

    /**
     * Maps the location strings to the eight anchor layouts. Any string not listed, including an
     * unknown value, resolves to the bottom-right anchor; for example "center" lands bottom-right.
     */
    public LinearLayout getLayout(String location) {
        if (location.equals("top-left")) {
            return (LinearLayout) mActivity.findViewById(R.id.topLeftLayout);
        } else if (location.equals("top-center")) {
            return (LinearLayout) mActivity.findViewById(R.id.topCenterLayout);
        } else if (location.equals("top-right")) {
            return (LinearLayout) mActivity.findViewById(R.id.topRightLayout);
        } else if (location.equals("left")) {
            return (LinearLayout) mActivity.findViewById(R.id.leftLayout);
        } else if (location.equals("right")) {
            return (LinearLayout) mActivity.findViewById(R.id.rightLayout);
        } else if (location.equals("bottom-left")) {
            return (LinearLayout) mActivity.findViewById(R.id.bottomLeftLayout);
        } else if (location.equals("bottom-center")) {
            return (LinearLayout) mActivity.findViewById(R.id.bottomCenterLayout);
        } else {
            return (LinearLayout) mActivity.findViewById(R.id.bottomRightLayout);
        }
    }

    public void clearLayouts() {
        clearLayout("top-left");
        clearLayout("top-center");
        clearLayout("top-right");
        clearLayout("left");
        clearLayout("right");
        clearLayout("bottom-left");
        clearLayout("bottom-center");
        clearLayout("bottom-right");
    }

    /**
     * Resets an anchor to empty and unboxed. The side columns default to vertical and the rest to
     * horizontal; addToLayout may later switch an anchor to vertical.
     */
    private void clearLayout(String location) {
        LinearLayout layout = getLayout(location);
        layout.removeAllViews();
        layout.setBackground(null);
        if (location.equals("left") || location.equals("right")) {
            layout.setOrientation(LinearLayout.VERTICAL);
        } else {
            layout.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    public View addToLayout(View view, String location) {
        return addToLayout(view, location, false);
    }

    /**
     * If a view with the same id already sits in the anchor, that existing view is returned and
     * the passed view is discarded, so callers must use the return value. The anchor becomes
     * vertical when vertical is requested or on a phone, meaning neither tablet nor TV.
     */
    public View addToLayout(View view, String location, boolean vertical) {
        View foundView = getLayout(location).findViewById(view.getId());
        if (foundView == null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            if (vertical || !SharedConstants.isTablet(mActivity) && !SharedConstants.isTV(mActivity)) {
                getLayout(location).setOrientation(LinearLayout.VERTICAL);
            }

            if (view instanceof OpticalEdgeLinearLayout) {
                OpticalEdgeLinearLayout oelayout = (OpticalEdgeLinearLayout) view;
                // alignment edge: 1 = top, 2 = bottom, 0 = none
                if (location.contains("top")) {
                    oelayout.setAlignmentEdge(1);
                } else if (location.contains("bottom")) {
                    oelayout.setAlignmentEdge(2);
                } else {
                    oelayout.setAlignmentEdge(0);
                }
            }

            // Gravity is built from substrings. "top"/"bottom" give vertical gravity and baseline
            // alignment; "left"/"right"/"center" give START/END/CENTER_HORIZONTAL. For example,
            // "top-center" gives TOP|CENTER_HORIZONTAL, while "left" gives only START.
            int gravity = 0;
            if (location.contains("top")) {
                getLayout(location).setBaselineAligned(true);
                gravity |= Gravity.TOP;
            } else if (location.contains("bottom")) {
                getLayout(location).setBaselineAligned(true);
                gravity |= Gravity.BOTTOM;
            }
            if (location.contains("left")) {
                gravity |= Gravity.START;
            } else if (location.contains("right")) {
                gravity |= Gravity.END;
            } else if (location.contains("center")) {
                gravity |= Gravity.CENTER_HORIZONTAL;
            }
            layoutParams.gravity = gravity;
            view.setLayoutParams(layoutParams);
            getLayout(location).addView(view);
            return view;
        }

        return foundView;
    }

    /**
     * Acts only when both views and both locations are non-null and the location strings match.
     * view1's parent (the shared anchor) gets the box, and both views lose theirs, so the pair
     * draws as one panel.
     */
    public void combineBackgrounds(View view1, View view2, String location1, String location2) {
        if (view1 != null && view2 != null && location1 != null && location2 != null) {
            if (location1.equals(location2)) {
                if (view1.getParent() instanceof View) {
                    View parent = (View) view1.getParent();
                    assignBackground(parent);
                    view1.setBackground(null);
                    view2.setBackground(null);
                }
            }
        }
    }

    public void startInformation() {
        startInformation(false);
    }

    /**
     * force is passed to the host's loadSlideshowCaption as its browsing flag. It also hides the
     * custom text and the info clock, leaving only what the host fills in.
     */
    public void startInformation(boolean force) {
        if (!widgetsEnabled()) {
            return;
        }

        View infoLayout = mActivity.findViewById(R.id.informationLayout);
        if (infoLayout == null) {
            return;
        }
        infoLayout.setVisibility(View.VISIBLE);
        assignBackground(infoLayout);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());

        int style = FontListAdapter.getStyle(sharedPrefs.getString("slideshowFont", "Default"));

        TextView infoClock = (TextView) mActivity.findViewById(R.id.infoClock);
        TextView slideshowCaption = (TextView) mActivity.findViewById(R.id.slideshowCaption);
        TextView slideshowDateTaken = (TextView) mActivity.findViewById(R.id.slideshowDateTaken);
        TextView slideshowAlbumTitle = (TextView) mActivity.findViewById(R.id.slideshowAlbumTitle);
        TextView slideshowFilename = (TextView) mActivity.findViewById(R.id.slideshowFilename);
        TextView slideshowCustomText = (TextView) mActivity.findViewById(R.id.slideshowCustomText);
        TextView slideshowMetaTitle = (TextView) mActivity.findViewById(R.id.slideshowMetaTitle);
        TextView slideshowMetaDescription = (TextView) mActivity.findViewById(R.id.slideshowMetaDescription);
        TextView slideshowMetaLocation = (TextView) mActivity.findViewById(R.id.slideshowMetaLocation);
        TextView slideshowMetaTags = (TextView) mActivity.findViewById(R.id.slideshowMetaTags);
        TextView slideshowMetaCamera = (TextView) mActivity.findViewById(R.id.slideshowMetaCamera);
        TextView slideshowMetaLens = (TextView) mActivity.findViewById(R.id.slideshowMetaLens);
        TextView slideshowMetaISOCombined = (TextView) mActivity.findViewById(R.id.slideshowMetaISOCombined);
        TextView slideshowMetaDateTaken = (TextView) mActivity.findViewById(R.id.slideshowMetaDateTaken);
        TextView slideshowMetaCopyright = (TextView) mActivity.findViewById(R.id.slideshowMetaCopyright);

        WindowManager wm = (WindowManager) mActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        // Each line may use 90% of the screen width on phones and 66% on TVs and tablets. For
        // example, a 1920 px wide TV gives (int)(1920 × 0.66) = 1267 px.
        float percent = .9f;
        if (SharedConstants.isTV(mActivity) || SharedConstants.isTablet(mActivity)) {
            percent = .66f;
        }

        infoClock.setMaxWidth((int) (dm.widthPixels * percent));
        slideshowCaption.setMaxWidth((int) (dm.widthPixels * percent));
        slideshowDateTaken.setMaxWidth((int) (dm.widthPixels * percent));
        slideshowAlbumTitle.setMaxWidth((int) (dm.widthPixels * percent));
        slideshowFilename.setMaxWidth((int) (dm.widthPixels * percent));
        slideshowCustomText.setMaxWidth((int) (dm.widthPixels * percent));
        slideshowMetaTitle.setMaxWidth((int) (dm.widthPixels * percent));
        slideshowMetaDescription.setMaxWidth((int) (dm.widthPixels * percent));
        slideshowMetaLocation.setMaxWidth((int) (dm.widthPixels * percent));
        slideshowMetaTags.setMaxWidth((int) (dm.widthPixels * percent));
        slideshowMetaCamera.setMaxWidth((int) (dm.widthPixels * percent));
        slideshowMetaLens.setMaxWidth((int) (dm.widthPixels * percent));
        slideshowMetaISOCombined.setMaxWidth((int) (dm.widthPixels * percent));
        slideshowMetaDateTaken.setMaxWidth((int) (dm.widthPixels * percent));
        slideshowMetaCopyright.setMaxWidth((int) (dm.widthPixels * percent));

        // The info clock is left out here because startInfoClock sizes it separately at 0.8 of the
        // clock size.
        assignOverlayDetailStyles(slideshowCaption, style);
        assignOverlayDetailStyles(slideshowDateTaken, style);
        assignOverlayDetailStyles(slideshowAlbumTitle, style);
        assignOverlayDetailStyles(slideshowFilename, style);
        assignOverlayDetailStyles(slideshowCustomText, style);
        assignOverlayDetailStyles(slideshowMetaTitle, style);
        assignOverlayDetailStyles(slideshowMetaDescription, style);
        assignOverlayDetailStyles(slideshowMetaLocation, style);
        assignOverlayDetailStyles(slideshowMetaTags, style);
        assignOverlayDetailStyles(slideshowMetaCamera, style);
        assignOverlayDetailStyles(slideshowMetaLens, style);
        assignOverlayDetailStyles(slideshowMetaISOCombined, style);
        assignOverlayDetailStyles(slideshowMetaDateTaken, style);
        assignOverlayDetailStyles(slideshowMetaCopyright, style);

        // Vertical placement is set on the whole panel. Horizontal placement is set on every line,
        // and right-side panels also switch text alignment to end so wrapped lines align right.
        // Locations with neither left nor right, such as "top-center", centre every line.
        String informationLocation = sharedPrefs.getString("slideshowInformationLocation", "bottom-left");
        if (informationLocation.contains("top")) {
            ((LinearLayout) infoLayout).setGravity(Gravity.TOP);
        } else if (informationLocation.contains("bottom")) {
            ((LinearLayout) infoLayout).setGravity(Gravity.BOTTOM);
        }
        if (informationLocation.contains("left")) {
            infoClock.setGravity(Gravity.START);
            slideshowCaption.setGravity(Gravity.START);
            slideshowDateTaken.setGravity(Gravity.START);
            slideshowAlbumTitle.setGravity(Gravity.START);
            slideshowFilename.setGravity(Gravity.START);
            slideshowCustomText.setGravity(Gravity.START);
            slideshowMetaTitle.setGravity(Gravity.START);
            slideshowMetaDescription.setGravity(Gravity.START);
            slideshowMetaLocation.setGravity(Gravity.START);
            slideshowMetaTags.setGravity(Gravity.START);
            slideshowMetaCamera.setGravity(Gravity.START);
            slideshowMetaLens.setGravity(Gravity.START);
            slideshowMetaISOCombined.setGravity(Gravity.START);
            slideshowMetaDateTaken.setGravity(Gravity.START);
            slideshowMetaCopyright.setGravity(Gravity.START);
        } else if (informationLocation.contains("right")) {
            infoClock.setGravity(Gravity.END);
            slideshowCaption.setGravity(Gravity.END);
            slideshowDateTaken.setGravity(Gravity.END);
            slideshowAlbumTitle.setGravity(Gravity.END);
            slideshowFilename.setGravity(Gravity.END);
            slideshowCustomText.setGravity(Gravity.END);
            slideshowMetaTitle.setGravity(Gravity.END);
            slideshowMetaDescription.setGravity(Gravity.END);
            slideshowMetaLocation.setGravity(Gravity.END);
            slideshowMetaTags.setGravity(Gravity.END);
            slideshowMetaCamera.setGravity(Gravity.END);
            slideshowMetaLens.setGravity(Gravity.END);
            slideshowMetaISOCombined.setGravity(Gravity.END);
            slideshowMetaDateTaken.setGravity(Gravity.END);
            slideshowMetaCopyright.setGravity(Gravity.END);
            infoClock.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            slideshowCaption.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            slideshowDateTaken.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            slideshowAlbumTitle.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            slideshowFilename.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            slideshowCustomText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            slideshowMetaTitle.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            slideshowMetaDescription.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            slideshowMetaLocation.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            slideshowMetaTags.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            slideshowMetaCamera.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            slideshowMetaLens.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            slideshowMetaISOCombined.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            slideshowMetaDateTaken.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            slideshowMetaCopyright.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        } else {
            infoClock.setGravity(Gravity.CENTER_HORIZONTAL);
            slideshowCaption.setGravity(Gravity.CENTER_HORIZONTAL);
            slideshowDateTaken.setGravity(Gravity.CENTER_HORIZONTAL);
            slideshowAlbumTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            slideshowFilename.setGravity(Gravity.CENTER_HORIZONTAL);
            slideshowCustomText.setGravity(Gravity.CENTER_HORIZONTAL);
            slideshowMetaTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            slideshowMetaDescription.setGravity(Gravity.CENTER_HORIZONTAL);
            slideshowMetaLocation.setGravity(Gravity.CENTER_HORIZONTAL);
            slideshowMetaTags.setGravity(Gravity.CENTER_HORIZONTAL);
            slideshowMetaCamera.setGravity(Gravity.CENTER_HORIZONTAL);
            slideshowMetaLens.setGravity(Gravity.CENTER_HORIZONTAL);
            slideshowMetaISOCombined.setGravity(Gravity.CENTER_HORIZONTAL);
            slideshowMetaDateTaken.setGravity(Gravity.CENTER_HORIZONTAL);
            slideshowMetaCopyright.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        // Captions load before the custom text and info clock are decided. loadSlideshowCaption
        // also starts the info clock when it is enabled and not forced, so it can be started twice
        // here; startInfoClock removes the pending tick first.
        loadSlideshowCaption(force);

        String customText = sharedPrefs.getString("slideshowCustomText", "");
        if (force || customText.trim().equals("")) {
            slideshowCustomText.setText("");
            slideshowCustomText.setVisibility(View.GONE);
        } else {
            slideshowCustomText.setText(customText);
            slideshowCustomText.setVisibility(View.VISIBLE);
        }

        if (!force && sharedPrefs.getBoolean("slideshowInfoClock", false)) {
            infoClock.setVisibility(View.VISIBLE);
            startInfoClock();
        } else {
            infoClock.setVisibility(View.GONE);
        }
    }

    /**
     * Captions are loaded while a slideshow runs or is paused, or always when alwaysShowCaptions
     * is set. force is true exactly when no slideshow is active, so the host gets the browsing
     * path.
     */
    public void loadSlideshowCaption() {
        if (!widgetsEnabled()) {
            return;
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());

        boolean slideshow = (mCallback.isSlideshow() || mCallback.isSlideshowPaused());
        if (slideshow || sharedPrefs.getBoolean("alwaysShowCaptions", false)) {
            loadSlideshowCaption(!slideshow);
        }
    }

    /**
     * Does nothing unless widgets are enabled and the information layout exists. The host fills
     * the captions first, and the info clock is then restarted unless this is the forced browsing
     * path.
     */
    public void loadSlideshowCaption(boolean force) {
        if (!widgetsEnabled()) {
            return;
        }

        if (mActivity.findViewById(R.id.informationLayout) == null) {
            return;
        }

        mCallback.loadSlideshowCaption(force);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());

        if (!force && sharedPrefs.getBoolean("slideshowInfoClock", false)) {
            startInfoClock();
        }
    }

    /**
     * The map is hidden when widgets are off, no slideshow is active, the map preference is off,
     * maps are unavailable, or the photo has no location. Otherwise the map view is created on
     * first use. If it is not ready yet, the stored pending location is applied later in
     * onMapReady. A label that is not a String is dropped.
     */
    public void showMap(HashMap<String, Object> properties) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
        FrameLayout mapLayout = (FrameLayout) mActivity.findViewById(R.id.slideshowMapLayout);
        if (!widgetsEnabled()) {
            hideMap();
            return;
        }
        if (mapLayout == null) {
            return;
        }
        if ((!mCallback.isSlideshow() && !mCallback.isSlideshowPaused()) ||
                !sharedPrefs.getBoolean("slideshowMap", false) ||
                !MapUtils.canShowMaps(mActivity)) {
            hideMap();
            return;
        }

        LatLng latLng = MapUtils.photoLocation(properties);
        if (latLng == null) {
            hideMap();
            return;
        }

        if (mSlideshowMapView == null) {
            initializeSlideshowMap(mapLayout);
        }

        Object label = properties.get(PhotoUtils.getPROP_GEOLOCATION_LABEL());
        mPendingMapLocation = latLng;
        mPendingMapLabel = label instanceof String ? (String)label : null;

        mCurrentMapKey = slideshowMapKey(latLng);
        if (mSlideshowGoogleMap != null) {
            updateSlideshowMap(latLng, mPendingMapLabel);
        }

        bindSlideshowMapTap(mapLayout, latLng, mPendingMapLabel);
        assignSlideshowMapBackground(mapLayout);
        mapLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears pending state and the tap handler and hides the map. The MapView itself stays alive
     * for reuse; only releaseSlideshowMapView destroys it.
     */
    private void hideMap() {
        View mapLayout = mActivity.findViewById(R.id.slideshowMapLayout);
        mCurrentMapKey = null;
        mPendingMapLocation = null;
        mPendingMapLabel = null;
        if (mapLayout != null) {
            mapLayout.setOnClickListener(null);
            mapLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns at once if a MapView already exists. The view is a lite-mode map with every gesture
     * and control off. Its lifecycle is forwarded by hand right after creation, as a MapView
     * requires, and releaseSlideshowMapView later forwards the matching pause, stop and destroy.
     * Any failure is logged and the map is hidden.
     */
    private void initializeSlideshowMap(FrameLayout mapLayout) {
        if (mSlideshowMapView != null) {
            return;
        }

        try {
            GoogleMapOptions options = new GoogleMapOptions()
                    .liteMode(true)
                    .mapType(GoogleMap.MAP_TYPE_NORMAL)
                    .compassEnabled(false)
                    .mapToolbarEnabled(false)
                    .rotateGesturesEnabled(false)
                    .scrollGesturesEnabled(false)
                    .tiltGesturesEnabled(false)
                    .zoomControlsEnabled(false)
                    .zoomGesturesEnabled(false);
            MapView mapView = new MapView(mActivity, options);
            mapView.setClickable(false);
            mapView.setFocusable(false);
            mapView.setFocusableInTouchMode(false);
            mapView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mapView.setLayoutParams(slideshowMapLayoutParams());
            FrameLayout mapContainer = (FrameLayout) mapLayout.findViewById(R.id.slideshowMap);
            mapContainer.addView(mapView);
            mSlideshowMapView = mapView;

            mapView.onCreate(new Bundle());
            mapView.onStart();
            mapView.onResume();
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // The pending fields are read when the map arrives rather than captured
                    // earlier, so the latest showMap call wins even if several came before
                    // readiness.
                    mSlideshowGoogleMap = googleMap;
                    googleMap.getUiSettings().setAllGesturesEnabled(false);
                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                    googleMap.getUiSettings().setCompassEnabled(false);
                    googleMap.getUiSettings().setZoomControlsEnabled(false);
                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            openSlideshowMap(mPendingMapLocation, mPendingMapLabel);
                        }
                    });

                    if (mPendingMapLocation != null) {
                        updateSlideshowMap(mPendingMapLocation, mPendingMapLabel);
                    }
                }
            });
        } catch (Throwable th) {
            Logger.log(th);
            hideMap();
        }
    }

    /**
     * Clamps the text size to 24..192 and scales the 192 dp base width by size/60. Height is width
     * × 9/16, and both are at least 1 px. Example at density 2.0 and size 48: 0.8 × 192 = 153.6 dp
     * → 307 px wide, and 307 × 0.5625 = 172.69 → 173 px high.
     */
    private FrameLayout.LayoutParams slideshowMapLayoutParams() {
        int textSize = Math.max(MIN_SLIDESHOW_TEXT_SIZE, Math.min(MAX_SLIDESHOW_TEXT_SIZE, configuredSlideshowTextSize()));
        float scale = textSize / SLIDESHOW_MAP_LARGE_TEXT_SIZE;
        int width = Math.max(1, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SLIDESHOW_MAP_WIDTH_DP_AT_LARGE * scale, mActivity.getResources().getDisplayMetrics())));
        int height = Math.max(1, Math.round(width * (SLIDESHOW_MAP_HEIGHT_DP_AT_LARGE / SLIDESHOW_MAP_WIDTH_DP_AT_LARGE)));
        return new FrameLayout.LayoutParams(width, height);
    }

    /**
     * Removes the previous marker so only one is shown. A title is added only for a non-blank
     * label, and the camera jumps without animation to the configured zoom.
     */
    private void updateSlideshowMap(LatLng latLng, String label) {
        if (mSlideshowGoogleMap == null) {
            return;
        }

        if (mSlideshowMapMarker != null) {
            mSlideshowMapMarker.remove();
        }

        MarkerOptions options = new MarkerOptions().position(latLng);
        if (label != null && !label.trim().isEmpty()) {
            options.title(label);
        }
        mSlideshowMapMarker = mSlideshowGoogleMap.addMarker(options);
        mSlideshowGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, slideshowMapZoom()));
    }

    /**
     * The location and label are captured when bound. showMap rebinds on every call, so a tap
     * opens the photo currently shown.
     */
    private void bindSlideshowMapTap(FrameLayout mapLayout, final LatLng latLng, final String label) {
        mapLayout.setClickable(true);
        mapLayout.setFocusable(true);
        mapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSlideshowMap(latLng, label);
            }
        });
    }

    /**
     * When the map sits in an anchor layout, the anchor gets the box and every child in it loses
     * its own. That includes other widgets sharing the anchor, so they merge into one panel.
     * Otherwise the map layout is boxed alone.
     */
    private void assignSlideshowMapBackground(FrameLayout mapLayout) {
        boolean isOverlayBand = (mapLayout.getParent() instanceof LinearLayout);

        if (isOverlayBand) {
            LinearLayout qlayout = (LinearLayout) mapLayout.getParent();
            assignBackground(qlayout);
            for (int k = 0 ; k < qlayout.getChildCount(); k++) {
                qlayout.getChildAt(k).setBackground(null);
            }
        } else {
            assignBackground(mapLayout);
        }
    }

    /**
     * A null location does nothing; this happens when the map is tapped after hideMap or a release
     * cleared the pending location. The label extra is sent only when not blank.
     */
    private void openSlideshowMap(LatLng latLng, String label) {
        if (latLng == null) {
            return;
        }

        Intent intent = new Intent(mActivity, InfoMapActivity.class);
        intent.putExtra("com.bravazo.sharedlibrary.EXTRA_LATITUDE", latLng.latitude);
        intent.putExtra("com.bravazo.sharedlibrary.EXTRA_LONGITUDE", latLng.longitude);
        if (label != null && !label.trim().isEmpty()) {
            intent.putExtra("com.bravazo.sharedlibrary.EXTRA_LABEL", label);
        }
        mActivity.startActivity(intent);
    }

    /**
     * Lifecycle calls run in reverse order of initializeSlideshowMap. The fields are cleared even
     * if one of the calls throws, so the next showMap builds a fresh view.
     */
    private void releaseSlideshowMapView() {
        if (mSlideshowMapView != null) {
            try {
                mSlideshowMapView.onPause();
                mSlideshowMapView.onStop();
                mSlideshowMapView.onDestroy();
            } catch (Throwable th) {
                Logger.log(th);
            }
        }
        mSlideshowMapView = null;
        mSlideshowGoogleMap = null;
        mSlideshowMapMarker = null;
        mCurrentMapKey = null;
        mPendingMapLocation = null;
        mPendingMapLabel = null;
    }

    /**
     * Locale.US keeps the decimal point a dot whatever the device language. For example, 48.8566,
     * 2.3522 at zoom 11 gives "48.856600,2.352200:11".
     */
    private String slideshowMapKey(LatLng latLng) {
        return String.format(Locale.US, "%.6f,%.6f:%d", latLng.latitude, latLng.longitude, slideshowMapZoom());
    }

    /**
     * The preference is an offset from the base zoom, doubled: "0" (the default) gives 11, "2"
     * gives 15, "-3" gives 5, "6" gives 23 clamped to 21. An unparseable value is logged and
     * treated as 0.
     */
    private int slideshowMapZoom() {
        int mapZoom = 0;
        try {
            mapZoom = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext()).getString("slideshowMapZoom", "0"));
        } catch (Throwable ex) {
            Logger.log(ex);
        }
        return Math.max(1, Math.min(21, mapZoom * 2 + SLIDESHOW_MAP_ZOOM));
    }

    /**
     * Returns early when the forecast widget was not inflated. The current-conditions section and
     * the day rows are each shown or hidden by their own preference. When the forecast is off, the
     * method returns before updateForecasts, so no forecast refresh loop is posted.
     */
    public void startForecasts(boolean isResume) {
        View layout = mActivity.findViewById(R.id.forecastLayout);
        if (layout == null) {
            return;
        }
        layout.setVisibility(View.VISIBLE);
        assignBackground(layout);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());

        int style = FontListAdapter.getStyle(sharedPrefs.getString("slideshowFont", "Default"));

        String forecastLocation = sharedPrefs.getString("slideshowForecastLocation", "bottom-right");

        View currentConditionsSection = layout.findViewById(R.id.currentConditionsLayout);
        LinearLayout currentConditionsLayout = (LinearLayout) layout.findViewById(R.id.currentConditionsPrimary);
        TextView currentConditionsTemp = (TextView) layout.findViewById(R.id.currentConditionsTemp);
        TextView currentConditionsIcon = (TextView) layout.findViewById(R.id.currentConditionsIcon);
        TextView currentConditionsDetails = (TextView) layout.findViewById(R.id.currentConditionsDetails);
        LinearLayout currentConditionsWidget = (LinearLayout) layout;
        alignWeatherWidget(currentConditionsWidget, currentConditionsLayout, currentConditionsDetails, forecastLocation);
        if (sharedPrefs.getBoolean("weatherCurrentConditions", false)) {
            currentConditionsSection.setVisibility(View.VISIBLE);
            // Baseline alignment of the widget follows its first child, so in a top or bottom
            // anchor the current conditions line up with neighbours by text baseline.
            currentConditionsWidget.setBaselineAlignedChildIndex(0);
            assignCurrentConditionsStyles(currentConditionsTemp, style);
            assignCurrentConditionsIconStyles(currentConditionsIcon);
            assignOverlayDetailStyles(currentConditionsDetails, style);

            WindowManager wm = (WindowManager) mActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);

            // Detail text may use 85% of the screen width before wrapping.
            currentConditionsDetails.setMaxWidth((int) (dm.widthPixels * 0.85f));

            updateCurrentConditions(isResume, currentConditionsIcon, currentConditionsTemp, currentConditionsDetails);
        } else {
            currentConditionsSection.setVisibility(View.GONE);
        }

        LinearLayout forecastView = (LinearLayout) layout.findViewById(R.id.forecastDaysLayout);
        if (!sharedPrefs.getBoolean("weatherForecast", false)) {
            forecastView.setVisibility(View.GONE);
            return;
        } else {
            forecastView.setVisibility(View.VISIBLE);
        }

        View forecast1 = layout.findViewById(R.id.day1);
        View forecast2 = layout.findViewById(R.id.day2);
        View forecast3 = layout.findViewById(R.id.day3);
        View forecast4 = layout.findViewById(R.id.day4);

        applyForecastSpacing(new View[]{forecast1, forecast2, forecast3, forecast4}, forecastView.getOrientation(), forecastLocation);

        TextView day1 = (TextView) forecast1.findViewById(R.id.day);
        TextView day2 = (TextView) forecast2.findViewById(R.id.day);
        TextView day3 = (TextView) forecast3.findViewById(R.id.day);
        TextView day4 = (TextView) forecast4.findViewById(R.id.day);
        TextView days[] = {day1, day2, day3, day4};

        assignForecastDayStyles(day1, style);
        assignForecastDayStyles(day2, style);
        assignForecastDayStyles(day3, style);
        assignForecastDayStyles(day4, style);

        TextView weather1 = (TextView) forecast1.findViewById(R.id.weather);
        TextView weather2 = (TextView) forecast2.findViewById(R.id.weather);
        TextView weather3 = (TextView) forecast3.findViewById(R.id.weather);
        TextView weather4 = (TextView) forecast4.findViewById(R.id.weather);
        TextView weathers[] = {weather1, weather2, weather3, weather4};

        assignWeatherStyles(weather1);
        assignWeatherStyles(weather2);
        assignWeatherStyles(weather3);
        assignWeatherStyles(weather4);

        TextView temp1 = (TextView) forecast1.findViewById(R.id.temp);
        TextView temp2 = (TextView) forecast2.findViewById(R.id.temp);
        TextView temp3 = (TextView) forecast3.findViewById(R.id.temp);
        TextView temp4 = (TextView) forecast4.findViewById(R.id.temp);
        TextView temps[] = {temp1, temp2, temp3, temp4};

        assignOverlayDetailStyles(temp1, style);
        assignOverlayDetailStyles(temp2, style);
        assignOverlayDetailStyles(temp3, style);
        assignOverlayDetailStyles(temp4, style);

        updateForecasts(isResume, days, weathers, temps);
    }

    /**
     * The gap is the larger of 4 dp and 0.75 × the detail text size, placed after every day but
     * the last. It is a bottom margin when stacked and an end margin in a row. Example: detail
     * text of 20 px gives 15 px, unless 4 dp is larger on that screen. Stacked days align to the
     * anchor's side; in a row they centre vertically and their contents centre horizontally.
     */
    private void applyForecastSpacing(View[] forecasts, int orientation, String location) {
        int spacing = Math.max(SystemUtils.scaleToDPI(mActivity, 4), Math.round(getOverlayDetailTextSize() * 0.75f));
        int alignmentGravity;
        if (location.contains("left")) {
            alignmentGravity = Gravity.LEFT;
        } else if (location.contains("right")) {
            alignmentGravity = Gravity.RIGHT;
        } else {
            alignmentGravity = Gravity.CENTER_HORIZONTAL;
        }
        for (int i = 0; i < forecasts.length; i++) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) forecasts[i].getLayoutParams();
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = orientation == LinearLayout.VERTICAL && i < forecasts.length - 1 ? spacing : 0;
            layoutParams.setMarginStart(0);
            layoutParams.setMarginEnd(orientation == LinearLayout.HORIZONTAL && i < forecasts.length - 1 ? spacing : 0);
            layoutParams.gravity = orientation == LinearLayout.VERTICAL
                    ? alignmentGravity
                    : Gravity.CENTER_VERTICAL;
            forecasts[i].setLayoutParams(layoutParams);

            LinearLayout forecast = (LinearLayout) forecasts[i];
            int contentGravity = orientation == LinearLayout.VERTICAL
                    ? alignmentGravity
                    : Gravity.CENTER_HORIZONTAL;
            forecast.setGravity(contentGravity);
            for (int j = 0; j < forecast.getChildCount(); j++) {
                View child = forecast.getChildAt(j);
                LinearLayout.LayoutParams childLayoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
                childLayoutParams.gravity = contentGravity;
                child.setLayoutParams(childLayoutParams);
            }
        }
    }

    /**
     * The whole widget hugs the top of its cell, the icon-and-temperature row centres vertically,
     * and details follow the same side. TEXT_ALIGNMENT_GRAVITY makes the details obey that gravity
     * rather than the text direction.
     */
    private void alignWeatherWidget(LinearLayout widget, LinearLayout conditionsLayout, TextView details, String location) {
        int gravity;
        if (location.contains("left")) {
            gravity = Gravity.LEFT;
        } else if (location.contains("right")) {
            gravity = Gravity.RIGHT;
        } else {
            gravity = Gravity.CENTER_HORIZONTAL;
        }

        widget.setGravity(gravity | Gravity.TOP);
        conditionsLayout.setGravity(gravity | Gravity.CENTER_VERTICAL);
        details.setGravity(gravity);
        details.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        details.setTextDirection(View.TEXT_DIRECTION_LOCALE);
    }

    /**
     * Runs only if the views are the ones currently in a visible current-conditions layout, so
     * calls for views from an earlier start do nothing. A fetch happens when more than 895,000 ms
     * (15 minutes less 5 s) have passed since the stored timestamp, or the temperature is still
     * blank. The timestamp is written before the fetch starts and persists in preferences across
     * starts.
     */
    public void updateCurrentConditions(boolean isResume, TextView icon, TextView temp, TextView details) {
        if (icon == null || temp == null || details == null) {
            return;
        }

        View layout = mActivity.findViewById(R.id.currentConditionsLayout);
        if (layout == null || layout.getVisibility() != View.VISIBLE || layout.findViewById(R.id.currentConditionsIcon) != icon) {
            return;
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());

        boolean enabled = false;
        if (sharedPrefs.getBoolean("weatherCurrentConditions", false)) {
            enabled = true;
        }

        if (enabled) {
            if (SystemUtils.isConnected(mActivity)) {
                String units = sharedPrefs.getString("units", "metric");

                long lastUpdated = sharedPrefs.getLong("lastCurrentConditions", 0);

                long delta = System.currentTimeMillis() - lastUpdated;

                if (delta > 1000 * 60 * 15 - 5000 || temp.getText().equals("")) {
                    SharedPreferences.Editor ed = sharedPrefs.edit();
                    ed.putLong("lastCurrentConditions", System.currentTimeMillis());
                    ed.apply();

                    cancelCurrentConditionsRequest();
                    mCurrentConditionsJob = SnapWeatherOperations.updateCurrentConditions(units, icon, temp, details);
                }
            }

            // The retry is posted even when offline. The captured handler is compared on each run,
            // so after a restart replaces mSlideshowHandler the old loop ends instead of running
            // alongside the new one.
            if (mSlideshowHandler != null) {
                final Handler capture = mSlideshowHandler;
                mSlideshowHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (capture == mSlideshowHandler) {
                            updateCurrentConditions(false, icon, temp, details);
                        }
                    }
                }, 1000 * 60 * 15);
            }
        }
    }

    private void cancelCurrentConditionsRequest() {
        SnapWeatherOperations.cancelCurrentConditions(mCurrentConditionsJob);
        mCurrentConditionsJob = null;
    }

    /**
     * The clock's temperature is fetched when the 15-minute window (less 5 s) has passed. Within
     * the window it is fetched only if the text is blank and the host does not offer a value to
     * reuse. Examples: 10 minutes old, blank, reuseCurrent true → skipped; same but reuseCurrent
     * false → fetched; 16 minutes old → fetched regardless.
     */
    public void updateWeather(boolean isResume) {
        if (SystemUtils.isConnected(mActivity)) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());

            String units = sharedPrefs.getString("units", "metric");

            long lastUpdated = sharedPrefs.getLong("lastCurrent", 0);

            long delta = System.currentTimeMillis() - lastUpdated;

            TextView temp = (TextView) mActivity.findViewById(R.id.currentTemp);

            // A recent value may be reused instead of fetched again
            if ((delta > 1000 * 60 * 15 - 5000 || temp.getText().equals(""))
                    && (delta >= 1000 * 60 * 15 - 5000 || !mCallback.reuseCurrent())) {
                SharedPreferences.Editor ed = sharedPrefs.edit();
                ed.putLong("lastCurrent", System.currentTimeMillis());
                ed.apply();

                SnapWeatherOperations.updateCurrentWeather(units, (TextView) mActivity.findViewById(R.id.currentIcon), (TextView) mActivity.findViewById(R.id.currentTemp));
            }
        }

        // Posted without a handler identity check; the loop ends when startSlideshowOverlays or
        // stopSlideshowOverlays clears the handler's queue. mSlideshowHandler must be non-null
        // here, which holds when called through startClock.
        mSlideshowHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateWeather(false);
            }
        }, 1000 * 60 * 15);
    }

    /**
     * Uses the same rule as updateWeather but with a 30-minute window: 1,795,000 ms, or 30 minutes
     * less 5 s. Blankness is judged by the first day label and reuse by reuseForecast. The
     * timestamp is stored under its own key, lastWeather.
     */
    public void updateForecasts(boolean isResume, TextView[] days, TextView[] weather, TextView[] temps) {
        if (SystemUtils.isConnected(mActivity)) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());

            String units = sharedPrefs.getString("units", "metric");

            long lastUpdated = sharedPrefs.getLong("lastWeather", 0);

            long delta = System.currentTimeMillis() - lastUpdated;

            // A recent forecast may be reused instead of fetched again
            if ((delta > 1000 * 60 * 30 - 5000 || days[0].getText().equals(""))
                    && (delta >= 1000 * 60 * 30 - 5000 || !mCallback.reuseForecast())) {
                SharedPreferences.Editor ed = sharedPrefs.edit();
                ed.putLong("lastWeather", System.currentTimeMillis());
                ed.apply();

                SnapWeatherOperations.updateWeatherForecasts(units, days, weather, temps);
            }
        }

        mSlideshowHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateForecasts(false, days, weather, temps);
            }
        }, 1000 * 60 * 30);
    }

    /**
     * Converts a size to pixels after scaling it by 1.2 on TVs or 1.333333 elsewhere, then
     * treating the result as dp. Example: size 48 on a phone at density 3 → 64 dp → 192 px; on a
     * TV at density 2 → 57.6 dp → 115.2 px.
     */
    public float getBaselineSize(float size) {
        WindowManager wm = (WindowManager) mActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        boolean TV = SharedConstants.isTV(mActivity);
        float baseline = size * (TV ? 1.2f : 1.333333f);
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseline, dm);
    }

    /**
     * Falls back to 48 and logs when the stored value is not an integer. No clamping is applied
     * here.
     */
    private int configuredSlideshowTextSize() {
        int defaultSize = Integer.parseInt(DEFAULT_CLOCK_SIZE);
        try {
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext()).getString("slideshowTextSize", DEFAULT_CLOCK_SIZE));
        } catch (Throwable ex) {
            Logger.log("Invalid slideshow text size", ex);
            return defaultSize;
        }
    }

    /**
     * All overlay text sizes are fractions of this value, so changing slideshowTextSize rescales
     * every widget together.
     */
    public float getClockSize() {
        return getBaselineSize(configuredSlideshowTextSize());
    }

    /**
     * A style of -1 skips setTextAppearance and keeps the view's current appearance; it is still
     * passed to adjustPadding. Size is a quarter of the clock size, at least 10 dp; a 192 px clock
     * gives 48 px.
     */
    public void assignTemperatureStyles(TextView temp, int style) {
        if (style != -1) {
            temp.setTextAppearance(style);
        }

        temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(SystemUtils.scaleToDPI(mActivity, 10), getClockSize() / 4f));

        if (temp instanceof FontTextView) {
            ((FontTextView) temp).adjustPadding(style);
        }
    }

    /**
     * Shared size for captions, metadata, forecast temperatures and details: 21% of the clock
     * size, at least 8 dp. A 192 px clock gives 40.32 px. applyForecastSpacing also derives its
     * gap from it.
     */
    private float getOverlayDetailTextSize() {
        return Math.max(SystemUtils.scaleToDPI(mActivity, 8), getClockSize() * 0.21f);
    }

    private void assignOverlayDetailStyles(TextView text, int style) {
        if (style != -1) {
            text.setTextAppearance(style);
        }

        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getOverlayDetailTextSize());

        if (text instanceof FontTextView) {
            ((FontTextView) text).adjustPadding(style);
        }
    }

    /**
     * Applies the bold weight on top of whatever typeface the chosen style set, so day names stay
     * bold in every font.
     */
    private void assignForecastDayStyles(TextView text, int style) {
        assignOverlayDetailStyles(text, style);
        text.setTypeface(text.getTypeface(), android.graphics.Typeface.BOLD);
    }

    /**
     * Used for the date under the clock and the clock's weather icon and temperature. It has the
     * same quarter-size rule with a 10 dp floor as assignTemperatureStyles.
     */
    public void assignClockSubtextStyles(TextView date, int style) {
        if (style != -1) {
            date.setTextAppearance(style);
        }

        date.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(SystemUtils.scaleToDPI(mActivity, 10), getClockSize() / 4f));

        if (date instanceof FontTextView) {
            ((FontTextView) date).adjustPadding(style);
        }
    }

    public void assignClockStyles(TextView clock, int style) {
        if (style != -1) {
            clock.setTextAppearance(style);
        }

        clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, getClockSize());

        if (clock instanceof FontTextView) {
            ((FontTextView) clock).adjustPadding(style);
        }
    }

    /**
     * No text appearance is applied here, so the icon glyphs keep their own font. Half the clock
     * size, at least 14 dp.
     */
    public void assignWeatherStyles(TextView weather) {
        weather.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(SystemUtils.scaleToDPI(mActivity, 14), getClockSize() / 2f));
    }

    /**
     * Icon at 60% of the clock size, at least 14 dp, kept slightly larger than the 58% temperature
     * beside it.
     */
    private void assignCurrentConditionsIconStyles(TextView icon) {
        icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(SystemUtils.scaleToDPI(mActivity, 14), getClockSize() * 0.6f));
    }

    public void assignCurrentConditionsStyles(TextView temp, int style) {
        if (style != -1) {
            temp.setTextAppearance(style);
        }

        temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(SystemUtils.scaleToDPI(mActivity, 14), getClockSize() * 0.58f));

        if (temp instanceof FontTextView) {
            ((FontTextView) temp).adjustPadding(style);
        }
    }

    /**
     * The box drawable is used only when slideshowTextBox is on; otherwise any existing background
     * is removed. A null view is ignored, which lets callers pass lookups that found nothing.
     */
    public void assignBackground(View view) {
        if (view != null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());

            if (sharedPrefs.getBoolean("slideshowTextBox", false)) {
                view.setBackgroundResource(R.drawable.slideshow_box);
            } else {
                view.setBackground(null);
            }
        }
    }

    /**
     * Keeps the time on one line while still allowing the view to be measured without horizontal
     * scrolling. Alignment follows the gravity startInformation gave it.
     */
    private void configureInfoClock(TextView infoClock) {
        infoClock.setSingleLine(false);
        infoClock.setMaxLines(1);
        infoClock.setHorizontallyScrolling(false);
        infoClock.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
    }

    /**
     * Sets minimum widths from the measured text, rounded up, plus the clock's horizontal padding;
     * the panel also adds its parent's padding. Example: text 120.3 px → 121 + 8 + 8 = 137 for the
     * clock, and 137 + 16 + 16 = 169 for the panel. It is reset on every tick, so it follows the
     * current text.
     */
    private void updateInfoClockMinimumWidth(View infoLayout, TextView infoClock, String text) {
        int maximumWidth = (int) Math.ceil(infoClock.getPaint().measureText(text)) + infoClock.getPaddingLeft() + infoClock.getPaddingRight();
        int maximumInfoWidth = maximumWidth;
        if (infoClock.getParent() instanceof View) {
            View parent = (View) infoClock.getParent();
            maximumInfoWidth += parent.getPaddingLeft() + parent.getPaddingRight();
        }
        infoLayout.setMinimumWidth(maximumInfoWidth);
        infoClock.setMinWidth(maximumWidth);
    }

    /**
     * Sizes the info clock at 0.8 of the clock size and runs one tick now. The pending tick is
     * removed first, so repeated calls keep a single ten-second chain. With no handler yet, the
     * tick returns before setting any text.
     */
    public void startInfoClock() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());

        int style = FontListAdapter.getStyle(sharedPrefs.getString("slideshowFont", "Default"));

        View layout = mActivity.findViewById(R.id.informationLayout);
        if (layout == null) {
            return;
        }
        layout.setVisibility(View.VISIBLE);
        TextView infoClock = (TextView) layout.findViewById(R.id.infoClock);

        if (style != -1) {
            infoClock.setTextAppearance(style);
        }
        infoClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, getClockSize() * .8f);
        configureInfoClock(infoClock);
        if (infoClock instanceof FontTextView) {
            ((FontTextView) infoClock).adjustPadding(style);
        }
        infoClock.setVisibility(View.VISIBLE);

        if (mSlideshowHandler != null) {
            mSlideshowHandler.removeCallbacks(infoClockRunnable);
        }
        infoClockRunnable.run();
    }

    /**
     * One shared instance, so removeCallbacks in startInfoClock can find it. Each run stops the
     * chain if the handler is gone or the panel is missing or hidden. Right-to-left layouts use
     * the platform time format instead of timeNoAmPm.
     */
    private final Runnable infoClockRunnable = new Runnable() {
        @Override
        public void run() {
            View layout = mActivity.findViewById(R.id.informationLayout);
            if (mSlideshowHandler == null || layout == null || layout.getVisibility() != View.VISIBLE) return;

            Date now = new Date();
            String timeStr = OverlayHelper.timeNoAmPm(mActivity, now.getTime());
            Resources r = mActivity.getResources();
            if (r.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                timeStr = DateUtils.formatDateTime(mActivity, now.getTime(), DateUtils.FORMAT_SHOW_TIME);
            }
            TextView infoClock = (TextView) layout.findViewById(R.id.infoClock);
            configureInfoClock(infoClock);
            infoClock.setText(timeStr);
            updateInfoClockMinimumWidth(layout, infoClock, timeStr);

            mSlideshowHandler.postDelayed(this, 10000);
        }
    };

    /**
     * Expects the clock widget to be present, as startSlideshowOverlays adds it before calling.
     * The date line defaults to shown. The clock's weather appears only when a weather location is
     * stored and weatherCurrent is not turned off; its icon gets style -1 so it keeps its glyph
     * font.
     */
    public void startClock(boolean isResume) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());

        int style = FontListAdapter.getStyle(sharedPrefs.getString("slideshowFont", "Default"));

        View clockLayout = mActivity.findViewById(R.id.clockLayout);
        TextView clock = (TextView) clockLayout.findViewById(R.id.clock);
        TextView dateTextView = ((TextView) clockLayout.findViewById(R.id.day));
        assignClockStyles(clock, style);

        if (sharedPrefs.getBoolean("slideshowDate", true)) {
            dateTextView.setVisibility(View.VISIBLE);
            assignClockSubtextStyles(dateTextView, style);
        } else {
            dateTextView.setVisibility(View.GONE);
        }

        if (sharedPrefs.getString("weatherLocation", null) != null && sharedPrefs.getBoolean("weatherCurrent", true)) {
            clockLayout.findViewById(R.id.currentIcon).setVisibility(View.VISIBLE);
            clockLayout.findViewById(R.id.currentTemp).setVisibility(View.VISIBLE);

            assignClockSubtextStyles(((TextView) clockLayout.findViewById(R.id.currentIcon)), -1);
            assignClockSubtextStyles(((TextView) clockLayout.findViewById(R.id.currentTemp)), style);

            updateWeather(isResume);
        } else {
            clockLayout.findViewById(R.id.currentIcon).setVisibility(View.GONE);
            clockLayout.findViewById(R.id.currentTemp).setVisibility(View.GONE);
        }

        clockLayout.setVisibility(View.VISIBLE);
        assignBackground(clockLayout);
        updateClock();
    }

    /**
     * Chooses "HH:mm" for 24-hour devices and "h:mm" otherwise, dropping the AM/PM marker; 21:05
     * shows as "9:05" or "21:05". On API 24 and later the first configured locale is used rather
     * than the process default.
     */
    public static String timeNoAmPm(Context context, long millis) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = Locale.getDefault();
        }
        String pattern = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm";
        return new SimpleDateFormat(pattern, locale).format(new Date(millis));
    }

    /**
     * Does nothing without a handler or when the clock is hidden, which ends the chain. Each run
     * posts a fresh runnable ten seconds later. startSlideshowOverlays clears the queue before
     * startClock, which keeps a single chain. The date uses the locale's best pattern for month,
     * day and weekday.
     */
    public void updateClock() {
        View clockLayout = mActivity.findViewById(R.id.clockLayout);

        if (mSlideshowHandler != null) {
            if (clockLayout.getVisibility() != View.VISIBLE) return;

            Date now = new Date();
            String timeStr = OverlayHelper.timeNoAmPm(mActivity, now.getTime());
            Resources r = mActivity.getResources();
            if (r.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                timeStr = DateUtils.formatDateTime(mActivity, now.getTime(), DateUtils.FORMAT_SHOW_TIME);
            }
            ((TextView) clockLayout.findViewById(R.id.clock)).setText(timeStr);

            TextView dateTextView = ((TextView) clockLayout.findViewById(R.id.day));
            String dateFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMdEEEE");
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
            String dateTime = sdf.format(now);
            dateTextView.setText(dateTime);

            mSlideshowHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateClock();
                }
            }, 10000);
        }
    }

    public void prefetchMap(HashMap<String, Object> properties) { }

    /**
     * Fills the nine metadata lines for one photo and returns whether any line was shown. All nine
     * views must exist, or it returns false without changes. A line is shown only when its
     * preference is on and the photo has a value; otherwise it is cleared and hidden, so no text
     * carries over from the previous photo. Values read with a String cast must be Strings or
     * absent.
     */
    public boolean fillMetadata(HashMap<String, Object> properties) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
        boolean present = false;

        if (!widgetsEnabled()) {
            return false;
        }

        TextView slideshowMetaTitle = (TextView) mActivity.findViewById(R.id.slideshowMetaTitle);
        TextView slideshowMetaDescription = (TextView) mActivity.findViewById(R.id.slideshowMetaDescription);
        TextView slideshowMetaLocation = (TextView) mActivity.findViewById(R.id.slideshowMetaLocation);
        TextView slideshowMetaTags = (TextView) mActivity.findViewById(R.id.slideshowMetaTags);
        TextView slideshowMetaCamera = (TextView) mActivity.findViewById(R.id.slideshowMetaCamera);
        TextView slideshowMetaLens = (TextView) mActivity.findViewById(R.id.slideshowMetaLens);
        TextView slideshowMetaISOCombined = (TextView) mActivity.findViewById(R.id.slideshowMetaISOCombined);
        TextView slideshowMetaDateTaken = (TextView) mActivity.findViewById(R.id.slideshowMetaDateTaken);
        TextView slideshowMetaCopyright = (TextView) mActivity.findViewById(R.id.slideshowMetaCopyright);

        if (slideshowMetaTitle == null || slideshowMetaDescription == null || slideshowMetaLocation == null || slideshowMetaTags == null || slideshowMetaCamera == null || slideshowMetaLens == null || slideshowMetaISOCombined == null || slideshowMetaDateTaken == null || slideshowMetaCopyright == null) return false;

        String title = (String) properties.get(PhotoUtils.getPROP_EXIF_TITLE());
        if (sharedPrefs.getBoolean("slideshowMetaTitle", false) && (title) != null) {
            slideshowMetaTitle.setText(title);
            slideshowMetaTitle.setVisibility(View.VISIBLE);
            present = true;
        } else {
            slideshowMetaTitle.setText("");
            slideshowMetaTitle.setVisibility(View.GONE);
        }

        String description = (String) properties.get(PhotoUtils.getPROP_EXIF_DESC());
        if (sharedPrefs.getBoolean("slideshowMetaDescription", false) && (description) != null) {
            slideshowMetaDescription.setText(description);
            slideshowMetaDescription.setVisibility(View.VISIBLE);
            present = true;
        } else {
            slideshowMetaDescription.setText("");
            slideshowMetaDescription.setVisibility(View.GONE);
        }

        String location = (String) properties.get(PhotoUtils.getPROP_GEOLOCATION_LABEL());
        if (sharedPrefs.getBoolean("slideshowMetaLocation", false) && (location) != null) {
            slideshowMetaLocation.setText(location);
            slideshowMetaLocation.setVisibility(View.VISIBLE);
            present = true;
        } else {
            slideshowMetaLocation.setText("");
            slideshowMetaLocation.setVisibility(View.GONE);
        }

        // Tags may arrive as a list, joined with ", " so ["a","b","c"] becomes "a, b, c", or as a
        // ready string used as is. An empty result hides the line.
        if (sharedPrefs.getBoolean("slideshowMetaTags", false)) {
            Object tagsObject = properties.get(PhotoUtils.getPROP_TAGS());
            String tagsStr = "";
            if (tagsObject instanceof List) {
                List<String> tagsList = (List<String>) tagsObject;
                if (tagsList != null && !tagsList.isEmpty()) {
                    for (int i = 0; i < tagsList.size(); i++) {
                        tagsStr += tagsList.get(i);
                        if (i < tagsList.size() - 1) {
                            tagsStr += ", ";
                        }
                    }
                    present = true;
                }
            } else if (tagsObject instanceof String) {
                tagsStr = (String) tagsObject;
            }
            if (tagsStr.isEmpty()) {
                slideshowMetaTags.setText("");
                slideshowMetaTags.setVisibility(View.GONE);
            } else {
                slideshowMetaTags.setText(tagsStr);
                slideshowMetaTags.setVisibility(View.VISIBLE);
            }
        } else {
            slideshowMetaTags.setText("");
            slideshowMetaTags.setVisibility(View.GONE);
        }

        String cameraModel = (String) properties.get(PhotoUtils.getPROP_CAMERA());
        if (sharedPrefs.getBoolean("slideshowMetaCamera", false) && cameraModel != null) {
            slideshowMetaCamera.setText(cameraModel);
            slideshowMetaCamera.setVisibility(View.VISIBLE);
            present = true;
        } else {
            slideshowMetaCamera.setText("");
            slideshowMetaCamera.setVisibility(View.GONE);
        }

        String lens = (String) properties.get(PhotoUtils.getPROP_LENS());
        if (sharedPrefs.getBoolean("slideshowMetaLens", false) && lens != null) {
            slideshowMetaLens.setText(lens);
            slideshowMetaLens.setVisibility(View.VISIBLE);
            present = true;
        } else {
            slideshowMetaLens.setText("");
            slideshowMetaLens.setVisibility(View.GONE);
        }

        String isoCombined = buildISOCombined(properties);
        if (sharedPrefs.getBoolean("slideshowMetaISOCombined", false) && isoCombined != null && !isoCombined.isEmpty()) {
            slideshowMetaISOCombined.setText(isoCombined);
            slideshowMetaISOCombined.setVisibility(View.VISIBLE);
            present = true;
        } else {
            slideshowMetaISOCombined.setText("");
            slideshowMetaISOCombined.setVisibility(View.GONE);
        }

        // A date taken of zero or less counts as missing. The date is formatted in the medium
        // style of the default locale.
        Long dateExif = (Long)properties.get(PhotoUtils.getPROP_DATE_TAKEN_EXIF());
        if (sharedPrefs.getBoolean("slideshowMetaDateTaken", false) && dateExif != null && dateExif > 0) {
            String dateTaken = SimpleDateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new Date(dateExif));
            slideshowMetaDateTaken.setText(dateTaken);
            slideshowMetaDateTaken.setVisibility(View.VISIBLE);
            present = true;
        } else {
            slideshowMetaDateTaken.setText("");
            slideshowMetaDateTaken.setVisibility(View.GONE);
        }

        // The time is appended after the date with a space. If the date item is off, its text was
        // already cleared, so the time appears alone. The time is read in the device's zone, like
        // the date.
        if (sharedPrefs.getBoolean("slideshowMetaTimeTaken", false) && dateExif != null && dateExif > 0) {
            String dateTaken = slideshowMetaDateTaken.getText().toString();
            if (!dateTaken.isEmpty()) {
                dateTaken += " ";
            }
            Logger.log("Sam - date taken: " + dateExif);
            LocalTime dateTime = Instant.ofEpochMilli(dateExif).atZone(ZoneId.systemDefault()).toLocalTime();
            dateTaken += DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(Locale.getDefault()).format(dateTime);
            slideshowMetaDateTaken.setText(dateTaken);
            slideshowMetaDateTaken.setVisibility(View.VISIBLE);
            present = true;
        }

        String copyright = (String) properties.get(PhotoUtils.getPROP_COPYRIGHT());
        if (sharedPrefs.getBoolean("slideshowMetaCopyright", false) && copyright != null) {
            slideshowMetaCopyright.setText(copyright);
            slideshowMetaCopyright.setVisibility(View.VISIBLE);
            present = true;
        } else {
            slideshowMetaCopyright.setText("");
            slideshowMetaCopyright.setVisibility(View.GONE);
        }

        return present;
    }

    /**
     * Joins the exposure values in a fixed order: aperture, exposure, ISO (prefixed "ISO "),
     * compensation, then focal length with "mm". Compensation of exactly "0 ev" is left out.
     * Example: f/2.8, 1/250, 200, "0 ev", 35 → "f/2.8 ‧ 1/250 ‧ ISO 200 ‧ 35mm". Returns null when
     * nothing is present.
     */
    public String buildISOCombined(HashMap<String, Object> properties) {

        String iso = (String) properties.get(PhotoUtils.getPROP_ISO());
        String focal = (String) properties.get(PhotoUtils.getPROP_FOCALLENGTH());
        String exposure = (String) properties.get(PhotoUtils.getPROP_EXPOSURE());
        String compensation = (String) properties.get(PhotoUtils.getPROP_EXPOSURE_COMPENSATION());
        String aperture = (String) properties.get(PhotoUtils.getPROP_APERTURE());

        String isoCombined = "";
        if (aperture != null) {
            isoCombined += aperture;
        }
        if (exposure != null) {
            if (isoCombined.isEmpty()) {
                isoCombined += exposure;
            } else {
                isoCombined += " ‧ " + exposure;
            }
        }
        if (iso != null) {
            if (isoCombined.isEmpty()) {
                isoCombined += "ISO " + iso;
            } else {
                isoCombined += " ‧ ISO " + iso;
            }
        }
        if (compensation != null && !compensation.equals("0 ev")) {
            if (isoCombined.isEmpty()) {
                isoCombined += compensation;
            } else {
                isoCombined += " ‧ " + compensation;
            }
        }
        if (focal != null) {
            if (isoCombined.isEmpty()) {
                isoCombined += focal + "mm";
            } else {
                isoCombined += " ‧ " + focal + "mm";
            }
        }
        if (isoCombined.isEmpty()) {
            isoCombined = null;
        }

        return isoCombined;
    }

    /**
     * Reads the rotatetv preference in degrees; a value that does not parse becomes 0, meaning no
     * rotation.
     */
    private int tvRotation() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
        int rotation = 0;
        try {
            rotation = Integer.parseInt(sharedPrefs.getString("rotatetv", "0"));
        } catch (Throwable th) { }
        return rotation;
    }

    /**
     * Turning off clipping on the parent lets the rotated overlay draw outside its unrotated
     * bounds. Real metrics include the system bars, so the size matches the whole panel. Rotation,
     * translation, padding and margins are reset first so repeated calls do not accumulate. The
     * layout must sit in a FrameLayout for the cast.
     */
    private void applyUiRotation(View layout, int margin) {
        int rotation = tvRotation();
        if (layout.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) layout.getParent();
            parent.setClipChildren(false);
            parent.setClipToPadding(false);
        }

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layout.getLayoutParams();
        layout.setTranslationX(0);
        layout.setTranslationY(0);
        layout.setRotation(0);
        layout.setPadding(0, 0, 0, 0);
        lp.setMargins(0, 0, 0, 0);

        // For a quarter turn, a 1920×1080 screen gets a centred 1080×1920 layout rotated to fill
        // it. The margin becomes inner padding there, because the layout already spans the full
        // swapped size. Any other value, such as 180, fills the parent with outer margins before
        // rotating.
        if (rotation == 90 || rotation == 270) {
            // Swap width and height so the rotated overlay covers the screen
            lp.width = height;
            lp.height = width;
            lp.gravity = Gravity.CENTER;
            layout.setPadding(margin, margin, margin, margin);
            layout.setLayoutParams(lp);
            layout.setRotation(rotation);
        } else {
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.NO_GRAVITY;
            lp.setMargins(margin, margin, margin, margin);
            layout.setLayoutParams(lp);
            layout.setRotation(rotation);
        }
        layout.requestLayout();
    }

    public void matchHeight(View p1, View p2, String loc1, String loc2) {
    }
}
