/*
 * Part of the host stand-in (see AppHost): Robolectric has no media store. This provider keeps the
 * pictures a run adds, answers a query for a picture's file path, and scans a file the way
 * Android does when a file:// URI is handed to another app.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final List<String> pictures = new ArrayList<String>();

    /** Adds a picture to the store, as a camera or a download does; returns its content URI. */
    public static synchronized Uri add(File picture) {
        pictures.add(picture.getAbsolutePath());
        return Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/" + pictures.size());
    }

    static synchronized void clear() {
        pictures.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
        int id = Integer.parseInt(uri.getLastPathSegment());
        if (id >= 1 && id <= pictures.size()) {
            cursor.addRow(new Object[] {pictures.get(id - 1)});
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored and null is returned, unlike the media store, which adds a row.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
