package com.raltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.raltero.android.data.storage.GribTable;
import com.raltero.android.data.storage.PolarTable;
import com.raltero.android.fragment.GpxExportFragment;
import com.raltero.android.model.Grib;
import com.raltero.android.stub.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    static Uri file(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    /** A file opened with the app is tried as GPX, then GRIB, then polar; a file that is none of them stores nothing. */
    @Test
    public void openedFileIsTriedAsGpxThenGribThenPolar() throws Exception {
        Device.startServer();
        byte[] grib;
        try (InputStream in = new URL("https://service.example/accountweb/grib/baltic.grb2").openStream()) {
            grib = in.readAllBytes();
        }
        ActivityController<MainActivity> controller = Device.launch(new Intent(Intent.ACTION_VIEW, file("wind.forecast.grb2", grib)));
        MainActivity main = controller.get();
        Grib stored = new GribTable().getGribByName("wind");
        assertTrue(stored.isHasWind());
        assertNull(stored.getUrl());
        assertEquals(grib.length, new File(stored.getFilename()).length());
        assertNull(new PolarTable().getAllPolars());
        assertFalse(ChartHand.drawer(main) instanceof GpxExportFragment);

        Uri none = file("notes.txt", "<gpx><wpt lat=\"59\"></gpx> and no polar\n".getBytes(StandardCharsets.UTF_8));
        controller.newIntent(new Intent().putExtra("com.raltero.android.importedfileuri", none));
        assertEquals(1, new GribTable().getAllGribs().size());
        assertNull(new PolarTable().getAllPolars());
        assertFalse(ChartHand.drawer(main) instanceof GpxExportFragment);
    }
}
