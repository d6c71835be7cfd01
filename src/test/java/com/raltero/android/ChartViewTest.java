/*
 * Robolectric tests of chart view behaviour, driven by synthetic touch events and GPS fixes. They
 * cover panning, pinch zoom, keeping centre and scale across a restart, the own-vessel follow lock
 * and head-up, clamping of a stored scale, and choosing the nearest weather station. send and
 * pinch build MotionEvents and dispatch them to the GL chart layer. ChartHand.frame draws a frame
 * so the pixel-to-position mapping and the plotted view are current. Results are read from the
 * application's latitude, longitude and degrees-per-pixel scale, once from the shadow chart
 * library's plotted view, and CursorTest reuses send and pinch.
 */
package com.raltero.android;

import static com.raltero.android.PositionTest.fix;
import static com.raltero.android.PositionTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Switch;
import android.widget.TextView;

import com.raltero.android.fragment.OwnVesselFragment;
import com.raltero.android.model.Position;
import com.raltero.android.model.Settings;
import com.raltero.android.model.WeatherStation;
import com.raltero.android.stub.chartengine.ShadowChartLibrary;
import com.raltero.android.stub.device.Device;
import com.raltero.android.ui.chart.GLChartLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChartViewTest {
    /**
     * The application singleton that holds the chart centre, scale and settings the tests read.
     */
    private final RalteRoApplication app = RalteRoApplication.getInstance();

    @Test
    public void panAndPinchMoveTheChartAndARestartKeepsCentreAndScale() {
        ActivityController<MainActivity> controller = Device.launch();
        MainActivity main = controller.get();
        GLChartLayer chart = main.getChartLayer();
        ChartHand.frame(main);
        // The starting centre and scale; every expected value below is derived from them.
        double lat = app.getLatitude(), lon = app.getLongitude(), scale = app.getScaleInDegreesPerPixel();

        // one finger drags the chart 100 px to the right: the centre moves 100 px west
        long t = SystemClock.uptimeMillis();
        // Five moves of 20 px end at x 200, a 100 px drag with y held at 200.
        send(chart, t, MotionEvent.ACTION_DOWN, 100, 200);
        for (int i = 1; i <= 5; i++) {
            send(chart, t, MotionEvent.ACTION_MOVE, 100 + 20 * i, 200);
        }
        send(chart, t, MotionEvent.ACTION_UP, 200, 200);
        assertEquals(lat, app.getLatitude(), 1e-9);
        // Latitude stays. Longitude drops by 100 px × scale / cos(lat), because a degree of
        // longitude is narrower away from the equator. For example, a scale of 0.001 at 60° gives
        // 100 × 0.001 / 0.5 = 0.2° west.
        assertEquals(lon - 100 * scale / Math.cos(Math.toRadians(lat)), app.getLongitude(), 1e-9);
        lon = app.getLongitude();
        ChartHand.frame(main);

        // two fingers spread about the centre: zoomed in by the span ratio once the pinch began
        float cx = chart.getWidth() / 2f, cy = chart.getHeight() / 2f;
        t = SystemClock.uptimeMillis();
        // The first finger goes 100 px above the centre; the pointer-down then adds the second
        // finger 100 px below it.
        send(chart, t, MotionEvent.ACTION_DOWN, cx, cy - 100);
        pinch(chart, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 100);
        // The fingers spread from 240 px to 360 px apart. The zoom counts from the first move
        // (half 120), so the ratio is 180/120 = 1.5 and degrees per pixel shrink to 120/180 of the
        // start.
        for (int half : new int[] {120, 150, 180}) {
            pinch(chart, t, MotionEvent.ACTION_MOVE, cx, cy, half);
        }
        pinch(chart, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 180);
        send(chart, t, MotionEvent.ACTION_UP, cx, cy - 180);
        assertEquals(scale * 120 / 180, app.getScaleInDegreesPerPixel(), scale * 1e-6);
        // The spread is symmetric about the chart centre, so the centre does not move.
        assertEquals(lat, app.getLatitude(), 1e-9);
        assertEquals(lon, app.getLongitude(), 1e-9);
        // the next frame plots the chart there
        ChartHand.frame(main);
        // The shadow chart library keeps the last plotted view in a static field; its scale and
        // lon show the frame used the new values.
        Object plotted = ReflectionHelpers.getStaticField(ShadowChartLibrary.class, "chartView");
        assertEquals(scale * 120 / 180, (double) ReflectionHelpers.getField(plotted, "scale"), scale * 1e-6);
        assertEquals(lon, (double) ReflectionHelpers.getField(plotted, "lon"), 1e-9);

        // left and started again: the chart opens where it was
        Device.restart(controller);
        Device.launch();
        RalteRoApplication again = RalteRoApplication.getInstance();
        assertEquals(lat, again.getLatitude(), 1e-9);
        assertEquals(lon, again.getLongitude(), 1e-9);
        assertEquals(scale * 120 / 180, again.getScaleInDegreesPerPixel(), scale * 1e-6);
    }

    @Test
    public void ownVesselButtonFollowLockAndHeadUpKeepTheBoatInView() {
        MainActivity main = Device.launch().get();
        GLChartLayer chart = main.getChartLayer();
        ChartHand.frame(main);
        fix(main, 59.40, 18.30, 0, 3);
        ChartHand.frame(main);
        long t = SystemClock.uptimeMillis();
        // A diagonal 100 px drag takes the centre off the boat, so the own-vessel button has
        // something to undo.
        send(chart, t, MotionEvent.ACTION_DOWN, 100, 100);
        for (int i = 1; i <= 5; i++) {
            send(chart, t, MotionEvent.ACTION_MOVE, 100 + 20 * i, 100 + 20 * i);
        }
        send(chart, t, MotionEvent.ACTION_UP, 200, 200);
        assertTrue(Math.abs(app.getLatitude() - 59.40) > 1e-4);

        // own vessel: back on the boat (latitude and longitude each in place), follow lock saved
        main.findViewById(R.id.toolbar_own_vessel).performClick();
        assertEquals(59.40, app.getLatitude(), 1e-9);
        assertEquals(18.30, app.getLongitude(), 1e-9);
        assertTrue(stored().isFollowLock());
        OwnVesselFragment panel = (OwnVesselFragment) ChartHand.drawer(main);
        assertTrue(((Switch) panel.getView().findViewById(R.id.follow_lock)).isChecked());

        // following: a fix 300 px north of the centre, off the screen, brings the chart to it
        ChartHand.frame(main);
        // 300 px north in degrees: latitude needs no cosine factor, so 300 × scale is simply
        // added.
        double north = 59.40 + 300 * app.getScaleInDegreesPerPixel();
        fix(main, north, 18.30, 0, 3);
        // A tolerance of 3 px, expressed in degrees at the current scale.
        assertEquals(north, app.getLatitude(), 3 * app.getScaleInDegreesPerPixel());
        assertEquals(18.30, app.getLongitude(), 3 * app.getScaleInDegreesPerPixel());

        // head up: the chart turns to the course over ground
        panel.getView().findViewById(R.id.head_up).performClick();
        assertTrue(stored().isHeadUp());
        ChartHand.frame(main);
        fix(main, north, 18.30, 90, 3);
        // With head-up on, the layer's heading equals the 90° course of the latest fix.
        assertEquals(90, chart.getHeading(), 1e-9);
        assertEquals(north, app.getLatitude(), 3 * app.getScaleInDegreesPerPixel());
    }

    @Test
    public void storedScaleBeyondTheLimitOpensAtTheLimit() {
        Settings settings = app.getSettings();
        // Saves 1.0 degree per pixel before launch; the launched app opens at 0.02 instead.
        settings.setScale_in_degrees_per_pixel(1.0);
        app.saveSettings(settings);
        Device.launch();
        assertEquals(0.02, app.getScaleInDegreesPerPixel(), 1e-12);
    }

    @Test
    public void weatherStationIsPickedByItsDistanceFromTheChartCentre() {
        MainActivity main = Device.launch().get();
        ChartHand.frame(main);
        // The far station is 1.0° north of the centre and the near one 0.2° north. They are listed
        // far first, so the pick cannot rest on list order.
        WeatherStation far = station(app.getLatitude() + 1.0, app.getLongitude(), "20", "90");
        WeatherStation near = station(app.getLatitude() + 0.2, app.getLongitude(), "10", "45");
        app.setWeatherStations(new WeatherStation[] {far, near});
        ChartHand.idle();
        // "5.1m/s" and "045°" come from the near station's "10" and "45", so the station nearer
        // the centre was chosen.
        assertEquals("5.1m/s", ((TextView) main.findViewById(R.id.instrument_weatherstation_aws)).getText().toString());
        assertEquals("045\u00B0", ((TextView) main.findViewById(R.id.instrument_weatherstation_wid)).getText().toString());
    }

    private static WeatherStation station(double lat, double lon, String aws, String wid) {
        WeatherStation station = new WeatherStation();
        Position pos = new Position();
        pos.setLat(lat);
        pos.setLon(lon);
        station.setPos(pos);
        station.setAws(aws);
        station.setWid(wid);
        return station;
    }

    /**
     * All events of one gesture share the down time and take the current time as event time. Each
     * event is recycled after dispatch, since obtain takes events from a pool.
     */
    static void send(GLChartLayer chart, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        chart.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers above and below (cx, cy), each half px away. */
    static void pinch(GLChartLayer chart, long down, int action, float cx, float cy, float half) {
        // Two finger pointers with ids 0 and 1 on the same x: pointer 0 is half px above the
        // centre, pointer 1 half px below.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx;
            coords[i].y = i == 0 ? cy - half : cy + half;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Arguments after the arrays: metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source 0, flags 0.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        chart.dispatchTouchEvent(event);
        event.recycle();
    }
}
