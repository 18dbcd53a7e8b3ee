/*
 * Backs a test content provider with an in-memory SQLite table named files, so every media URI
 * (the whole table or one row's image or video) reads and writes that one table. Row URIs are
 * recognised by path length, and their id is ANDed into the caller's selection for query, update
 * and delete. openFile reuses query to find the row's _data path and opens that file read-only.
 */
package com.bravazo.sharedlibrary;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The device's media store as the tests fill it: the "files" table of the platform's provider
 * (content://media/external/file), a row's image or video at .../images|video/media/<id>, and
 * its bytes from the file its _data names.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database is created in memory with no file behind it, so its rows last only as long
        // as this provider instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER, bucket_id TEXT, bucket_display_name TEXT,"
                + " date_modified INTEGER, datetaken INTEGER, date_added INTEGER, _data TEXT, _display_name TEXT, mime_type TEXT, _size INTEGER,"
                + " duration INTEGER, orientation INTEGER, relative_path TEXT)");
        return true;
    }

    /** The row's own id for a media URI, or null for the whole table. */
    private static String rowId(Uri uri) {
        return uri.getPathSegments().size() == 4 ? uri.getLastPathSegment() : null;
    }

    private static String where(Uri uri, String selection) {
        if (rowId(uri) == null)
            return selection;
        // For media/7 with selection "media_type = 1" this yields "_id = 7 AND (media_type = 1)".
        // The parentheses keep an OR in the caller's selection from escaping the id condition. A
        // last segment that is not a number throws NumberFormatException.
        return "_id = " + Long.parseLong(rowId(uri)) + (selection == null ? "" : " AND (" + selection + ")");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("files", projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row's id is appended to the URI given, so inserting at the table URI returns a
        // URI one segment longer.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("files", where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("files", values, where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored: the file is always opened read-only. A URI matching no row throws
        // FileNotFoundException, and with several rows the first is used.
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!c.moveToFirst())
                throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
