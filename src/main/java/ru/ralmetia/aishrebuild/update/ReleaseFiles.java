/*
 * Serves downloaded update APKs from cache/aish-updates/<version>/Aish-Rebuild-Android.apk through
 * read-only content URIs of the form /<version>/Aish-Rebuild-Android.apk. Every read path goes
 * through resolve, so a malformed URI throws IllegalArgumentException before any file is touched.
 * Inserts, updates and deletes always throw.
 */
package ru.ralmetia.aishrebuild.update;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Read-only provider for downloaded release APKs kept in the cache directory.
 */
public final class ReleaseFiles extends ContentProvider {
    private static final String APK = "Aish-Rebuild-Android.apk";

    private File resolve(Uri uri) {
        // The URI needs exactly two segments: a version of three dot-separated groups of 1–4
        // digits, such as "1.12.0", and the fixed file name. Digits and dots alone can't form ".."
        // or a separator, so the result stays inside aish-updates. The file isn't required to
        // exist.
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2 || !segments.get(0).matches("[0-9]{1,4}(\\.[0-9]{1,4}){2}")
                || !APK.equals(segments.get(1))) {
            throw new IllegalArgumentException("Invalid release path");
        }
        File directory = new File(new File(getContext().getCacheDir(), "aish-updates"), segments.get(0));
        return new File(directory, APK);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" passes; "w", "rw" and even "rt" are refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Release files are read-only");
        // A missing file surfaces as FileNotFoundException from the open call.
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Called only so invalid URIs throw; the type is the APK MIME type regardless.
        resolve(uri);
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File file = resolve(uri);
        // A null projection means display name and size. Unknown requested columns get null, and a
        // missing file gives an empty cursor instead of an error.
        String[] columns = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        if (file.isFile()) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(APK);
                else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
                else row.add(null);
            }
        }
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
}
