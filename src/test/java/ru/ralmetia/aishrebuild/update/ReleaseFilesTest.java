/*
 * Checks, through Robolectric's content resolver, that the release content provider serves an
 * update APK stored under the cache folder aish-updates/<version>/. It checks the APK's display
 * name, size, APK MIME type and bytes. It also checks that the provider refuses malformed paths,
 * and that opening or querying a version with no file fails.
 */
package ru.ralmetia.aishrebuild.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReleaseFilesTest {
    private static final String ROOT = "content://ru.ralmetia.aishrebuild.releases";

    @Test
    public void servesDownloadedApkToInstaller() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The provider is expected to map ROOT/<version>/<name> onto this cache path, so the URI
        // below names this same file.
        File apk = new File(app.getCacheDir(), "aish-updates/1.2.3/Aish-Rebuild-Android.apk");
        apk.getParentFile().mkdirs();
        // Seven bytes that begin with the ZIP local-header signature 'P' 'K' 3 4, so the SIZE
        // column must report 7.
        byte[] bytes = {'P', 'K', 3, 4, 9, 8, 7};
        Files.write(apk.toPath(), bytes);
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse(ROOT + "/1.2.3/Aish-Rebuild-Android.apk");

        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("Aish-Rebuild-Android.apk",
                    cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void refusesOtherPathsWritesAndMissingFiles() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Each path breaks one rule: a parent-directory step, a two-part version, another file
        // name, and an extra folder level.
        for (String path : new String[]{"/../x/Aish-Rebuild-Android.apk", "/1.2/Aish-Rebuild-Android.apk",
                "/1.2.3/other.apk", "/1.2.3/x/Aish-Rebuild-Android.apk"}) {
            // The path is the assertion message, so a failure names the case that was let through.
            assertThrows(path, IllegalArgumentException.class, () -> resolver.getType(Uri.parse(ROOT + path)));
        }
        Uri missing = Uri.parse(ROOT + "/9.9.9/Aish-Rebuild-Android.apk");
        // Opening for writing gets the same FileNotFoundException as opening a file that is not
        // there for reading.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(missing, "w"));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(missing, "r"));
        // A missing file gives an empty cursor rather than null or an exception; a null cursor
        // would fail here with a NullPointerException.
        try (Cursor cursor = resolver.query(missing, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
