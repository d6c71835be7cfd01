/*
 * Tests that changes made on the settings screens are saved and take effect at once. The first
 * test toggles chart, instrument, AIS, boat, unit and light settings. It checks the saved settings
 * (stored), the chart layer's chartSettings field, which is read by reflection, and the visibility
 * and text of the instrument views. The second test shadows the Android context so the device
 * reports a second storage volume. It then checks that the external storage switch asks for
 * confirmation, and only when confirmed moves the base path and gives the chart library the new
 * path.
 */
package com.raltero.android;

import static com.raltero.android.PositionTest.fix;
import static com.raltero.android.PositionTest.stored;
import static com.raltero.android.PositionTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.raltero.android.fragment.ChartSettingsFragment;
import com.raltero.android.fragment.InstrumentSettingsFragment;
import com.raltero.android.fragment.UnitSettingsFragment;
import com.raltero.android.model.ChartSettings;
import com.raltero.android.stub.chartengine.ShadowChartLibrary;
import com.raltero.android.stub.device.Device;
import com.raltero.android.util.ResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** A device with a second storage volume (an SD card) beside the primary one. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class SdCardDevice extends ShadowContextImpl {
        /**
         * Static because Robolectric creates the shadow instances itself; the test sets it before
         * launching the activity.
         */
        static File sdCard;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // Two entries, the primary volume and the SD card directory, so the app sees a second
            // volume and shows the external storage switch.
            return new File[] {getExternalFilesDir(type), sdCard};
        }
    }

    /** Settings (toolbar) -> one of its rows: the screen it opens in the drawer. */
    private static View open(MainActivity main, int row) {
        // Settings are opened fresh from the toolbar each time, and the root view of the screen
        // that the row opens is returned.
        main.findViewById(R.id.toolbar_setting).performClick();
        ChartHand.drawer(main).getView().findViewById(row).performClick();
        return ChartHand.drawer(main).getView();
    }

    @Test
    public void displaySettingsAreSavedAndChartAndInstrumentsFollow() {
        MainActivity main = Device.launch().get();
        ChartHand.frame(main);
        ChartSettings chart = ReflectionHelpers.getField(main.getChartLayer(), "chartSettings");

        View screen = open(main, R.id.display_chart);
        assertTrue(ChartHand.drawer(main) instanceof ChartSettingsFragment);
        // The click turns soundings off in the saved settings and sets the chart's soundings to 0.
        screen.findViewById(R.id.chart_soundings).performClick();
        assertFalse(stored().isChart_soundings_enabled());
        assertEquals(0, chart.soundings);

        screen = open(main, R.id.display_instrument);
        assertTrue(ChartHand.drawer(main) instanceof InstrumentSettingsFragment);
        screen.findViewById(R.id.instruments_course_cog).performClick();
        screen.findViewById(R.id.instruments_aws_data).performClick();
        assertFalse(stored().isInstruments_course_enabled());
        assertTrue(stored().isInstruments_weatherstation_aws_data_enabled());
        assertEquals(View.GONE, main.findViewById(R.id.cog_data_group).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.aws_data_group).getVisibility());
        // opened again, every switch shows what is stored (the weather-station ones included)
        screen = open(main, R.id.display_instrument);
        assertFalse(((Switch) screen.findViewById(R.id.instruments_course_cog)).isChecked());
        assertTrue(((Switch) screen.findViewById(R.id.instruments_aws_data)).isChecked());
        assertFalse(((Switch) screen.findViewById(R.id.instruments_wid_data)).isChecked());

        // Text that is no number keeps what is stored: an MMSI too long for an int, a cleared speed.
        open(main, R.id.display_ais);
        ChartHand.edit(ChartHand.drawer(main), R.id.mmsi, "265001003");
        ChartHand.edit(ChartHand.drawer(main), R.id.mmsi, "26500100399");
        assertEquals(265001003, stored().getOwn_ship_mmsi());
        RalteRoApplication.getInstance().showCurrentPosition();
        ChartHand.click(ChartHand.drawer(main), R.id.boat_settings);
        ChartHand.edit(ChartHand.drawer(main), R.id.boat_settings_speed, "6.5");
        // After the field is cleared, the saved 6.5 stays and the field shows it again with its
        // unit.
        ChartHand.edit(ChartHand.drawer(main), R.id.boat_settings_speed, "");
        assertEquals(6.5, stored().getBoat_setting_speed(), 0);
        assertEquals("6.5 kn", ChartHand.text(ChartHand.drawer(main), R.id.boat_settings_speed));

        screen = open(main, R.id.display_units);
        assertTrue(ChartHand.drawer(main) instanceof UnitSettingsFragment);
        // Selecting DMS saves unit 1. Then 59.40 degrees shows as 59 degrees 24.000 minutes (0.40
        // x 60), and 18.30 shows as 018 degrees 18.000 minutes, with the longitude padded to three
        // digits.
        screen.findViewById(R.id.unit_position_dms).performClick();
        assertEquals(1, stored().getSelected_unit_position());
        fix(main, 59.40, 18.30, 0, 2);
        assertEquals("59\u00B024.000N   018\u00B018.000E", text(main, R.id.instrument_gps_header));

        main.findViewById(R.id.toolbar_setting).performClick();
        // Night light saves state 2, and the chart takes colour table 2.
        ChartHand.drawer(main).getView().findViewById(R.id.light_night).performClick();
        assertEquals(2, stored().getSelected_light_state());
        assertEquals(2, chart.colorTableIndex);
        assertEquals(main.getResources().getColor(R.color.instrument_bg_color_day),
                ((TextView) main.findViewById(R.id.instrument_gps_header)).getCurrentTextColor());
    }

    @Test
    @Config(shadows = SdCardDevice.class)
    public void externalStorageMovesTheBasePathAndReinitialisesTheEngine() throws Exception {
        // The SD card directory must exist before launch, because the shadow reports it as soon as
        // the app asks for storage volumes.
        SdCardDevice.sdCard = RuntimeEnvironment.getTempDirectory().create("sdcard").toFile();
        MainActivity main = Device.launch().get();
        String internal = ResourceManager.getInstance().getBasePath();
        // A polar file is put on internal storage first, so that after the move the test can check
        // it was left in place.
        File polar = new File(ResourceManager.getInstance().getPolarPath(), "cruiser.txt");
        assertTrue(polar.createNewFile());
        main.findViewById(R.id.toolbar_setting).performClick();
        Switch external = (Switch) ChartHand.drawer(main).getView().findViewById(R.id.external_storage);
        assertEquals(View.VISIBLE, external.getVisibility());

        // cancelled: nothing changes
        external.performClick();
        // The negative button cancels the change, so the switch stays off and the base path is
        // unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ChartHand.idle();
        assertFalse(external.isChecked());
        assertEquals(internal, ResourceManager.getInstance().getBasePath());

        external.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChartHand.idle();
        assertTrue(external.isChecked());
        assertTrue(stored().isExternalStorageEnabled());
        String base = ResourceManager.getInstance().getBasePath();
        // The new base path is the SD card directory with a trailing slash, and the chart
        // library's static basePath is given the same string.
        assertEquals(SdCardDevice.sdCard.getPath() + "/", base);
        assertEquals(base, ReflectionHelpers.getStaticField(ShadowChartLibrary.class, "basePath"));
        assertTrue(new File(ResourceManager.getInstance().getTempChartsPath()).isDirectory());
        // only the old charts go from the internal storage
        assertTrue(polar.exists());
    }
}
