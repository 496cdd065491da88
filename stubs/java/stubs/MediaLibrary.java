/*
 * Keeps audio and video rows in one in-memory SQLite database and picks the table from the second
 * path segment, so the external and internal volumes share the same tables.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the phone's media library (the provider of authority "media"), which Robolectric
 * lacks: the audio and video collections as SQLite tables with the columns the app reads, answering
 * its selections and sort orders, deleting by selection and opening a row's file. Register it
 * with Robolectric.setupContentProvider(MediaLibrary.class, "media").
 */
public class MediaLibrary extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"audio", "video"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, title TEXT, artist TEXT,"
                    + " date_modified INTEGER, duration INTEGER, _size INTEGER)");
        }
        return true;
    }

    /** Adds a row for a real file; its display name is the file name, its title that without extension. */
    public static Uri add(android.content.Context context, Uri collection, File file, String artist, int durationMs) {
        ContentValues row = new ContentValues();
        String name = file.getName();
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.TITLE, name.substring(0, name.lastIndexOf('.')));
        row.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        row.put(MediaStore.MediaColumns.DURATION, durationMs);
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        return context.getContentResolver().insert(collection, row);
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    private static boolean isRow(Uri uri) {
        return uri.getPathSegments().size() == 4;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (isRow(uri)) {
            return db.query(table(uri), projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
        }
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // The row id in the URI is ignored here, unlike the real media provider, which limits
        // delete and update to that row; a null selection empties the whole table.
        return db.delete(table(uri), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return table(uri) + "/*";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        String path = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
