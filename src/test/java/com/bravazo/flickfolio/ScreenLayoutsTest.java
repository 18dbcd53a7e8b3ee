/*
 * Inflates each adapter row, screen layout and menu and checks that every listed id is there with
 * the widget type its screen casts it to. The two expect overloads chain: the layout overload
 * inflates with no parent and hands the root to the view overload. That overload returns the same
 * root, so later calls check more types on one inflation. Both helpers and expectItems read the
 * inflater field, so the test must set it before calling any of them. A missing id fails the same
 * way as a wrong type, because isInstance is false for the null that findViewById returns.
 */
package com.bravazo.flickfolio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The comments, people, groups, info, search, album choice, download status and upload screens find their views with the types they cast to; their menus hold the items they handle. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScreenLayoutsTest {
    /**
     * Set at the start of the test method and shared by every helper; it is null until then.
     */
    private LayoutInflater inflater;

    @Test
    public void screenLayoutsHoldTheViewsTheirCodeBinds() {
        // Config runs a plain android.app.Application, so the app's theme is looked up by name and
        // wrapped around the context here; themed attributes in the layouts then resolve as they
        // do in the app.
        Context app = RuntimeEnvironment.getApplication();
        inflater = LayoutInflater.from(new ContextThemeWrapper(app,
                app.getResources().getIdentifier("AppTheme", "style", app.getPackageName())));
        // The framework id, not an app id; the uploading and uploadprepare lists are checked
        // further down with the app's own R.id.list instead.
        int list = android.R.id.list;

        // rows of the adapters
        View row = expect(R.layout.comment, TextView.class, R.id.user, R.id.date, R.id.comment);
        // Reuses the root just checked for text views, so both checks cover one inflated row.
        expect(row, ImageView.class, R.id.image);
        row = expect(R.layout.contact, ImageView.class, R.id.selectionimage, R.id.contactimage);
        expect(row, TextView.class, R.id.contactname, R.id.contactsubtext);
        row = expect(R.layout.userfavorited, ImageView.class, R.id.contactimage);
        expect(row, TextView.class, R.id.contactname, R.id.contactsubtext);
        row = expect(R.layout.uploaditem, TextView.class, R.id.gallery, R.id.caption, R.id.keywords, R.id.size);
        expect(row, CheckBox.class, R.id.check);
        expect(row, ImageView.class, R.id.image);
        row = expect(R.layout.uploadingitem, TextView.class, R.id.gallery, R.id.caption, R.id.keywords, R.id.size);
        // Here check is an ImageView, while uploaditem above inflates it as a CheckBox; the same
        // id names a different widget in each row layout.
        expect(row, ImageView.class, R.id.image, R.id.check);
        expect(row, ImageButton.class, R.id.cancelitem);
        expect(row, ProgressBar.class, R.id.progress);

        // screens: each has the toolbar SDKHelper.homeUp makes the action bar
        View screen = expect(R.layout.comments, TextView.class, R.id.title, R.id.owner, R.id.nocomments);
        // View.class only proves the id exists, since any non-null view passes isInstance.
        expect(screen, View.class, R.id.mainLayout, R.id.titleRow, R.id.ownerRow);
        expect(screen, ImageView.class, R.id.image);
        expect(screen, Button.class, R.id.add);
        expect(screen, ListView.class, list);
        expect(screen, Toolbar.class, R.id.actionbar);

        // The TextViews that receive each value; the call below checks their row containers and
        // tables, which are typed only as View.
        screen = expect(R.layout.info, TextView.class, R.id.title, R.id.views, R.id.favorites, R.id.commentsText,
                R.id.tagsText, R.id.owner, R.id.description, R.id.basic, R.id.size, R.id.dimensions, R.id.camera,
                R.id.exposureTime, R.id.iso, R.id.aperture, R.id.focalLength, R.id.dateTaken, R.id.dateModified,
                R.id.color, R.id.icc, R.id.flash, R.id.hyperfocal, R.id.metering, R.id.exposureBias, R.id.program,
                R.id.sharpness, R.id.saturation, R.id.software, R.id.whiteBalance);
        expect(screen, View.class, R.id.mainLayout, R.id.titleRow, R.id.viewsRow, R.id.commentsRow, R.id.tagsRow,
                R.id.ownerRow, R.id.descriptionTable, R.id.exifTable, R.id.advanced, R.id.sizeRow, R.id.dimRow,
                R.id.cameraRow, R.id.exposureTimeRow, R.id.isoRow, R.id.apertureRow, R.id.focalLengthRow,
                R.id.dateTakenRow, R.id.dateModifiedRow, R.id.colorRow, R.id.iccRow, R.id.flashRow, R.id.hyperfocalRow,
                R.id.meteringRow, R.id.exposureBiasRow, R.id.programRow, R.id.sharpnessRow, R.id.saturationRow,
                R.id.softwareRow, R.id.whiteBalanceRow);
        expect(screen, ScrollView.class, R.id.scrollLayout);
        expect(screen, ImageView.class, R.id.image);
        expect(screen, Button.class, R.id.showExif);
        // The map container id comes from the shared library's R class rather than the app's.
        expect(screen, FrameLayout.class, com.bravazo.sharedlibrary.R.id.infoMapContainer);
        expect(screen, Toolbar.class, R.id.actionbar);
        // local_info is checked only for the toolbar, on a fresh inflation.
        expect(R.layout.local_info, Toolbar.class, R.id.actionbar);

        // The swipe layout, its list and the empty-state view all come from one inflation.
        screen = expect(R.layout.recentactivity, SwipeRefreshLayout.class, R.id.swipeRefresh);
        expect(screen, RecyclerView.class, R.id.recyclerView);
        expect(screen, View.class, R.id.noactivity);
        expect(screen, Toolbar.class, R.id.actionbar);

        screen = expect(R.layout.search, RadioButton.class, R.id.radio_all, R.id.radio_me, R.id.radio_contacts,
                R.id.sort_relevance, R.id.sort_interestingness, R.id.sort_date, R.id.sort_dateTaken);
        expect(screen, EditText.class, R.id.search);
        expect(screen, Button.class, R.id.searchButton, R.id.cancel);
        expect(screen, Toolbar.class, R.id.actionbar);
        // SearchActivity checks the stored scope and sort only: each group keeps one choice
        ((RadioButton) screen.findViewById(R.id.radio_all)).setChecked(true);
        ((RadioButton) screen.findViewById(R.id.radio_me)).setChecked(true);
        ((RadioButton) screen.findViewById(R.id.sort_date)).setChecked(true);
        // radio_all is cleared only if it shares a group with radio_me.
        assertFalse(((RadioButton) screen.findViewById(R.id.radio_all)).isChecked());
        // If sort_date shared radio_me's group, checking sort_date would have cleared radio_me, so
        // this proves the sort buttons form a separate group.
        assertTrue(((RadioButton) screen.findViewById(R.id.radio_me)).isChecked());

        screen = expect(R.layout.selectalbum, View.class, R.id.mainLayout, R.id.header, R.id.pathLayout);
        expect(screen, TextView.class, R.id.selectLabel);
        expect(screen, Button.class, R.id.select);
        expect(screen, ListView.class, list);
        expect(screen, Toolbar.class, R.id.actionbar);

        screen = expect(R.layout.slideshowalbums, RadioButton.class, R.id.allAlbums, R.id.singleAlbum);
        expect(screen, View.class, R.id.mainLayout, R.id.selectButtons);
        expect(screen, Button.class, R.id.selectall, R.id.deselectall);
        expect(screen, TextView.class, R.id.slideshowalbums_heading);
        expect(screen, ListView.class, list);
        expect(screen, Toolbar.class, R.id.actionbar);

        // TVSpinner is this app's own widget class, looked up by its exact type.
        screen = expect(R.layout.startinglocation, TVSpinner.class, R.id.galleries);
        expect(screen, View.class, R.id.mainLayout, R.id.save);
        expect(screen, Toolbar.class, R.id.actionbar);

        // Three buttons, the stat TextViews and their row views, each from the same syncstats
        // inflation.
        screen = expect(R.layout.syncstats, Button.class, R.id.forcebutton, R.id.stopbutton, R.id.button);
        expect(screen, TextView.class, R.id.syncdate, R.id.galleries, R.id.thumbnails, R.id.photos, R.id.usage, R.id.status);
        expect(screen, View.class, R.id.galleriesRow, R.id.thumbnailRow, R.id.photoRow, R.id.usageRow, R.id.statsLabel);
        expect(screen, Toolbar.class, R.id.actionbar);

        screen = expect(R.layout.upload2, ImageButton.class, R.id.uploadbutton);
        expect(screen, FrameLayout.class, R.id.fragment_container);
        expect(screen, View.class, R.id.progressLayout);
        expect(screen, Toolbar.class, R.id.actionbar);

        // uploading has no toolbar check; only its list, empty text and action buttons are
        // verified.
        screen = expect(R.layout.uploading, ListView.class, R.id.list);
        expect(screen, TextView.class, R.id.nophotos);
        expect(screen, Button.class, R.id.cancel, R.id.clear, R.id.retry);

        // Each expect(layout, ...) call inflates anew, so these two lines check separate grouplist
        // instances.
        expect(R.layout.grouplist, ListView.class, list);
        expect(R.layout.grouplist, Toolbar.class, R.id.actionbar);

        // menus hold the items their screens handle
        expectItems(R.menu.contactlistmenu, R.id.refresh, R.id.settings);
        // Each menu is inflated on its own; extra items beyond the listed ids do not fail the
        // check.
        expectItems(R.menu.grouplistmenu, R.id.refresh, R.id.settings);
        expectItems(R.menu.groupmenu, R.id.comments);
        expectItems(R.menu.slideshowmenu, R.id.slideshow);
        expectItems(R.menu.multiplemenu, R.id.selectAll, R.id.addMultiple, R.id.moveMultiple, R.id.groupMultiple,
                R.id.deleteMultiple, R.id.shareMultiple);

        // uploadprepare keeps both its normal and multiple-selection controls in one layout,
        // checked on the same root.
        screen = expect(R.layout.uploadprepare, ListView.class, R.id.list);
        expect(screen, TextView.class, R.id.nophotos);
        expect(screen, ImageButton.class, R.id.menubutton, R.id.multiplemenubutton);
        expect(screen, Button.class, R.id.editStart, R.id.upload);
        expect(screen, View.class, R.id.multiplelayout, R.id.selectlayout);
    }

    /**
     * Anchors a PopupMenu to a throwaway view only to get a Menu to inflate into; findItem returns
     * null for a missing id, and the failure message is that id's resource name.
     */
    private void expectItems(int menu, int... ids) {
        PopupMenu popup = new PopupMenu(inflater.getContext(), new View(inflater.getContext()));
        popup.inflate(menu);
        for (int id : ids) {
            assertTrue(inflater.getContext().getResources().getResourceName(id), popup.getMenu().findItem(id) != null);
        }
    }

    private View expect(int layout, Class<?> type, int... ids) {
        // A null parent means the root is returned as inflated, not attached to anything.
        return expect(inflater.inflate(layout, null), type, ids);
    }

    /**
     * The failure message reads like "com.bravazo.flickfolio:id/user is a TextView", since
     * getResourceName gives package, type and entry.
     */
    private static View expect(View root, Class<?> type, int... ids) {
        for (int id : ids) {
            View view = root.findViewById(id);
            assertTrue(root.getResources().getResourceName(id) + " is a " + type.getSimpleName(), type.isInstance(view));
        }
        // Returns the root unchanged so callers can check further types on the same inflation.
        return root;
    }
}
