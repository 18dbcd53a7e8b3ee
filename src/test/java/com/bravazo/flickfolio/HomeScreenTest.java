/*
 * Drives the app's home album screen through Robolectric against a PhotoService started for each
 * test, whose url reaches the app through the flickfolio.service system property. start builds one
 * account holding the set Hills and, inside the collection Travel, the set Coast, then calls
 * Home.login. Each test calls open first, which launches the screen and waits until the albums are
 * listed. The tests then act through taps, menu sheets and started Intents, building each next
 * screen from the Intent the previous one started, and check what the lists, preferences or images
 * end up showing. tapInSheet, longPress and search wrap the dialog and screen hops the tests
 * repeat.
 */
package com.bravazo.flickfolio;

import static com.bravazo.flickfolio.Home.await;
import static com.bravazo.flickfolio.Home.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.flickfolio.adapters.CategoriesListAdapter;
import com.bravazo.flickfolio.standin.PhotoService;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The home screen (the launcher's album list) of an account on the stand-in service holding the albums Hills and Coast. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * The application context, used here to read string resources and the default preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private PhotoService service;
    private String hills;
    /**
     * Kept next to the activity because Home.setting takes the controller, not the activity.
     */
    private ActivityController<SelectAlbumActivity> started;
    private SelectAlbumActivity home;
    /**
     * The grid the albums show in; the categories test reassigns it inside its wait.
     */
    private GridView grid;

    @Before
    public void start() throws Throwable {
        // Constants.FLICKR_SECRET is handed to the service, and the property set next carries the
        // service's url to the code under test.
        service = new PhotoService(Constants.FLICKR_SECRET).start();
        System.setProperty("flickfolio.service", service.url());
        // addUser returns the user's id, which each later add call takes so the sets, photos and
        // collection all land in that one account.
        String user = service.addUser("walker", "Sam Walker");
        // Hills holds one 64 by 48 photo, Ridge, and stays outside any collection, unlike Coast.
        hills = service.addSet(user, "Hills", service.addPhoto(user, "Ridge", PhotoService.jpeg(64, 48, 0x339955)));
        // Coast is created with its photo Harbour and placed straight into the collection Travel,
        // which the categories test opens.
        service.addCollection(user, "Travel", service.addSet(user, "Coast", service.addPhoto(user, "Harbour", PhotoService.jpeg(64, 48, 0x3366aa))));
        Home.login();
    }

    @After
    public void stop() {
        // System properties are shared by the whole JVM, so the url is removed before the service
        // stops and can't carry into a later test.
        System.clearProperty("flickfolio.service");
        service.stop();
    }

    /**
     * Returns the titles as first listed, so a test can check the starting order before it changes
     * anything.
     */
    private List<Object> open() throws InterruptedException {
        home = (started = Home.launch()).get();
        grid = home.findViewById(R.id.grid);
        // Blocks on Home.await until Coast is among the adapter's titles, so callers get a loaded
        // list.
        await(() -> titles(grid.getAdapter()).contains("Coast"));
        // Cleared so each test's next getNextStartedActivity returns only what its own taps start.
        shadowOf(home).clearNextStartedActivities(); // the first start's setup wizard
        return titles(grid.getAdapter());
    }

    /** The bottom sheet (or dialog) shown last, and a tap on one of its items. */
    private static void tapInSheet(int item) {
        // Only the most recent dialog is searched, so a tap must follow the action that opened its
        // sheet; an item missing from that dialog makes findViewById return null and the click
        // throw.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(item).performClick();
    }

    @Test
    public void listsTheAlbumsAsListOrGridAndSortsThemByName() throws Exception {
        List<Object> titles = open();
        // The account row names what the tab shown at start holds.
        assertEquals(app.getString(com.bravazo.sharedlibrary.R.string.account_default),
                ((TextView) home.findViewById(com.bravazo.sharedlibrary.R.id.account_location)).getText().toString());
        // The order the screen starts in lists Hills before Coast; the sort by name further down
        // reverses it.
        assertTrue(titles.toString(), titles.indexOf("Hills") < titles.indexOf("Coast"));
        int coast = titles.indexOf("Coast");
        // Each getView call builds a fresh row for Coast's position, with no view to recycle, so
        // the row shows the current layout.
        assertTrue(Home.texts(grid.getAdapter().getView(coast, null, grid)).contains("Coast"));
        // The grid of thumbnails gives the row an R.id.caption; after the layout button the row is
        // checked for R.id.albumtext.
        assertNotNull(grid.getAdapter().getView(coast, null, grid).findViewById(R.id.caption));
        assertEquals(2, grid.getNumColumns()); // the first start's grid of thumbnails, two to a row on a phone
        home.findViewById(R.id.layout_button).performClick();
        assertNotNull(grid.getAdapter().getView(coast, null, grid).findViewById(R.id.albumtext));

        home.findViewById(R.id.sort_button).performClick();
        tapInSheet(R.id.sort_name);
        // Waits because the new order may land after the tap returns, then reads the titles again
        // since the earlier list is only a snapshot.
        await(() -> titles(grid.getAdapter()).indexOf("Coast") < titles(grid.getAdapter()).indexOf("Hills"));
        titles = titles(grid.getAdapter());
        assertTrue(titles.toString(), titles.indexOf("Coast") < titles.indexOf("Hills"));
    }

    @Test
    public void hidesAnAlbumShowsItWithShowHiddenAndUnhidesIt() throws Exception {
        open();
        longPress("Hills", app.getString(R.string.hide));
        await(() -> !titles(grid.getAdapter()).contains("Hills"));
        assertFalse(titles(grid.getAdapter()).contains("Hills"));
        // Show hidden is toggled from the overflow sheet: turned on here to bring Hills back, then
        // turned off again once it is unhidden.
        home.handleOptionSelected(R.id.overflow);
        tapInSheet(R.id.action_showhidden);
        await(() -> titles(grid.getAdapter()).contains("Hills"));
        longPress("Hills", app.getString(R.string.unhide));
        home.handleOptionSelected(R.id.overflow);
        tapInSheet(R.id.action_showhidden);
        await(() -> false);
        // With show hidden off again, Hills must still be listed, since it was unhidden in
        // between.
        assertTrue(titles(grid.getAdapter()).contains("Hills"));
    }

    /** A long press on an album of the list, and a tap on an item of the menu it opens. */
    private void longPress(String album, String item) {
        // The album's adapter position; -1 when absent, which makes getChildAt return null below.
        int position = titles(grid.getAdapter()).indexOf(album);
        // getChildAt counts only the rows on screen, so the position is shifted by the first
        // visible one: position 5 with row 3 first on screen is child 2.
        grid.showContextMenuForChild(grid.getChildAt(position - grid.getFirstVisiblePosition()));
        // The context menu is read as the latest AlertDialog, the one showContextMenuForChild just
        // opened.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView items = menu.getListView();
        // Items are matched by their text; with no match nothing is clicked, and the caller's wait
        // is what fails.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(item))
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
    }

    @Test
    public void categoriesSwitchedOnInSettingsGroupTheAlbumsByCollection() throws Exception {
        open();
        // Home.setting is given the display row and then the categories row to switch categories
        // on.
        Home.setting(started, "display", "categories");
        // grid is looked up again on every check and is left on the view whose adapter became a
        // non-empty CategoriesListAdapter; the cast below relies on that.
        await(() -> (grid = home.findViewById(R.id.grid)).getAdapter() instanceof CategoriesListAdapter && grid.getAdapter().getCount() > 0);
        CategoriesListAdapter categories = (CategoriesListAdapter) grid.getAdapter();
        int travel = -1;
        // Travel's row is found by its text, not by a fixed position.
        for (int i = 0; i < categories.getCount(); i++)
            if (Home.texts(categories.getView(i, null, grid)).contains("Travel"))
                travel = i;
        assertTrue(travel >= 0);
        // Tapping a category starts a nested SelectAlbumActivity rather than changing this screen,
        // so its Intent is built into its own activity to read that list.
        grid.performItemClick(categories.getView(travel, null, grid), travel, travel);
        Intent nested = shadowOf(home).getNextStartedActivity();
        SelectAlbumActivity album = Robolectric.buildActivity(SelectAlbumActivity.class, nested).setup().get();
        AbsListView list = album.findViewById(R.id.grid);
        await(() -> titles(list.getAdapter()).contains("Coast"));
        // Only Coast is in Travel, so the nested list holds exactly that one album.
        assertEquals(List.of("Coast"), titles(list.getAdapter()));
    }

    @Test
    public void recentActivityAndPhotosNotInAnAlbumShowOnceSwitchedOnInSettings() throws Exception {
        String recent = app.getString(R.string.set_recentactivity), noSet = app.getString(R.string.set_photoswithoutsets);
        assertFalse(open().contains(recent)); // the first start turns both off
        Home.setting(started, "setsLimits", "recentActivity", "noSet");
        // The list is refreshed after the settings change, and the wait covers both new rows
        // appearing.
        home.refresh();
        await(() -> titles(grid.getAdapter()).containsAll(List.of(recent, noSet)));
        List<Object> titles = titles(grid.getAdapter());
        assertTrue(titles.toString(), titles.containsAll(List.of(recent, noSet)));
        int position = titles.indexOf(recent);
        // Recent activity is a row of the list but opens its own screen, checked by the class of
        // the started Intent.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        assertEquals(RecentActivityActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSearchFieldFiltersTheListAndSearchesThePhotos() throws Exception {
        open();
        home.handleOptionSelected(R.id.search);
        EditText field = home.findViewById(R.id.searchField);
        // Typing filters the list already shown: "coa" matches Coast and not Hills.
        field.setText("coa");
        await(() -> !titles(grid.getAdapter()).contains("Hills"));
        assertTrue(titles(grid.getAdapter()).contains("Coast"));

        // Harbour is the only photo whose title matches; Ridge, in Hills, must not come back.
        assertEquals(List.of("Harbour"), search("harbour"));
        assertEquals(List.of(), search("volcano"));
        // A search with no results shows a MaterialDialog with the search_empty text, read as the
        // latest dialog.
        assertEquals(app.getString(R.string.search_empty), ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    /** A search typed in the home screen's field, run from the search screen: the photos it finds. */
    private List<Object> search(String query) throws InterruptedException {
        EditText field = home.findViewById(R.id.searchField);
        field.setText(query);
        // The keyboard's search action starts SearchActivity, whose Intent is taken from the home
        // screen's queue.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Cleared so a second call reads the Intent its own search action starts, not a leftover
        // one.
        shadowOf(home).clearNextStartedActivities();
        search.findViewById(R.id.searchButton).performClick();
        ThumbnailActivity results = Robolectric.buildActivity(ThumbnailActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        AbsListView photos = results.findViewById(R.id.grid);
        // The wait ends either on the empty-folder view or on a first result, so both outcomes
        // finish it and an empty search returns an empty list.
        await(() -> results.findViewById(R.id.emptyfolder).getVisibility() == android.view.View.VISIBLE || titles(photos.getAdapter()).size() > 0);
        return titles(photos.getAdapter());
    }

    @Test
    public void slideshowOfAllAlbumsOrOfTheChosenOnes() throws Exception {
        open();
        home.handleOptionSelected(R.id.slideshow);
        // Started from the home screen, the slideshow covers all albums, marked by the
        // multiSlideshow extra.
        Intent all = shadowOf(home).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), all.getComponent().getClassName());
        assertTrue(all.getBooleanExtra("multiSlideshow", false));
        // Recreated when its positions file can't be read, the slideshow starts over instead of crashing.
        ActivityController<GalleryActivity> slideshow = Robolectric.buildActivity(GalleryActivity.class, all).setup();
        // The state is saved only once the slideshow adapter is set.
        await(() -> slideshow.get().getGallery().getAdapter() instanceof com.bravazo.flickfolio.adapters.SlideshowGalleryPagerAdapter);
        android.os.Bundle saved = new android.os.Bundle();
        slideshow.saveInstanceState(saved);
        // deleteFile returning true shows the positions file existed, so the rebuild really runs
        // without it.
        assertTrue(SDKHelper.deleteFile(app, "SlideshowPositions"));
        // Rebuilt from the same Intent with the saved Bundle; it must still reach a selected item.
        GalleryActivity restored = Robolectric.buildActivity(GalleryActivity.class, all).setup(saved).get();
        await(() -> restored.getGallery().getSelectedItem() != null);

        // Home.accountSheet opens the account sheet, which holds the folder and location actions
        // tapInSheet looks for.
        Home.accountSheet(home);
        tapInSheet(R.id.action_selectfolders);
        Intent choose = shadowOf(home).getNextStartedActivity();
        assertEquals(SlideshowAlbumsActivity.class.getName(), choose.getComponent().getClassName());
        SlideshowAlbumsActivity folders = Robolectric.buildActivity(SlideshowAlbumsActivity.class, choose).setup().get();
        // Choosing a single album stores 1 under the active tab's key; with the service tab active
        // LocalTabHelper names that key "ssAlbums", its tab name part being empty.
        folders.findViewById(R.id.singleAlbum).performClick();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app)
                .getInt(LocalTabHelper.selectAlbumVariable(app, LocalTabHelper.activeTab(app)), 0));
    }

    @Test
    public void choosesTheStartingFolder() throws Exception {
        open();
        Home.accountSheet(home);
        tapInSheet(R.id.action_changelocation);
        Intent choose = shadowOf(home).getNextStartedActivity();
        assertEquals(AlbumSelector.class.getName(), choose.getComponent().getClassName());
        AlbumSelector selector = Robolectric.buildActivity(AlbumSelector.class, choose).setup().get();
        AbsListView albums = selector.getListView();
        await(() -> titles(albums.getAdapter()).contains("Coast"));
        int coast = titles(albums.getAdapter()).indexOf("Coast");
        // Tapping Coast in the selector opens it, and the wait for Harbour shows its contents
        // loaded before it is selected.
        albums.performItemClick(albums.getAdapter().getView(coast, null, albums), coast, coast);
        await(() -> titles(albums.getAdapter()).contains("Harbour"));
        selector.findViewById(R.id.select).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // The two activities are built apart, so the selector's result Intent is handed to the
        // home screen by hand.
        shadowOf(home).receiveResult(choose, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        // With Coast as the starting folder the home screen lists its content, the single photo
        // Harbour.
        await(() -> titles(grid.getAdapter()).equals(List.of("Harbour")));
        assertEquals(List.of("Harbour"), titles(grid.getAdapter()));
    }

    @Test
    public void sendsTheLogsByMailOnceLoggingIsOn() throws Exception {
        open();
        // The advanced rows show at the tenth tap on the version.
        Home.setting(started, "support", "version", "version", "version", "version", "version",
                "version", "version", "version", "version", "version", "enableDebug");
        home.handleOptionSelected(R.id.overflow);
        assertEquals(android.view.View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.action_sendlogs).getVisibility());
        tapInSheet(R.id.action_sendlogs);
        // The chooser may start after the tap returns, so the queue is peeked until it holds an
        // Intent before that Intent is taken.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // startsWith accepts both ACTION_SEND and ACTION_SEND_MULTIPLE.
        assertTrue(mail.getAction(), mail.getAction().startsWith(Intent.ACTION_SEND));
    }

    /** Each button of the toolbar that shows only its placeholder image, and the upload button, shows its word on it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h731dp-xhdpi") // the start command's screen
    public void theToolbarAndUploadButtonsShowTheirWords() throws Exception {
        // NATIVE graphics mode makes the drawables rasterize to real pixels, which worded reads;
        // the qualifiers fix the screen size and density the images are drawn at.
        open();
        List<Drawable> images = new ArrayList<>();
        buttonImages(home.findViewById(R.id.actionbar), images);
        assertTrue(images.toString(), images.size() >= 3); // the layout button, the slideshow and settings items
        // The upload button sits outside the toolbar, so its image is added by hand.
        images.add(((ImageButton) home.findViewById(R.id.uploadbutton)).getDrawable());
        for (Drawable image : images)
            assertTrue(image + " shows no word", worded(image));
    }

    /** The images of the shown image buttons and icon menu items under a view. */
    private static void buttonImages(View view, List<Drawable> images) {
        // A hidden view's whole subtree is skipped, so only images a user can see are checked.
        if (!view.isShown())
            return;
        if (view instanceof ImageButton && ((ImageButton) view).getDrawable() != null)
            images.add(((ImageButton) view).getDrawable());
        // Index 0 of getCompoundDrawables is the left drawable.
        if (view instanceof TextView && ((TextView) view).getCompoundDrawables()[0] != null)
            images.add(((TextView) view).getCompoundDrawables()[0]);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            buttonImages(((ViewGroup) view).getChildAt(i), images);
    }

    /** Whether an image is a solid shape with a word on it: a good part of the shape is drawn in a second, contrasting colour. */
    private static boolean worded(Drawable image) {
        // Drawn at its intrinsic size; a drawable with no intrinsic size reports -1, and
        // createBitmap then throws.
        Bitmap bitmap = Bitmap.createBitmap(image.getIntrinsicWidth(), image.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Rect bounds = image.copyBounds();
        // Bounds are saved and restored around the draw so the drawable is left as its view set
        // it.
        image.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        image.draw(new Canvas(bitmap));
        image.setBounds(bounds);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        Map<Integer, Integer> colours = new HashMap<>();
        // Pixels with alpha below 150 count as background and are left out of every count.
        for (int pixel : pixels)
            if (Color.alpha(pixel) >= 150)
                colours.merge(pixel, 1, Integer::sum);
        // The most frequent opaque colour is taken as the shape's; with no opaque pixel at all,
        // Collections.max throws.
        int shape = Collections.max(colours.entrySet(), Map.Entry.comparingByValue()).getKey(), letters = 0;
        // A letter pixel differs from the shape colour by more than 150 summed over red, green and
        // blue: black on a grey of 128,128,128 differs by 384.
        for (int pixel : pixels)
            if (Color.alpha(pixel) >= 150 && Math.abs(Color.red(pixel) - Color.red(shape)) + Math.abs(Color.green(pixel) - Color.green(shape))
                    + Math.abs(Color.blue(pixel) - Color.blue(shape)) > 150)
                letters++;
        // True when letter pixels exceed a tenth of all opaque pixels: 101 of 1000 passes, 100 of
        // 1000 does not.
        return letters * 10 > colours.values().stream().mapToInt(Integer::intValue).sum();
    }
}
