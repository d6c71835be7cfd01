/*
 * Checks app start and storage under Robolectric. The launched main screen must be the one the
 * application holds, with its bars shown, its drawer closed and five data folders made under the
 * resource base path. Settings saved through the application must be absent as plain text from the
 * raw json table, and must come back as a new object after Device.restart. DatabaseHelper must
 * read back what writeObject stored. stored() gives the raw value column of a row, so a test can
 * look past readObject.
 */
package com.raltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.raltero.android.model.NmeaSetting;
import com.raltero.android.model.Settings;
import com.raltero.android.storage.DatabaseHelper;
import com.raltero.android.stub.device.Device;
import com.raltero.android.util.ResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Job 1: launcher -> SplashActivity -> MainActivity with top bar, toolbar and drawer; engine set up on its storage. */
    @Test
    public void launcherOpensSplashThenMainScreen() {
        MainActivity main = Device.launch().get();
        assertSame(main, RalteRoApplication.getInstance().getMainActivity());
        assertTrue(main.findViewById(R.id.top_bar).isShown());
        assertTrue(main.findViewById(R.id.tool_bar).isShown());
        assertTrue(main.findViewById(R.id.toolbar_setting).isShown());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        String base = ResourceManager.getInstance().getBasePath();
        // Each folder must exist as a directory right after launch; its name is the assertion
        // message, so a failure says which one is missing.
        for (String folder : new String[] {"charts", "data", "grib", "polar", "tides"}) {
            assertTrue(folder, new File(base, folder).isDirectory());
        }
    }

    /** Settings are stored encrypted (AesHelper, the engine's key) and read back by a new app process. */
    @Test
    public void settingsSurviveAnAppRestart() {
        ActivityController<MainActivity> main = Device.launch();
        Settings settings = RalteRoApplication.getInstance().getSettings();
        // Both a plain field and an added list entry are changed, so each kind of data is checked
        // after the restart.
        settings.setSelected_unit_depth(1);
        NmeaSetting nmea = new NmeaSetting();
        nmea.setName("Masthead");
        settings.getNmeaSettingList().add(nmea);
        RalteRoApplication.getInstance().saveSettings(settings);
        // Reads the raw blob of the settings row instead of using readObject, so the test sees
        // what is really stored: the NMEA name must not appear in it as plain text.
        assertFalse(stored(DatabaseHelper.getInstance(), "settings").contains("Masthead"));

        Device.restart(main);
        Settings read = RalteRoApplication.getInstance().getSettings();
        // A different instance shows the settings were built again from storage after the restart,
        // not kept from before it.
        assertNotSame(settings, read);
        assertEquals(13, read.getVersion());
        assertEquals(1, read.getSelected_unit_depth());
        assertEquals("Masthead", read.getNmeaSettingList().get(read.getNmeaSettingList().size() - 1).getName());
    }

    /** A stored object reads back as written, also when its stored text is whole cipher blocks long. */
    @Test
    public void storedObjectsReadBackAsWritten() {
        DatabaseHelper db = DatabaseHelper.getInstance();
        for (int i = 0; i < 1000; i++) {
            String text = String.format("%014d", i); // 16 bytes of JSON with its quotes
            // Every pass overwrites the same id and must read back at once; for example, i = 7
            // gives "00000000000007", which is 14 digits.
            db.writeObject(text, "round_trip");
            assertEquals(text, db.readObject("round_trip", String.class));
        }
        // Each write takes its own nonce: the same object is stored as another text.
        String before = stored(db, "round_trip");
        // The loop's last pass was i = 999, so this writes the very same object again; its raw
        // text must still differ from before.
        db.writeObject("00000000000999", "round_trip");
        assertNotEquals(before, stored(db, "round_trip"));
        // A text written with the former fixed nonce still reads.
        ContentValues old = new ContentValues();
        old.put("id", "written_before");
        old.put("value", "JPn9YKSFwuQ9G6Lw7qmO8kVbDLSMTZ+e+Qxda18/c8o=".getBytes());
        // The row goes straight into the json table as raw bytes, without writeObject, so
        // readObject has to read a row it never wrote.
        db.getWritableDatabase().insert("json", "", old);
        assertEquals("written before", db.readObject("written_before", String.class));
    }

    /**
     * Returns a row's raw value column as text and fails the test when the id has no row;
     * try-with-resources closes the cursor.
     */
    private static String stored(DatabaseHelper db, String id) {
        try (Cursor row = db.getReadableDatabase().rawQuery("select value from json where id=?", new String[] {id})) {
            assertTrue(row.moveToNext());
            return new String(row.getBlob(0));
        }
    }
}
