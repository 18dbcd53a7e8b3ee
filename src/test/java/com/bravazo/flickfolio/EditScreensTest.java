/*
 * Exercises the album and photo editing screens against a local PhotoService. The service holds
 * Coast with two photos, and Hills and Dunes with one each. Each test builds a screen with open()
 * from the extras its caller would pass, types into the fields and taps with tap(). tap() pumps
 * the main looper until the screen finishes. The outcome is then read back from the service
 * through Bravazo or the operations classes, not from the screen. photo keeps Harbour's id for
 * these direct lookups.
 */
package com.bravazo.flickfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapComment;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.operations.SnapCommentOperations;
import com.bravazo.flickfolio.operations.SnapImageOperations;
import com.bravazo.flickfolio.standin.PhotoService;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The screens that create and rename albums, edit a photo and comment on it, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class EditScreensTest {

    private PhotoService service;
    private String photo;
    private Account account;

    @Before
    public void start() throws Exception {
        service = new PhotoService(Constants.FLICKR_SECRET).start();
        System.setProperty("flickfolio.service", service.url());
        String user = service.addUser("walker", "Sam Walker");
        photo = service.addPhoto(user, "Harbour", PhotoService.jpeg(64, 48, 0x3366aa));
        service.addSet(user, "Coast", photo, service.addPhoto(user, "Pier", PhotoService.jpeg(64, 48, 0x6699cc)));
        service.addSet(user, "Hills", service.addPhoto(user, "Ridge", PhotoService.jpeg(64, 48, 0x339955)));
        service.addSet(user, "Dunes", service.addPhoto(user, "Sand", PhotoService.jpeg(64, 48, 0xccaa66)));
        // Every service call below is signed with this account's token and secret.
        account = Home.authorize();
    }

    @After
    public void stop() {
        System.clearProperty("flickfolio.service");
        service.stop();
    }

    private Bravazo bravazo() {
        return Bravazo.getInstance(RuntimeEnvironment.getApplication(), account);
    }

    /**
     * Returns the first service album with the given title, or null, which the rename test uses to
     * prove the old title is gone.
     */
    private SnapAlbum album(String title) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (SnapImage album : bravazo().getAlbums(context, 0, true, false, true, LocalTabHelper.TYPE_SERVICE))
            if (title.equals(album.get("title")))
                return (SnapAlbum) album;
        return null;
    }

    private static <T extends Activity> T open(Class<T> screen, Intent extras) {
        // Setting the class gives the intent its component, so the extras reach this screen.
        extras.setClass(RuntimeEnvironment.getApplication(), screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, extras);
        return controller.setup().get();
    }

    /**
     * Setting the text directly fills the field without any keyboard events.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** Taps the button and lets the screen's task run until the screen closes. */
    private static void tap(Activity screen, int button) throws InterruptedException {
        screen.findViewById(button).performClick();
        // There are at most 1000 rounds of 10 ms, about ten seconds. A screen that never finishes
        // does not fail here; the result checks after the call fail instead.
        for (int i = 0; i < 1000 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void anAlbumIsCreatedFromAPhotoThenRenamed() throws Exception {
        // The first image of Coast is Harbour, the photo kept in the photo field.
        SnapImage image = bravazo().getImages(RuntimeEnvironment.getApplication(), album("Coast"), 0, true, album("Coast").getURL(null)).get(0);
        // Given an image and no album, the screen creates an album; the second use passes an album
        // and renames it instead.
        Activity create = open(CreateAlbumActivity.class, new Intent().putExtra("account", account).putExtra("image", image));
        type(create, R.id.title, "Harbours");
        tap(create, R.id.save);
        assertEquals(Constants.RESULT_CREATED, shadowOf(create).getResultCode());
        SnapAlbum created = album("Harbours");
        assertTrue(created != null);

        Activity rename = open(CreateAlbumActivity.class, new Intent().putExtra("account", account).putExtra("album", created));
        assertEquals("Harbours", ((EditText) rename.findViewById(R.id.title)).getText().toString());
        type(rename, R.id.title, "Harbours at dusk");
        tap(rename, R.id.save);
        assertTrue(album("Harbours at dusk") != null);
        // Renaming must not leave the album under its old title as well.
        assertEquals(null, album("Harbours"));
    }

    @Test
    public void aPhotosTitleAndTagsAreChanged() throws Exception {
        SnapAlbum coast = album("Coast");
        SnapImage image = bravazo().getImages(RuntimeEnvironment.getApplication(), coast, 0, true, coast.getURL(null)).get(0);
        // The title, description and tags extras fill the form before any typing.
        Activity edit = open(EditActivity.class, new Intent().putExtra("account", account).putExtra("image", image).putExtra("album", coast)
                .putExtra("title", (String) image.get("title")).putExtra("description", "").putExtra("tags", ""));
        type(edit, R.id.title, "Harbour at night");
        type(edit, R.id.tags, "harbour night");
        tap(edit, R.id.save);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The changes are read back from the service itself, not from the screen's result.
        JSONObject info = SnapImageOperations.getImageInfo(account.getOToken(), account.getOSecret(), photo);
        assertEquals("Harbour at night", info.getJSONObject("title").getString("_content"));
        // The space-separated text becomes two tags.
        assertEquals(2, info.getJSONObject("tags").getJSONArray("tag").length());
    }

    @Test
    public void anEmptyCommentIsRefusedAndAWrittenOneAdded() throws Exception {
        Activity add = open(AddCommentActivity.class, new Intent().putExtra("account", account).putExtra("photo", photo));
        // Adding with an empty field must show a dialog, keep the screen open and send nothing to
        // the service.
        add.findViewById(R.id.add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(add.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, SnapCommentOperations.getComments(account.getOToken(), account.getOSecret(), false, photo, 0).length());

        type(add, R.id.comment, "Lovely light");
        tap(add, R.id.add);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        List<SnapComment> comments = SnapCommentOperations.fromJSON(SnapCommentOperations.getComments(account.getOToken(), account.getOSecret(), false, photo, 0));
        assertEquals(1, comments.size());
        // The one stored comment must carry the typed text in m_text.
        assertEquals("Lovely light", comments.get(0).m_text);
    }

    private List<Object> titles(String album) throws Exception {
        List<Object> titles = new java.util.ArrayList<>();
        for (SnapImage image : bravazo().getImages(RuntimeEnvironment.getApplication(), album(album), 0, true, album(album).getURL(null)))
            titles.add(image.get("title"));
        return titles;
    }

    /** Taps the album in the move screen's list, as ImageContextMenu.add/move open it, and waits for the screen to close. */
    private void moveTo(boolean add, String target) throws Exception {
        SnapAlbum coast = album("Coast");
        SnapImage image = bravazo().getImages(RuntimeEnvironment.getApplication(), coast, 0, true, coast.getURL(null)).get(0);
        // The image extra is an array because the screen takes several photos at once; here it
        // holds only Coast's first photo.
        Intent intent = new Intent().putExtra("account", account).putExtra("album", coast).putExtra("image", new Object[] {image});
        // With "add" set to true the photo is copied; without it the photo is moved.
        Activity move = open(MoveActivity.class, add ? intent.putExtra("add", true) : intent);
        ListView list = move.findViewById(R.id.list);
        // The album list loads in the background, so the test waits up to about five seconds for
        // an adapter.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (target.equals(list.getAdapter().getItem(i)))
                position = i;
        // The click uses a null view; position stays -1 if the target album is missing.
        list.performItemClick(null, position, position);
        for (int i = 0; i < 1000 && !move.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(move).getResultCode());
    }

    @Test
    public void aPhotoIsCopiedToOneAlbumThenMovedToAnother() throws Exception {
        moveTo(true, "Hills");
        // After the copy, Harbour stays in Coast and is listed after Ridge in Hills.
        assertEquals(List.of("Harbour", "Pier"), titles("Coast"));
        assertEquals(List.of("Ridge", "Harbour"), titles("Hills"));

        moveTo(false, "Dunes");
        // After the move, Harbour has left Coast and is listed after Sand in Dunes.
        assertEquals(List.of("Pier"), titles("Coast"));
        assertEquals(List.of("Sand", "Harbour"), titles("Dunes"));
    }

    @Test
    public void aPhotosDateAndLocationAreChanged() throws Exception {
        SnapAlbum coast = album("Coast");
        SnapImage image = bravazo().getImages(RuntimeEnvironment.getApplication(), coast, 0, true, coast.getURL(null)).get(0);
        Activity edit = open(EditActivity.class, new Intent().putExtra("account", account).putExtra("image", image).putExtra("album", coast)
                .putExtra("title", (String) image.get("title")).putExtra("description", "").putExtra("tags", ""));
        // A location that isn't a latitude and longitude pair is refused, and the screen stays
        // open.
        type(edit, R.id.location, "somewhere");
        edit.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(edit.isFinishing());

        type(edit, R.id.date, "2024-05-01 18:30:00");
        type(edit, R.id.location, "50.5, -4.25");
        tap(edit, R.id.save);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        JSONObject info = SnapImageOperations.getImageInfo(account.getOToken(), account.getOSecret(), photo);
        assertEquals("2024-05-01 18:30:00", info.getJSONObject("dates").getString("taken"));
        // The coordinates are compared within 1e-6, since they come back as doubles parsed from
        // the service's answer.
        assertEquals(50.5, info.getJSONObject("location").getDouble("latitude"), 1e-6);
        assertEquals(-4.25, info.getJSONObject("location").getDouble("longitude"), 1e-6);
    }
}
