/*
 * Checks that LocationUtils writes latitudes and longitudes in the unit chosen in the stored
 * settings, and that it reads degree-and-minute text back while refusing malformed input with
 * ParseException. Each formatting block first stores a unit through unit(), so the asserts depend
 * on that call coming first.
 */
package com.raltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.raltero.android.model.Settings;
import com.raltero.android.util.LocationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {
    private final Context context = RalteRoApplication.getInstance();

    /**
     * Saves the unit choice in the settings. As the asserts below show, 0 gives decimal degrees
     * with five decimals and 1 gives degrees with decimal minutes.
     */
    private void unit(int position) {
        Settings settings = RalteRoApplication.getInstance().getSettings();
        settings.setSelected_unit_position(position);
        RalteRoApplication.getInstance().saveSettings(settings);
    }

    @Test
    public void coordinatesAreFormattedInTheChosenUnit() {
        unit(0);
        assertEquals("S 33.50000", LocationUtils.formatLatitude(context, -33.5, false));
        // The true flag moves the hemisphere letter from a prefix with a space to a suffix without
        // one.
        assertEquals("33.50000S", LocationUtils.formatLatitude(context, -33.5, true));
        assertEquals("W 018.25000", LocationUtils.formatLongitude(context, -18.25, false));
        assertEquals("E 005.50000", LocationUtils.formatLongitude(context, 5.5, false));

        unit(1);
        // Minutes come from the fraction, so 5.5 degrees is 5 degrees 30.000 minutes. Latitude
        // degrees are padded to two digits and longitude degrees to three.
        assertEquals("N 05\u00B030.000", LocationUtils.formatLatitude(context, 5.5, false));
        assertEquals("33\u00B030.000S", LocationUtils.formatLatitude(context, -33.5, true));
        assertEquals("E 005\u00B030.000", LocationUtils.formatLongitude(context, 5.5, false));
        assertEquals("W 005\u00B030.000", LocationUtils.formatLongitude(context, -5.5, false));
        assertEquals("W 120\u00B030.000", LocationUtils.formatLongitude(context, -120.5, false));
    }

    @Test
    public void dmsIsParsedAndMalformedFieldsAreRefused() throws ParseException {
        // Comma and point both work as the decimal separator, so 59 + 19.5 / 60 = 59.325. S or W
        // makes the result negative.
        assertEquals(59.325, LocationUtils.parseCoordinate("N 59\u00B019,500", false), 1e-9);
        assertEquals(-33.875, LocationUtils.parseCoordinate("S 33\u00B052.5", false), 1e-9);
        assertEquals(-120.5, LocationUtils.parseCoordinate("W 120\u00B030.000", true), 1e-9);
        // what the formatter writes is read back
        unit(1);
        assertEquals(-18.25, LocationUtils.parseCoordinate(
                LocationUtils.formatLongitude(context, -18.25, false), true), 1e-9);

        // Each pair is an input and its axis. "lon" selects the longitude parse, where N is
        // refused, and any other string selects the latitude parse, where E is refused.
        for (String[] bad : new String[][] {
                {"", "lat"}, {"N 59\u00B019,5 W", "lat"}, {"59\u00B019,5", "lat"}, {"n 59\u00B019,5", "lat"},
                {"E 18\u00B019,5", "lat"}, {"N 18\u00B019,5", "lon"}, {"N 5919,5", "lat"}, {"N 59\u00B019", "lat"}}) {
            try {
                LocationUtils.parseCoordinate(bad[0], bad[1].equals("lon"));
                fail("accepted '" + bad[0] + "'");
            } catch (ParseException expected) {
                // refused
            }
        }
    }
}
