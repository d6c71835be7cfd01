/*
 * Two checks of the weather drawers on the main screen. The first opens the cursor drawer with a
 * long press on the chart and finds the forecast leading to premium details until
 * ChartHand.premium. It then waits for the day list from the forecast service, checks tomorrow's
 * row, opens its 24 hour rows and finally leaves the app while a fetch runs. The second shows a
 * made-up weather station and checks that its value rows survive a full stop and restart without
 * being added again. It also checks that in night light those rows take the name's text colour.
 */
package com.raltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.ListFragment;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.raltero.android.fragment.CursorFragment;
import com.raltero.android.fragment.PremiumDetailsFragment;
import com.raltero.android.fragment.WeatherForecastFragment;
import com.raltero.android.fragment.WeatherForecastFragment2;
import com.raltero.android.model.Position;
import com.raltero.android.model.WeatherStation;
import com.raltero.android.stub.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WeatherForecastTest {
    /**
     * Builds the given row of the adapter through JobSteps.row and returns the text of that row's
     * TextView with the given id.
     */
    private static String text(ListAdapter adapter, ListFragment list, int row, int id) {
        return ((TextView) JobSteps.row(adapter, list.getListView(), row).findViewById(id)).getText().toString();
    }

    /** Job 22: cursor -> weather forecast lists the days from the forecast service; a day row opens its hours. */
    @Test
    public void cursorWeatherForecastListsDaysAndOpensDayHours() {
        ActivityController<MainActivity> controller = Device.launch();
        MainActivity main = controller.get();
        ChartHand.frame(main);
        // The press starts and ends at the same point, so it is a press without a drag.
        ChartHand.longPress(main, 160, 300, 160, 300);
        CursorFragment cursor = (CursorFragment) ChartHand.drawer(main);
        cursor.getView().findViewById(R.id.weather_forcast).performClick();
        // Without premium, the forecast button leads to the premium details drawer instead of the
        // forecast.
        assertTrue(ChartHand.drawer(main) instanceof PremiumDetailsFragment);

        ChartHand.premium();
        // The press is repeated because the drawer now holds the premium details, not the cursor.
        ChartHand.longPress(main, 160, 300, 160, 300);
        double lon = RalteRoApplication.getInstance().getLongitude();
        ChartHand.drawer(main).getView().findViewById(R.id.weather_forcast).performClick();
        WeatherForecastFragment days = (WeatherForecastFragment) ChartHand.drawer(main);
        // The adapter stays null until the forecast is in the list, so the test waits up to 15 s
        // for it.
        JobSteps.waitFor("forecast", 15000, () -> days.getListAdapter() != null);
        assertEquals("Stockholm Skeppsholmen", ((TextView) days.getView().findViewById(R.id.header_lbl)).getText().toString());
        ListAdapter adapter = days.getListAdapter();
        assertTrue(adapter.getCount() >= 4);
        // The zone is whole hours from longitude over 15, rounded: lon 18.07 gives 1.2, so
        // "GMT+1". %+d keeps the sign, so lon -20 gives "GMT-1". Row 1 must then read tomorrow's
        // short US weekday in that zone.
        Calendar local = Calendar.getInstance(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", Math.round(lon / 15))));
        local.add(Calendar.DAY_OF_YEAR, 1);
        String tomorrow = local.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
        assertEquals(tomorrow, text(adapter, days, 1, R.id.time));
        // The text must be a range of two whole temperatures ending in C, either of them negative,
        // such as "-3-2°C" or "-5--1°C".
        assertTrue(text(adapter, days, 1, R.id.temperature).matches("-?\\d+--?\\d+.*C"));
        assertTrue(text(adapter, days, 1, R.id.wind_speed).endsWith("m/s"));

        JobSteps.row(adapter, days.getListView(), 1).performClick();
        WeatherForecastFragment2 hours = (WeatherForecastFragment2) ChartHand.drawer(main);
        String header = ((TextView) hours.getView().findViewById(R.id.header_lbl)).getText().toString();
        assertEquals("Stockholm Skeppsholmen - " + tomorrow + " (UTC+1)", header);
        assertEquals(24, hours.getListAdapter().getCount());
        // drawn over the daily rows, it hides them
        assertEquals(0xff, ((ColorDrawable) hours.getView().getBackground()).getAlpha());
        for (int h = 0; h < 24; h++) {
            // Hour rows run from 00:00 to 23:00 in order; h = 7 must read "07:00".
            assertEquals(String.format(Locale.US, "%02d:00", h), text(hours.getListAdapter(), hours, h, R.id.time));
        }

        // The app is left while a forecast is fetched: the fetch ends with the screen.
        ChartHand.longPress(main, 160, 300, 160, 300);
        ChartHand.drawer(main).getView().findViewById(R.id.weather_forcast).performClick();
        // The latest dialog right after the click belongs to the fetch; once the screen is
        // destroyed, the test waits up to 15 s for it to close.
        Dialog fetching = ShadowDialog.getLatestDialog();
        controller.pause().stop().destroy();
        JobSteps.waitFor("fetch ended", 15000, () -> !fetching.isShowing());
        Device.settle(100);
    }

    /** Issue 10 item 23: a weather station's rows are shown once, also after the screen starts again. */
    @Test
    public void weatherStationRowsAreNotAddedAgainOnRestart() {
        ActivityController<MainActivity> controller = Device.launch();
        WeatherStation station = new WeatherStation();
        station.setName("Sandhamn");
        station.setAws("12.5");
        station.setWid("225");
        station.setAt("14.2");
        Position position = new Position();
        position.setLat(59.287);
        position.setLon(18.92);
        station.setPos(position);
        RalteRoApplication.getInstance().showWeatherStation(station);
        View info = ChartHand.drawer(controller.get()).getView();
        LinearLayout rows = info.findViewById(R.id.parent_layout);
        assertEquals(3, rows.getChildCount());
        // The first row shows 6.4m/s for the set 12.5, so the value is converted before it is
        // shown.
        assertEquals("6.4m/s", ((TextView) rows.getChildAt(0).findViewById(R.id.value)).getText().toString());

        // A full stop and restart reuses the same layout; still having 3 children means the rows
        // were not added again.
        controller.pause().stop().restart().start().resume();
        assertEquals(3, rows.getChildCount());
        assertEquals("Sandhamn", ((TextView) info.findViewById(R.id.name)).getText().toString());

        // In night light the rows take the night theme's text colour, as the name does.
        RalteRoApplication.getInstance().getSettings().setSelected_light_state(2);
        // The station is shown again after the light change, so the drawer is rebuilt in the night
        // theme and its views must be looked up anew.
        RalteRoApplication.getInstance().showWeatherStation(station);
        info = ChartHand.drawer(controller.get()).getView();
        rows = info.findViewById(R.id.parent_layout);
        assertEquals(((TextView) info.findViewById(R.id.name)).getCurrentTextColor(),
                ((TextView) rows.getChildAt(0).findViewById(R.id.value)).getCurrentTextColor());
    }
}
