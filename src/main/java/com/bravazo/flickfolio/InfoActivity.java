/*
 * Shows a details screen for one photo that arrives as Intent extras, picking a local or remote
 * layout and optionally drawing a blurred backdrop from a bitmap file. For remote photos, onCreate
 * fills the title, counts, tags, owner link and description rows, and hides each row whose value
 * is absent. EXIF data is loaded only on demand: the button opens a progress dialog and starts
 * ShowInfoEXIFAsyncTask. popuplateExif then fills the EXIF table using the date parsers and
 * m_image that onCreate prepared, so it depends on onCreate having taken the remote path. The
 * progress dialog reference is shared by the button, setProgress, stopProgress and onPause. On
 * non-TV devices, a swipe gesture finishes the activity, but only while the scroll view is at its
 * top.
 */
package com.bravazo.flickfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapEXIF;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.tasks.ShowInfoEXIFAsyncTask;
import com.bravazo.sharedlibrary.MapUtils;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SwipeDismissTouchListener;
import com.bravazo.sharedlibrary.blurry.Blurry;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoActivity extends SnapCompatLockActivity implements IProgress {
    private static final long MB = 1048576;

    /**
     * Both parsers and the formatter are created only on the remote path of onCreate; for local
     * images they stay null because onCreate returns first.
     */
    private SimpleDateFormat m_dateParserZ = null;
    private SimpleDateFormat m_dateParser = null;
    private DateFormat m_formatter = null;
    private SnapImage m_image = null;

    /**
     * Set by the EXIF button or by setProgress, and dismissed by stopProgress; it is never cleared
     * back to null.
     */
    private MaterialDialog m_progressDialog = null;

    /**
     * Stays null on TV devices, which is why dispatchTouchEvent checks it before forwarding
     * events.
     */
    private SwipeDismissTouchListener mSwipeDismissTouchListener = null;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Swaps a URLSpan for a ClickableSpan over the same range with the same flags, so a tap opens
     * ThumbnailActivity for the photo owner instead of following the link's href. The click
     * handler reads the image and account from the Intent again rather than from m_image.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        // Bounds and flags are read before removeSpan, because a span that is no longer attached
        // reports -1 for its start and end.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                SnapImage image = (SnapImage)getIntent().getSerializableExtra("image");
                Intent i = new Intent();
                i.setClass(InfoActivity.this, ThumbnailActivity.class);
                i.putExtra("account", (Account) getIntent().getSerializableExtra("account"));
                SnapAlbum album = new SnapAlbum();
                // Marks the album as a contact album and fills its username and id from the
                // image's owner fields, so ThumbnailActivity lists that user's photos.
                album.put("contact", true);
                album.put("username", image.get("username"));
                album.put("id", image.get("owner"));
                i.putExtra("album", album);
                startActivity(i);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Parses the HTML into spans and copies them into a mutable builder so the links can be
     * replaced. LinkMovementMethod is required, because without it taps never reach the
     * ClickableSpans.
     */
    protected void setTextViewHTML(TextView tv, String html)
    {
        CharSequence seq = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(seq);
        URLSpan[] urls = strBuilder.getSpans(0, seq.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        tv.setText(strBuilder);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SDKHelper.setPrivateWindow(this);

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        final Account account = (Account) intent.getSerializableExtra("account");
        final SnapImage image = (SnapImage) intent.getSerializableExtra("image");
        String filename = intent.getStringExtra("filename");
        m_image = image;

        // Both layouts must contain the views looked up below (mainLayout, scrollLayout and
        // image), because they are found by id without a null check.
        if (PhotoUtils.isLocal(m_image.m_data))
            setContentView(R.layout.local_info);
        else
            setContentView(R.layout.info);

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        View view = findViewById(R.id.mainLayout);
        // The "calibrate" preference, defaulting to 0, pads all four sides, and TV devices add an
        // extra scaled amount to the top only. For example, calibrate 10 with an extra of 16 px
        // gives top padding 26 and 10 on the other sides.
        final int padv = prefs.getInt("calibrate", 0);
        final int padvoy = (SDKHelper.isTV(InfoActivity.this) ? SDKHelper.scaleToDPI(this, 8) : 0);
        view.setPadding(padv, padv + padvoy, padv, padv);

        SDKHelper.homeUp(this);

        if (!SDKHelper.isTV(InfoActivity.this)) {
            final ScrollView scrollView = findViewById(R.id.scrollLayout);
            // The first callback closes the screen with no exit animation. The second allows a
            // dismissal only when the scroll view is at its top and cannot scroll further up, so a
            // swipe meant to scroll the content does not close the screen.
            mSwipeDismissTouchListener = new SwipeDismissTouchListener(
                    InfoActivity.this, scrollView, new Function0<Void>() {

                @Override
                public Void invoke() {
                    finish();
                    overridePendingTransition(0, 0);
                    return null;
                }
            }, new Function0<Boolean>() {
                @Override
                public Boolean invoke() {
                    return scrollView.getScrollY() == 0 && !scrollView.canScrollVertically(-1);
                }
            }, view);
        }

        // An OutOfMemoryError while decoding or blurring is caught, leaving the backdrop unset
        // while the rest of the screen still loads.
        try {
            ImageView backdropImageView = findViewById(R.id.image);
            // The backdrop is set only when a filename extra is present. When the file cannot be
            // decoded, bm is null and the image view is cleared.
            if (filename != null) {
                Bitmap bm = BitmapFactory.decodeFile(filename);
                if (bm != null)
                    Blurry.with(this).radius(4).sampling(8).from(bm).into(SDKHelper.getRenderscript(this), backdropImageView);
                else
                    backdropImageView.setImageBitmap(bm);
            }
        } catch (OutOfMemoryError oome) {
            oome.printStackTrace();
        }

        // Local photos are rendered entirely by PhotoUtils.showInfo, so the metadata rows, parsers
        // and EXIF button below are skipped.
        if (PhotoUtils.isLocal(m_image.m_data)) {
            PhotoUtils.showInfo(this, m_image.m_data);
            return;
        }
        MapUtils.showPhotoMap(this, m_image.m_data);

        final SnapEXIF info = (SnapEXIF) intent.getSerializableExtra("info");
        final String json = intent.getStringExtra("json");
        final SnapAlbum imageAlbum = (SnapAlbum) intent.getSerializableExtra("album");
        final Bravazo bravazo = Bravazo.getInstance(this, account);

        // Patterns use colons in the date part, as EXIF timestamps do. The Z variant additionally
        // expects a numeric zone offset such as -0500 after the seconds.
        m_dateParserZ = new SimpleDateFormat("yyyy:MM:dd HH:mm:ssZ");
        m_dateParser = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        m_formatter = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
        Object viewsobj = image.get("views");
        Object favesobj = image.get("count_faves");
        NumberFormat formatter = DecimalFormat.getInstance();
        formatter.setMaximumFractionDigits(2);

        String ownername = null;
        String views = null;
        String comments = null;
        String title = null;
        String tags = null;
        String description = null;
        try {
            ownername = (String) image.get("ownername");
            views = (viewsobj != null) ? viewsobj.toString() : null;
            Integer commentsobj = (Integer) image.get("count_comments");
            comments = (commentsobj != null) ? commentsobj.toString() : null;
            title = (String) image.get("title");
            tags = (String) image.get("tags");
            // A tags string of only whitespace counts as absent, so its row gets hidden.
            if (tags != null && tags.trim().equals("")) tags = null;
            description = (String) image.get("description");
            // The image's description is expected to be a JSON object string whose "_content"
            // holds the text; if it is missing, the "description" object inside the json extra is
            // used instead. When the first parse throws, description keeps its raw string and is
            // still shown below.
            if (description != null) {
                JSONObject descobj = new JSONObject(description);
                description = descobj.getString("_content");
            } else if (description == null && json != null) {
                JSONObject jsonobj = new JSONObject(json);
                if (jsonobj.has("description")) {
                    JSONObject descobj = jsonobj.getJSONObject("description");
                    description = descobj.getString("_content");
                }
            }
        } catch (JSONException e) {
            // tags are not shown when the description could not be parsed
            tags = null;
            e.printStackTrace();
        }

        if (title != null) {
            TextView titletv = findViewById(R.id.title);
            titletv.setText(title);
            titletv.setTextSize(20);
        } else
            findViewById(R.id.titleRow).setVisibility(View.GONE);

        // Counts are formatted with the default locale's grouping, so "12345" becomes "12,345" in
        // US English. Text that is not an integer falls back to the raw string, and the favorites
        // row is filled only when views exist.
        if (views != null) {
            TextView viewstv = findViewById(R.id.views);
            try {
                viewstv.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(Integer.valueOf(views.toString())));
            } catch (Throwable e) {
                viewstv.setText(views.toString());
            }
            TextView favestv = findViewById(R.id.favorites);
            try {
                favestv.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(Integer.valueOf(favesobj.toString())));
            } catch (Throwable e) {
                // When favesobj is null, the toString call above throws, and String.valueOf then
                // shows the text "null".
                favestv.setText(String.valueOf(favesobj));
            }
        } else
            findViewById(R.id.viewsRow).setVisibility(View.GONE);

        if (comments != null) {
            TextView commentstv = findViewById(R.id.commentsText);
            try {
                commentstv.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(Integer.valueOf(comments.toString())));
            } catch (Throwable e) {
                commentstv.setText(comments.toString());
            }
        } else
            findViewById(R.id.commentsRow).setVisibility(View.GONE);

        if (tags != null) {
            TextView tagstv = findViewById(R.id.tagsText);
            tagstv.setText(tags.toString());
        } else
            findViewById(R.id.tagsRow).setVisibility(View.GONE);

        if (ownername != null) {
            TextView ownertv = findViewById(R.id.owner);
            // The empty href is never followed, because setTextViewHTML replaces the link with a
            // span that opens the owner's thumbnails.
            setTextViewHTML(ownertv, "&nbsp;by <a href=\"\">" + ownername + "</a>");
        } else
            findViewById(R.id.ownerRow).setVisibility(View.GONE);

        // An empty or whitespace-only description hides the whole table. Newlines are converted to
        // <br/> because Html.fromHtml collapses raw line breaks, and links inside the description
        // stay ordinary URL spans.
        if (description == null || description.trim().equals(""))
            findViewById(R.id.descriptionTable).setVisibility(View.GONE);
        else {
            TextView desctv = findViewById(R.id.description);
            desctv.setText(Html.fromHtml(description.replaceAll("\n", "<br/>")), TextView.BufferType.SPANNABLE);
            desctv.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The EXIF table stays hidden until the button's task delivers data to popuplateExif.
        findViewById(R.id.exifTable).setVisibility(View.GONE);
        Button showexif = findViewById(R.id.showExif);
        showexif.setVisibility(View.VISIBLE);
        showexif.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String appName = InfoActivity.this.getResources().getString(R.string.app_name);
                String message = InfoActivity.this.getResources().getString(R.string.loading);
                // The dialog is kept in m_progressDialog so that stopProgress or onPause can
                // dismiss it later.
                m_progressDialog = MyProgressDialog.show(InfoActivity.this, appName, message, true, false);

                new ShowInfoEXIFAsyncTask(InfoActivity.this, bravazo, imageAlbum, image, (String) image.get("id")).execute();
            }
        });

        ReviewUtils.showInfo(this, SDKHelper.isTV(InfoActivity.this), Constants.AMAZON_STORE);
    }

    /**
     * Shows the EXIF table and hides the button, then fills each row or hides it when its value is
     * null. basic records whether any camera or capture row was filled, and advanced does the same
     * for the technical rows. If no advanced row is filled, that header is hidden; if nothing is
     * filled at all, the basic label shows error_noexif.
     */
    public void popuplateExif(SnapEXIF exif) {
        findViewById(R.id.showExif).setVisibility(View.GONE);
        findViewById(R.id.exifTable).setVisibility(View.VISIBLE);
        boolean basic = false;
        boolean advanced = false;
        TextView sizetv = findViewById(R.id.size);
        if (exif.m_fileSize != null){
            sizetv.setText(exif.m_fileSize);
            basic = true;
        }
        else
            findViewById(R.id.sizeRow).setVisibility(View.GONE);
        TextView dimtv = findViewById(R.id.dimensions);
        if (exif.m_width != null){
            // Only the width is checked, and the height is printed beside it, as in "4000 x 3000".
            dimtv.setText(exif.m_width + " x " + exif.m_height);
            basic = true;
        }
        else
            findViewById(R.id.dimRow).setVisibility(View.GONE);
        TextView cameratv = findViewById(R.id.camera);
        String camera = null;
        // A model that already starts with the make replaces it: make "Canon" with model "Canon
        // EOS 5D" gives "Canon EOS 5D", while make "NIKON" with model "D750" gives "NIKON D750". A
        // model without a make is not shown.
        if (exif.m_make != null) {
            camera = exif.m_make;
            if (exif.m_model != null) {
                if (exif.m_model.startsWith(exif.m_make))
                    camera = exif.m_model;
                else
                    camera += " " + exif.m_model;
            }
        }
        if (camera != null){
            cameratv.setText(camera);
            basic = true;
        }
        else
            findViewById(R.id.cameraRow).setVisibility(View.GONE);
        TextView exptv = findViewById(R.id.exposureTime);
        if (exif.m_exposureTime != null) {
            exptv.setText(exif.m_exposureTime);
            basic = true;
        }
        else
            findViewById(R.id.exposureTimeRow).setVisibility(View.GONE);
        TextView isotv = findViewById(R.id.iso);
        if (exif.m_ISO != null) {
            isotv.setText(exif.m_ISO);
            basic = true;
        }
        else
            findViewById(R.id.isoRow).setVisibility(View.GONE);
        NumberFormat formatter = DecimalFormat.getInstance();
        formatter.setMaximumFractionDigits(1);
        TextView aptv = findViewById(R.id.aperture);
        if (exif.m_aperture != null) {
            try {
                aptv.setText(exif.m_aperture);
            } catch (Throwable t) {
                findViewById(R.id.apertureRow).setVisibility(View.GONE);
            }
            basic = true;
        }
        else
            findViewById(R.id.apertureRow).setVisibility(View.GONE);
        TextView fltv = findViewById(R.id.focalLength);
        if (exif.m_focalLength != null) {
            try {
                fltv.setText(exif.m_focalLength);
            } catch (Throwable t) {
                findViewById(R.id.focalLengthRow).setVisibility(View.GONE);
            }
            basic = true;
        }
        else
            findViewById(R.id.focalLengthRow).setVisibility(View.GONE);
        TextView datetv = findViewById(R.id.dateTaken);
        if (exif.m_dateTimeOriginal != null) {
            Date date = null;
            try {
                // A '-' anywhere selects the zone-aware parser. Other values use the plain parser,
                // which parses from the start and ignores trailing text such as a "+0100" suffix,
                // so those times are read in the device's zone.
                if (exif.m_dateTimeOriginal.indexOf('-') != -1)
                    date = m_dateParserZ.parse(exif.m_dateTimeOriginal);
                else
                    date = m_dateParser.parse(exif.m_dateTimeOriginal);
                // Output uses a medium date with a short time, in the default locale.
                datetv.setText(m_formatter.format(date));
                basic = true;
            } catch (ParseException e) {
                e.printStackTrace();
                findViewById(R.id.dateTakenRow).setVisibility(View.GONE);
            }
        }
        else
            findViewById(R.id.dateTakenRow).setVisibility(View.GONE);
        TextView datemtv = findViewById(R.id.dateModified);
        // lastupdate is a count of seconds since the epoch, so it is multiplied by 1000 for Date;
        // 1000000000 s becomes 1000000000000 ms. Long arithmetic keeps the product from
        // overflowing.
        Long lastupdated = (Long)m_image.get("lastupdate");
        if (lastupdated != null) {
            try {
                datemtv.setText(m_formatter.format(new Date(lastupdated*1000)));
                basic = true;
            } catch (Throwable e) {
                Bravazo.log("", e);
            }
        }
        else
            findViewById(R.id.dateModifiedRow).setVisibility(View.GONE);
        TextView colortv = findViewById(R.id.color);
        if (exif.m_colorSpace != null) {
            colortv.setText(exif.m_colorSpace);
            advanced = true;
        }
        else
            findViewById(R.id.colorRow).setVisibility(View.GONE);
        TextView icctv = findViewById(R.id.icc);
        if (exif.m_iccprofile != null) {
            icctv.setText(exif.m_iccprofile);
            advanced = true;
        }
        else
            findViewById(R.id.iccRow).setVisibility(View.GONE);
        TextView flashtv = findViewById(R.id.flash);
        if (exif.m_flash != null) {
            flashtv.setText(exif.m_flash);
            advanced = true;
        }
        else
            findViewById(R.id.flashRow).setVisibility(View.GONE);
        TextView hftv = findViewById(R.id.hyperfocal);
        if (exif.m_hyperfocal != null) {
            hftv.setText(exif.m_hyperfocal);
            advanced = true;
        }
        else
            findViewById(R.id.hyperfocalRow).setVisibility(View.GONE);
        TextView metertv = findViewById(R.id.metering);
        if (exif.m_metering != null) {
            metertv.setText(exif.m_metering);
            advanced = true;
        }
        else
            findViewById(R.id.meteringRow).setVisibility(View.GONE);
        formatter.setMaximumFractionDigits(2);
        TextView bvtv = findViewById(R.id.exposureBias);
        if (exif.m_exposureBiasValue != null) {
            try {
                bvtv.setText(exif.m_exposureBiasValue);
                advanced = true;
            } catch (Throwable t) {
                findViewById(R.id.exposureBiasRow).setVisibility(View.GONE);
            }
        }
        else
            findViewById(R.id.exposureBiasRow).setVisibility(View.GONE);
        TextView progtv = findViewById(R.id.program);
        if (exif.m_program != null) {
            progtv.setText(exif.m_program);
            advanced = true;
        }
        else
            findViewById(R.id.programRow).setVisibility(View.GONE);
        TextView sharptv = findViewById(R.id.sharpness);
        if (exif.m_sharpness != null) {
            sharptv.setText(exif.m_sharpness);
            advanced = true;
        }
        else
            findViewById(R.id.sharpnessRow).setVisibility(View.GONE);
        TextView sattv = findViewById(R.id.saturation);
        if (exif.m_saturation != null) {
            sattv.setText(exif.m_saturation);
            advanced = true;
        }
        else
            findViewById(R.id.saturationRow).setVisibility(View.GONE);
        TextView softtv = findViewById(R.id.software);
        if (exif.m_software != null) {
            softtv.setText(exif.m_software);
            advanced = true;
        }
        else
            findViewById(R.id.softwareRow).setVisibility(View.GONE);
        TextView whitetv = findViewById(R.id.whiteBalance);
        if (exif.m_whiteBalance != null) {
            whitetv.setText(exif.m_whiteBalance);
            advanced = true;
        }
        else
            findViewById(R.id.whiteBalanceRow).setVisibility(View.GONE);

        // Hides the advanced header when none of its rows were filled.
        if (!advanced)
            findViewById(R.id.advanced).setVisibility(View.GONE);
        // When neither group filled a row, the basic header text is replaced by the no-EXIF
        // message.
        if (!advanced && !basic)
            ((TextView)(findViewById(R.id.basic))).setText(R.string.error_noexif);
    }

    /**
     * dismiss can throw once the window is gone, so exceptions are caught and logged. Because the
     * field is not reset, later calls simply try to dismiss the same dialog again.
     */
    @Override
    public void stopProgress() {
        if (m_progressDialog != null) {
            try {
                m_progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets an IProgress caller hand over the dialog it opened, so stopProgress can close it.
     */
    @Override
    public void setProgress(MaterialDialog dlg) {
        m_progressDialog = dlg;
    }

    /**
     * Closes any open progress dialog before the activity leaves the foreground, so it is not left
     * attached to a paused window.
     */
    @Override
    protected void onPause() {
        stopProgress();
        super.onPause();
    }

    /**
     * Every touch goes to the swipe listener first, but it does not consume the event, which still
     * reaches the normal view hierarchy.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mSwipeDismissTouchListener != null)
            mSwipeDismissTouchListener.onGestureEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up button simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
