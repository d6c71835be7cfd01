/*
 * Checks that a tap on a tide station in GRIB mode shows the tide chart and a water level that
 * matches the engine's data. Native graphics mode makes drawing give real pixels. filledPixels can
 * then lay the chart out at 600 by 300, draw it into a bitmap and count the pixels of the fill
 * colour. The test waits on that count before it compares the shown level with ChartLibrary's
 * values near the present time.
 */
package com.raltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.raltero.android.model.TideValue;
import com.raltero.android.stub.device.Device;
import com.raltero.android.util.UiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TideTest {
    /** Pixels of the tide curve's fill (its colour at alpha 200 over the white chart). */
    private static int filledPixels(View chart) {
        chart.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 600, 300);
        Bitmap bitmap = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int n = 0;
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 600; x++) {
                int c = bitmap.getPixel(x, y);
                // A pixel counts when red is above 235 and green and blue lie within 25 of 127 and
                // 152; for example, (255, 130, 150) counts, while white fails on green.
                if (Color.red(c) > 235 && Math.abs(Color.green(c) - 127) < 25 && Math.abs(Color.blue(c) - 152) < 25) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Job 17: in GRIB/tide mode a tap on a tide station shows its tide chart and the water level now. */
    @Test
    public void tapOnTideStationShowsTideChartAndWaterLevel() {
        MainActivity main = Device.launch().get();
        View chart = main.findViewById(R.id.tideChart);
        assertEquals(View.GONE, chart.getVisibility());
        assertEquals(0, filledPixels(chart));
        ChartHand.premium();
        main.onClickSetting(null);
        ChartHand.drawer(main).getView().findViewById(R.id.grib_menu).performClick();

        double lat = 57.6847, lon = 11.79;
        RalteRoApplication.getInstance().centerMap(lat, lon);
        ChartHand.frame(main);
        int[] xy = ChartHand.at(lat, lon);
        // Only a station that the engine finds within 40 dp of the tapped point can be checked, so
        // a negative index stops the test before the tap.
        int station = ChartLibrary.GetTideStationTaped(xy[0], xy[1], UiUtils.dpToPx(40));
        assertTrue(station >= 0);
        ChartHand.tap(main, xy[0], xy[1]);
        assertEquals(View.VISIBLE, chart.getVisibility());
        JobSteps.waitFor("tide chart", 10000, () -> filledPixels(chart) > 2000);

        long now = System.currentTimeMillis() / 1000;
        // A decimal comma from the locale is turned into a point so that parseDouble can read the
        // value.
        double shown = Double.parseDouble(((TextView) main.findViewById(R.id.instrument_tide_water_level)).getText().toString().replace(',', '.'));
        boolean near = false;
        // Any engine value within 1200 s either side of now may match; for example, a shown 0.4
        // passes against 0.43.
        for (TideValue v : ChartLibrary.GetTideStationData(station, now - 1200, now + 1200, false).getTideValues()) {
            near |= Math.abs(v.getWaterLevel() - shown) <= 0.051;
        }
        assertTrue("water level " + shown, near);
    }
}
