/*
 * Drives the GRIB screens of MainActivity through Robolectric as a user would, then checks the
 * results against GribTable, the files on disk and ChartLibrary. Each test launches the app with
 * Device and makes premium active through ChartHand. It then reaches the GRIB list through the
 * settings drawer. The helpers openGribList, openInfo and downloadByUrl each read the fragment
 * that the previous step left in the drawer, so they must run in that order. Downloads and updates
 * finish in the background, so every check after them polls through JobSteps.waitFor with a
 * bounded timeout.
 */
package com.raltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltero.android.data.storage.GribTable;
import com.raltero.android.fragment.GribInfoFragment;
import com.raltero.android.fragment.GribListFragment;
import com.raltero.android.fragment.PremiumDetailsFragment;
import com.raltero.android.model.GfsImport;
import com.raltero.android.model.Grib;
import com.raltero.android.stub.device.Device;
import com.raltero.android.util.ResourceManager;
import com.raltero.android.util.UiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GribTest {
    /**
     * Base URL of the GRIB files used by the tests. File names are appended to it directly, so it
     * must keep its trailing slash.
     */
    private static final String GRIBS = "https://service.example/accountweb/grib/";

    /**
     * Opens the settings drawer and taps its GRIB entry. The cast throws ClassCastException when
     * premium is not active, because the drawer then holds PremiumDetailsFragment instead.
     */
    private static GribListFragment openGribList(MainActivity main) {
        main.onClickSetting(null);
        ChartHand.drawer(main).getView().findViewById(R.id.grib_menu).performClick();
        return (GribListFragment) ChartHand.drawer(main);
    }

    /**
     * Goes through the add button, the popup's grib_url item and the URL dialog, whose content
     * view is the EditText itself, and confirms with the positive button. It does not wait for the
     * download, so callers must poll for its result.
     */
    private static void downloadByUrl(GribListFragment list, String url) {
        list.getView().findViewById(R.id.add_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.grib_url));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(url);
        JobSteps.yes();
    }

    /** Job 15: GRIB list, download by URL (the stand-in asks protected files for Basic auth), grib mode, info. */
    @Test
    public void gribDownloadedByUrlShowsWindAtCursorAndIsRenamedAndDeleted() {
        MainActivity main = Device.launch().get();
        main.onClickSetting(null);
        ChartHand.drawer(main).getView().findViewById(R.id.grib_menu).performClick();
        assertTrue(ChartHand.drawer(main) instanceof PremiumDetailsFragment);

        ChartHand.premium();
        GribListFragment list = openGribList(main);
        downloadByUrl(list, GRIBS + "northsea.grb2");
        // The refusal shows only as a toast carrying the HTTP status. String.valueOf turns a
        // missing toast into "null", so contains is never called on null.
        JobSteps.waitFor("refused download", 20000, () -> String.valueOf(JobSteps.toast()).contains("401"));
        assertNull(new GribTable().getGribByName("northsea"));

        downloadByUrl(list, GRIBS + "baltic.grb2");
        JobSteps.waitFor("download", 20000, () -> new GribTable().getGribByName("baltic") != null);
        Grib stored = new GribTable().getGribByName("baltic");
        assertTrue(stored.isHasWind());
        assertTrue(new File(stored.getFilename()).length() > 0);
        // Only one row: the refused northsea download left no entry behind.
        assertEquals(1, list.getListAdapter().getCount());
        View row = JobSteps.row(list.getListAdapter(), list.getListView(), 0);
        assertEquals("baltic", ((TextView) row.findViewById(R.id.name)).getText().toString());

        // Tapping the name shows the GRIB on the chart: time slider, then wind at the cursor.
        row.findViewById(R.id.name).performClick();
        SeekBar slider = main.findViewById(R.id.seekBarGrib);
        assertEquals(View.VISIBLE, slider.getVisibility());
        slider.setProgress(50);
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 50, true);
        // The expected time for slider position 50 of 100 divides before it multiplies. A span of
        // 86400 s gives 86400 / 100 * 50 = 43200 s after the start. A span of 3650 s gives 36 * 50
        // = 1800, not 1825, so the app must truncate the same way.
        long time = stored.getStartDate() + (stored.getEndDate() - stored.getStartDate()) / 100 * 50;
        assertEquals(time, main.getGribTime());
        // Times are in seconds, hence the factor 1000. The label must match this formatter, which
        // uses the default locale and time zone.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(time * 1000)),
                ((TextView) main.findViewById(R.id.instrument_grib_time)).getText().toString());

        double lat = 59.0, lon = 19.0;
        ChartHand.frame(main);
        int[] xy = ChartHand.at(lat, lon);
        // The press lands 50 dp below the screen point of (lat, lon), while the expected wind is
        // read at (lat, lon) itself. The check therefore holds only if the app puts the cursor
        // that far above the finger.
        int below = xy[1] + (int) UiUtils.dpToPx(50);
        ChartHand.longPress(main, xy[0], below, xy[0], below);
        // Speed is at index 0 and direction at index 1, for the same time and point that the
        // instruments should show.
        double[] wind = ChartLibrary.getWind(time, lat, lon);
        TextView speed = main.findViewById(R.id.instrument_grib_gws);
        TextView direction = main.findViewById(R.id.instrument_grib_gwd);
        assertEquals(View.VISIBLE, speed.getVisibility());
        assertTrue(speed.getText().toString(), speed.getText().toString().endsWith("m/s"));
        // The comma is swapped for a dot so the speed parses under locales that print a decimal
        // comma. The 0.3 m/s slack allows for rounding in the label.
        assertEquals(wind[0], Double.parseDouble(speed.getText().toString().replace("m/s", "").replace(',', '.')), 0.3);
        assertTrue(direction.getText().toString(), direction.getText().toString().endsWith("°"));
        assertEquals(wind[1], Double.parseDouble(direction.getText().toString().replace("°", "")), 3);
        assertEquals("Wind", ((TextView) main.findViewById(R.id.instrument_grib_gws_lbl)).getText().toString());

        // Info: rename (an empty name is refused), then delete.
        GribInfoFragment info = openInfo(main, "baltic");
        EditText name = info.getView().findViewById(R.id.grib_name);
        // A name of only blanks is refused on Done. The field falls back to "baltic" and the
        // record keeps that name.
        name.setText("  ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("baltic", name.getText().toString());
        assertNotNull(new GribTable().getGribByName("baltic"));
        name.setText("Baltic wind");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Renaming moves the record to the new name and keeps the same file on disk.
        assertNull(new GribTable().getGribByName("baltic"));
        assertEquals(stored.getFilename(), new GribTable().getGribByName("Baltic wind").getFilename());

        info.getView().findViewById(R.id.delete_grib).performClick();
        JobSteps.yes();
        assertNull(new GribTable().getGribByName("Baltic wind"));
        // Deleting removes the downloaded file as well as the record.
        assertFalse(new File(stored.getFilename()).exists());
    }

    /**
     * Clicks the info icon of every row whose name matches. With no match the drawer still holds
     * the list, and the cast throws ClassCastException.
     */
    private static GribInfoFragment openInfo(MainActivity main, String name) {
        GribListFragment list = openGribList(main);
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            View row = JobSteps.row(list.getListAdapter(), list.getListView(), i);
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(name)) {
                row.findViewById(R.id.imageView_info).performClick();
            }
        }
        return (GribInfoFragment) ChartHand.drawer(main);
    }

    /** Presses update and waits until the info screen shows another start date. */
    private static TextView update(GribInfoFragment info) {
        // Precondition: the update must change the shown start date, or the wait fails after 60 s.
        // The view is returned so callers can read the new date.
        TextView start = info.getView().findViewById(R.id.grib_info_startdate);
        String oldStart = start.getText().toString();
        info.getView().findViewById(R.id.update_grib).performClick();
        JobSteps.waitFor("update", 60000, () -> !start.getText().toString().equals(oldStart));
        return start;
    }

    /** Info -> update: a GFS GRIB is downloaded again from NOMADS (two hours), stored and shown (issue 10 item 2); a protected GRIB again with Basic auth. */
    @Test
    public void updateDownloadsGfsAndProtectedGribAgainAndShowsThem() throws Exception {
        ActivityController<MainActivity> controller = Device.launch();
        MainActivity main = controller.get();
        ChartHand.premium();
        // The old download is a single byte under the GRIB path. The update must delete it and
        // store a new file.
        File oldFile = new File(ResourceManager.getInstance().getGribPath() + "Gfs_2_1");
        try (FileOutputStream out = new FileOutputStream(oldFile)) {
            out.write(1);
        }
        GfsImport gfs = new GfsImport(); // an earlier GFS download of two hours
        // The area is latitude 59 to 60 and longitude 17 to 19, with two hours requested, and it
        // is kept on the record through setGfsImport.
        gfs.setLeftlon(17);
        gfs.setRightlon(19);
        gfs.setToplat(60);
        gfs.setBottomlat(59);
        gfs.setHoursToDownload(2);
        Grib old = new Grib();
        old.setName("Gfs_2_1");
        old.setUrl("Gfs_2_1");
        old.setFilename(oldFile.getPath());
        old.setGfs(true);
        old.setGfsImport(gfs);
        old.setHasWind(true);
        new GribTable().insertGrib(old);
        // The protected GRIB needs no file yet. Its auth flag is checked again after the update to
        // show that it survives.
        Grib northsea = new Grib();
        northsea.setName("northsea");
        northsea.setUrl(GRIBS + "northsea.grb2");
        northsea.setAuth(true);
        northsea.setHasWind(true);
        new GribTable().insertGrib(northsea);

        GribInfoFragment info = openInfo(main, "Gfs_2_1");
        TextView start = update(info);
        Grib updated = new GribTable().getGribByName("Gfs_2_1");
        assertNotNull(updated);
        // The update writes under a new file name and removes the old file, so the one-byte file
        // cannot linger.
        assertNotEquals(oldFile.getPath(), updated.getFilename());
        assertFalse(oldFile.exists());
        Grib loaded = ChartLibrary.loadGrib(updated.getFilename());
        assertTrue(loaded.isHasWind());
        // With two hours requested, the loaded file must span exactly 3600 s from its first time
        // to its last.
        assertEquals(3600, loaded.getEndDate() - loaded.getStartDate());
        // The info screen shows the start in pattern yyyy-MM-dd HH:mm with Locale.US and the
        // default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(loaded.getStartDate() * 1000)),
                start.getText().toString());
        // The size label is the stored file size followed by " MB".
        assertEquals(updated.getFileSize() + " MB",
                ((TextView) info.getView().findViewById(R.id.grib_info_size)).getText().toString());

        // Leaving the screen while GFS is fetched again: the download is still stored.
        String first = updated.getFilename();
        // Update is pressed and the screen is left at once for the northsea info. The wait then
        // shows that the background update still replaces the stored file name.
        info.getView().findViewById(R.id.update_grib).performClick();
        GribInfoFragment north = openInfo(main, "northsea");
        JobSteps.waitFor("update stored", 60000, () -> {
            Grib again = new GribTable().getGribByName("Gfs_2_1");
            return again != null && !again.getFilename().equals(first);
        });

        // A name of the user's own stays through leaving the app and through the update.
        ChartHand.edit(north, R.id.grib_name, "North Sea");
        // A full lifecycle round trip, restart included, must keep the edited name on the same
        // fragment.
        controller.pause().stop().restart().start().resume();
        assertEquals("North Sea", ChartHand.text(north, R.id.grib_name));
        update(north);
        // The update keeps the user's name, so the record is found under "North Sea". The file
        // must hold 24 hours of data.
        updated = new GribTable().getGribByName("North Sea");
        assertTrue(updated.isAuth());
        assertEquals(24 * 3600, updated.getEndDate() - updated.getStartDate());
        assertTrue(new File(updated.getFilename()).length() > 0);
    }
}
