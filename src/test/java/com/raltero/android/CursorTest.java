/*
 * Robolectric tests of the long-press cursor on the chart and of ERBLs. cursorAt long-presses
 * through ChartHand and expects the cursor panel. Its buttons create a mark, a go-to route or a
 * new route, and the tests check that each stored position lies at the pixel 50 dp above the
 * press. erblAt taps a point and reports whether the ERBL delete question appeared, answering it.
 * later advances the main looper past the double-tap timeout so that consecutive presses are not
 * read as one. The last part reuses ChartViewTest's send and pinch to start a pinch during an ERBL
 * drag.
 */
package com.raltero.android;

import static com.raltero.android.ChartHand.at;
import static com.raltero.android.ChartHand.click;
import static com.raltero.android.ChartHand.drawer;
import static com.raltero.android.ChartHand.fix;
import static com.raltero.android.ChartHand.longPress;
import static com.raltero.android.ChartHand.premium;
import static com.raltero.android.ChartHand.tap;
import static com.raltero.android.ChartHand.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;

import com.raltero.android.fragment.CursorFragment;
import com.raltero.android.model.ErblObject;
import com.raltero.android.model.Mark;
import com.raltero.android.model.Route;
import com.raltero.android.model.RouteWayPoint;
import com.raltero.android.stub.device.Device;
import com.raltero.android.ui.chart.GLChartLayer;
import com.raltero.android.util.LocationUtils;
import com.raltero.android.util.UiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CursorTest {
    private final RalteRoApplication app = RalteRoApplication.getInstance();
    /**
     * The cursor's offset above the finger in pixels, used to turn press points into expected
     * positions.
     */
    private final int off = (int) UiUtils.dpToPx(50);

    @Test
    public void longPressShowsCursorThenMarkHereGoToAndRoute() {
        MainActivity main = Device.launch().get();
        ChartHand.frame(main);
        premium();
        app.getSettings().setBoat_setting_speed(6);
        // Own ship is 0.002° south of the centre and is sent as a location fix, giving DST/BRG a
        // starting point.
        double[] own = {app.getLatitude() - 0.002, app.getLongitude()};
        main.onLocationChanged(fix(own[0], own[1]));

        // The cursor sits 50 dp above the finger; its panel gives position and DST/BRG from own ship.
        Fragment cursor = cursorAt(main, 100, 200);
        click(cursor, R.id.create_mark);
        Mark mark = app.getMarks().getMarkList().get(0);
        assertPixel(100, 200 - off, mark.getLat(), mark.getLon());
        // The default name is the mark id as three digits plus " Mark"; for example, id 1 gives
        // "001 Mark".
        assertEquals(String.format("%03d Mark", mark.getId()), mark.getName());
        assertEquals(LocationUtils.formatLatitude(main, mark.getLat(), false), text(cursor, R.id.latitude));
        assertEquals(LocationUtils.formatLongitude(main, mark.getLon(), false), text(cursor, R.id.longitude));
        String[] dstBrg = LocationUtils.formatDistanceBearing(own[0], own[1], mark.getLat(), mark.getLon());
        assertEquals(dstBrg[0] + "/" + dstBrg[1], text(cursor, R.id.dst_brg));

        // Go to: a route from own ship to the cursor, routed at boat speed and followed.
        cursor = cursorAt(main, 250, 120);
        ((EditText) cursor.getView().findViewById(R.id.route_name)).setText("Go there");
        click(cursor, R.id.go_to);
        // Go to finishes some time after the click, so this waits up to 20 s for the route to be
        // activated.
        JobSteps.waitFor("go to", 20000, () -> app.getSettings().isRoute_activated());
        Route route = app.getRoutes().getCurrentRoute();
        List<RouteWayPoint> wpts = route.getWpts();
        assertEquals("Go there", route.getName());
        // The route starts at own ship and ends at the cursor point, 50 dp above the press.
        assertEquals(own[0], wpts.get(0).getLat(), 1e-9);
        assertPixel(250, 120 - off, wpts.get(wpts.size() - 1).getLat(), wpts.get(wpts.size() - 1).getLon());

        // Create route: a new route starting at the cursor, edited on the chart from there.
        cursor = cursorAt(main, 200, 400);
        click(cursor, R.id.create_route);
        route = app.getRoutes().getCurrentRoute();
        // A new route uses the same naming, holds only the cursor point, and switches on chart
        // edit mode.
        assertEquals(String.format("%03d Route", route.getId()), route.getName());
        assertEquals(1, route.getWpts().size());
        assertPixel(200, 400 - off, route.getWpts().get(0).getLat(), route.getWpts().get(0).getLon());
        assertTrue(app.getSettings().isEdit_route_chart_mode());
    }

    @Test
    public void erblsAreAddedDraggedAndDeleted() {
        MainActivity main = Device.launch().get();
        ChartHand.frame(main);
        premium();
        int cx = main.getChartLayer().getWidth() / 2, cy = main.getChartLayer().getHeight() / 2;
        // Two free ERBLs from cursor points to the chart centre.
        click(cursorAt(main, 60, 150 + off), R.id.create_erbl_free);
        click(cursorAt(main, 260, 350 + off), R.id.create_erbl_free);
        assertTrue(app.getSettings().isErbl_activated());
        // Answering no keeps the ERBL, so erblAt can probe positions without deleting anything.
        assertTrue(erblAt(main, 60, 150, false));
        assertTrue(erblAt(main, 260, 350, false));

        // A long press on the second one's centre drags that one only (pressed later than a double tap).
        later();
        // The drag runs from (260, 350) to (250, 100); the centre settles 50 dp above the release
        // point, just as the cursor does.
        longPress(main, 260, 350, 250, 100);
        assertTrue(erblAt(main, 250, 100 - off, false));
        assertFalse(erblAt(main, 260, 350, false));
        assertTrue(erblAt(main, 60, 150, false));
        // At their shared outer end the first one is dragged; the second keeps its end.
        longPress(main, cx, cy, 100, 400);
        assertTrue(erblAt(main, 100, 400 - off, false));
        // The second ERBL's end is still at the chart centre.
        assertTrue(erblAt(main, cx, cy, false));

        // A tap on an end asks to delete that ERBL.
        assertTrue(erblAt(main, 250, 100 - off, true));
        // Once deleted, neither of that ERBL's points brings the question back.
        assertFalse(erblAt(main, 250, 100 - off, false));
        assertFalse(erblAt(main, cx, cy, false));
        assertTrue(erblAt(main, 60, 150, false));

        // A pinch begun while the ERBL is held ends its drag: a later pan leaves it in place.
        GLChartLayer chart = main.getChartLayer();
        // Reads the layer's private ERBL list, so the centres can be compared as a string before
        // and after.
        List<ErblObject> erbls = ReflectionHelpers.getField(chart, "erblObjects");
        String before = centres(erbls);
        later();
        long t = SystemClock.uptimeMillis();
        // The finger is held on the first ERBL past the long-press and tap timeouts so its drag
        // starts. The pinch about (60, 250) with half 100 then puts pointer 0 on that same spot
        // and pointer 1 at (60, 350).
        ChartViewTest.send(chart, t, MotionEvent.ACTION_DOWN, 60, 150);
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100, TimeUnit.MILLISECONDS);
        ChartViewTest.pinch(chart, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 250, 100);
        for (int half : new int[] {120, 150, 180}) {
            ChartViewTest.pinch(chart, t, MotionEvent.ACTION_MOVE, 60, 250, half);
        }
        ChartViewTest.pinch(chart, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 250, 180);
        ChartViewTest.send(chart, t, MotionEvent.ACTION_UP, 60, 70);
        t = SystemClock.uptimeMillis();
        // A separate one-finger pan of 40 px each way; had the drag survived, it would move the
        // ERBL.
        ChartViewTest.send(chart, t, MotionEvent.ACTION_DOWN, 200, 500);
        ChartViewTest.send(chart, t, MotionEvent.ACTION_MOVE, 240, 540);
        ChartViewTest.send(chart, t, MotionEvent.ACTION_UP, 240, 540);
        assertEquals(before, centres(erbls));
    }

    /** The next touch comes later than a double tap would. */
    private static void later() {
        // One millisecond past the double-tap timeout, so the next down starts a new gesture.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 1, TimeUnit.MILLISECONDS);
    }

    private static String centres(List<ErblObject> erbls) {
        StringBuilder s = new StringBuilder();
        // Each centre is written as "lat,lon " in list order.
        for (ErblObject e : erbls) s.append(e.getCenterLatitude()).append(',').append(e.getCenterLongitude()).append(' ');
        return s.toString();
    }

    /** Long press at (x, y): the cursor panel for the point 50 dp above. */
    private static Fragment cursorAt(MainActivity main, int x, int y) {
        longPress(main, x, y, x, y);
        Fragment cursor = drawer(main);
        assertTrue(cursor instanceof CursorFragment);
        return cursor;
    }

    /** Taps at (x, y): true when the ERBL delete question comes, answered yes or no. */
    private static boolean erblAt(MainActivity main, int x, int y, boolean delete) {
        // A new dialog instance means a new question; the same instance, or one no longer showing,
        // means no question.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(main, x, y);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == before || !dialog.isShowing()) return false;
        // Positive deletes and negative keeps; idling lets the answer take effect before the next
        // tap.
        dialog.getButton(delete ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        ChartHand.idle();
        return true;
    }

    private static void assertPixel(int x, int y, double lat, double lon) {
        // at() maps the position back to pixels; 1 px of slack allows for rounding.
        int[] p = at(lat, lon);
        assertEquals(x, p[0], 1);
        assertEquals(y, p[1], 1);
    }

}
