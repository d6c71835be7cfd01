package com.raltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.raltero.android.data.storage.GribTable;
import com.raltero.android.data.storage.PolarTable;
import com.raltero.android.fragment.GpxExportFragment;
import com.raltero.android.model.Grib;
import com.raltero.android.stub.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /** A file manager's provider: hands out the files of its cache folder by name, as content:// URIs. */
    public static class FileManager extends ContentProvider {
        /**
         * Opens the file named by the URI's decoded last segment, read-only. When that file is
         * gone, ParcelFileDescriptor.open throws FileNotFoundException, which is how the
         * unreadable case is produced.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getExternalCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores projection, selection and order, and always answers one row holding only
         * DISPLAY_NAME. That value is the decoded file name, for example "wind.forecast.grb2".
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        /**
         * No MIME type is offered. Nothing here writes, so insert, delete and update do nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The file as a file manager hands it to the app. */
    static Uri file(String name, byte[] content) throws Exception {
        // Writes the content under the given name and registers the provider for authority
        // files.manager on every call. The name is encoded so that characters such as spaces stay
        // inside one path segment.
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        Files.write(file.toPath(), content);
        Robolectric.setupContentProvider(FileManager.class, "files.manager");
        return Uri.parse("content://files.manager/" + Uri.encode(name));
    }

    /** A file opened with the app is tried as GPX, then GRIB, then polar; a file that is none of them stores nothing. */
    @Test
    public void openedFileIsTriedAsGpxThenGribThenPolar() throws Exception {
        // The server must run before the GRIB bytes are fetched over HTTP.
        Device.startServer();
        byte[] grib;
        try (InputStream in = new URL("https://service.example/accountweb/grib/baltic.grb2").openStream()) {
            grib = in.readAllBytes();
        }
        ActivityController<MainActivity> controller = Device.launch(new Intent(Intent.ACTION_VIEW, file("wind.forecast.grb2", grib)));
        MainActivity main = controller.get();
        // The stored name is the file name up to its first dot: "wind.forecast.grb2" gives "wind",
        // not "wind.forecast".
        Grib stored = new GribTable().getGribByName("wind");
        assertTrue(stored.isHasWind());
        // A GRIB imported from a file has no URL, and its stored copy has exactly the length of
        // the source.
        assertNull(stored.getUrl());
        assertEquals(grib.length, new File(stored.getFilename()).length());
        // getAllPolars gives null, not an empty list, when nothing is stored.
        assertNull(new PolarTable().getAllPolars());
        assertFalse(ChartHand.drawer(main) instanceof GpxExportFragment);

        // The text has a gpx tag whose wpt element is never closed, and it holds no polar data.
        // All three imports must fail and store nothing.
        Uri none = file("notes.txt", "<gpx><wpt lat=\"59\"></gpx> and no polar\n".getBytes(StandardCharsets.UTF_8));
        controller.newIntent(new Intent().putExtra("com.raltero.android.importedfileuri", none));
        // The count is still the one GRIB from the first import.
        assertEquals(1, new GribTable().getAllGribs().size());
        assertNull(new PolarTable().getAllPolars());
        assertFalse(ChartHand.drawer(main) instanceof GpxExportFragment);

        // A file that cannot be read (gone from the file manager) opens no GPX import either.
        Uri gone = file("gone.gpx", new byte[0]);
        // The file is deleted after its URI is made, so openFile throws and the app gets nothing
        // to read.
        new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "gone.gpx").delete();
        controller.newIntent(new Intent().putExtra("com.raltero.android.importedfileuri", gone));
        assertFalse(ChartHand.drawer(main) instanceof GpxExportFragment);
    }
}
