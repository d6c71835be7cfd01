/*
 * Robolectric tests of the route features on the chart screen: drawing routes by long presses,
 * editing waypoints, activating and following a route, and auto routing. draw builds a route
 * through the same taps a user would make (toolbar route, route list, add, edit, then one long
 * press per point), and premium is called first in the tests that draw. Results are checked both
 * on the live Route objects and on the copy persisted under "routes" (stored), so both editing and
 * saving are covered. info, row and clickRow move through the list screens in the left drawer.
 * Positions are given as screen pixels and are converted back with at when checked.
 */
package com.raltero.android;

import static com.raltero.android.ChartHand.assertDialog;
import static com.raltero.android.ChartHand.at;
import static com.raltero.android.ChartHand.click;
import static com.raltero.android.ChartHand.drawer;
import static com.raltero.android.ChartHand.edit;
import static com.raltero.android.ChartHand.fix;
import static com.raltero.android.ChartHand.longPress;
import static com.raltero.android.ChartHand.premium;
import static com.raltero.android.ChartHand.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;

import com.raltero.android.fragment.AutoRouteFragment;
import com.raltero.android.fragment.RouteInfoFragment;
import com.raltero.android.fragment.RouteListFragment;
import com.raltero.android.model.Route;
import com.raltero.android.model.RouteList;
import com.raltero.android.model.RouteWayPoint;
import com.raltero.android.storage.DatabaseHelper;
import com.raltero.android.stub.device.Device;
import com.raltero.android.util.LocationUtils;
import com.raltero.android.util.UiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
    /**
     * The application singleton, which holds the route list, the current route and the settings
     * that every test checks.
     */
    private final RalteRoApplication app = RalteRoApplication.getInstance();

    @Test
    public void toolbarRouteEditedByLongPress() {
        MainActivity main = Device.launch().get();
        premium();
        // Stored waypoints end up 50 dp above the point that was pressed, so every pixel the test
        // expects is shifted up by off.
        int off = (int) UiUtils.dpToPx(50);
        // The name is the id padded to three digits plus " Route"; for example, id 7 gives "007
        // Route".
        Route route = draw(main, 60, 400, 260, 150);
        assertEquals(String.format("%03d Route", route.getId()), route.getName());
        // A long press on a leg inserts a waypoint there; one on a waypoint drags it.
        longPress(main, 160, 225, 160, 225);
        // This press starts on the first waypoint's drawn position and ends at (100,420), so the
        // point is dragged and stored at (100,420-off).
        longPress(main, 60, 400 - off, 100, 420);
        List<RouteWayPoint> wpts = stored(route).getWpts();
        assertEquals(3, wpts.size());
        assertPixel(100, 420 - off, wpts.get(0));
        assertPixel(160, 225 - off, wpts.get(1));
        assertPixel(260, 150 - off, wpts.get(2));
    }

    @Test
    public void routeInfoRenameActivateStepReverseDuplicateDelete() {
        MainActivity main = Device.launch().get();
        premium();
        Route route = draw(main, 60, 400, 160, 225, 260, 150);
        // The waypoints are copied before reverse reorders the route's list, so w keeps the order
        // in which they were drawn.
        List<RouteWayPoint> w = new ArrayList<>(route.getWpts());
        int routes = app.getRoutes().getRouteList().size();

        // The toolbar route opens the route list with the route's info: rename.
        main.onClickRoute(null);
        main.onBackPressed();
        edit(info(main, route), R.id.route_name, "Outer passage");
        assertEquals("Outer passage", stored(route).getName());

        // Activation needs a position fix; with one, the leg nearest to it is followed.
        RouteInfoFragment info = info(main, route);
        // With no position fix yet, this click leaves the route inactive.
        click(info, R.id.route_activate);
        assertFalse(app.getSettings().isRoute_activated());
        // At w0 the nearest leg is w0 to w1, so its end, w1 (the very same object), becomes the
        // active waypoint.
        main.onLocationChanged(fix(w.get(0).getLat(), w.get(0).getLon()));
        click(info, R.id.route_activate);
        assertTrue(app.getSettings().isRoute_activated());
        assertEquals(View.VISIBLE, info.getView().findViewById(R.id.active_route_layout).getVisibility());
        assertSame(w.get(1), route.getActiveWpt());

        // Next and previous waypoint stop at the last and at the second one.
        click(info, R.id.route_next_wpt);
        click(info, R.id.route_next_wpt);
        assertEquals(w.get(2), stored(route).getActiveWpt());
        click(info, R.id.route_prev_wpt);
        click(info, R.id.route_prev_wpt);
        assertEquals(w.get(1), stored(route).getActiveWpt());

        // Reverse: the waypoints run the other way and the leg nearest to the boat is followed.
        click(info, R.id.route_reverse2);
        assertEquals(w.get(2), stored(route).getWpts().get(0));
        assertEquals(w.get(0), stored(route).getWpts().get(2));
        assertEquals(w.get(0), stored(route).getActiveWpt());
        click(info, R.id.route_deactivate);
        assertFalse(app.getSettings().isRoute_activated());
        assertNull(stored(route).getActiveWpt());

        // Duplicate: a copy with the next id becomes current; delete it after confirming.
        click(info, R.id.duplecate_route);
        Route copy = app.getRoutes().getCurrentRoute();
        assertEquals(routes + 1, app.getRoutes().getRouteList().size());
        assertEquals(route.getId() + 1, copy.getId());
        assertEquals(3, stored(copy).getWpts().size());
        click(info(main, copy), R.id.delete_route);
        // The delete runs only after the positive button of the confirmation dialog; idle then
        // lets the queued work finish before the stored list is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChartHand.idle();
        assertFalse(storedRoutes().contains(copy));
        assertTrue(storedRoutes().contains(route));
        assertNull(app.getRoutes().getCurrentRoute());
    }

    @Test
    public void wayPointListAndInfo() {
        MainActivity main = Device.launch().get();
        premium();
        Route route = draw(main, 60, 400, 160, 225, 260, 150);
        // Keeping the first and third waypoints lets the test check that deleting the middle one
        // leaves its neighbours in order.
        RouteWayPoint first = route.getWpts().get(0), third = route.getWpts().get(2);
        main.onClickRoute(null);
        main.onBackPressed();
        click(info(main, route), R.id.route_way_points);
        ListFragment list = (ListFragment) drawer(main);
        assertEquals(3, list.getListAdapter().getCount());

        // The second waypoint's info: its position, a new name, then delete it.
        row(list, 1).findViewById(R.id.imageView_info).performClick();
        RouteWayPoint second = route.getWpts().get(1);
        assertEquals(LocationUtils.formatLatitude(main, second.getLat(), false), text(drawer(main), R.id.latitude));
        edit(drawer(main), R.id.wpt_name, "Buoy");
        assertEquals("Buoy", stored(route).getWpts().get(1).getName());
        // The drawer holds a new fragment after the info screen, so the list is fetched again
        // before it is used.
        list = (ListFragment) drawer(main);
        row(list, 1).findViewById(R.id.imageView_info).performClick();
        click(drawer(main), R.id.delete_route_way_point);
        assertEquals(2, stored(route).getWpts().size());
        assertEquals(first, stored(route).getWpts().get(0));
        assertEquals(third, stored(route).getWpts().get(1));

        // The list's add button appends one at the chart centre and shows it, also when the
        // route shown is no longer the selected one (tapped again in the route list).
        app.setCurrentRoute(null);
        list = (ListFragment) drawer(main);
        click(list, R.id.add_button);
        // Two waypoints remain, so the new one is at index 2; it should sit on the chart centre,
        // which is the app's latitude and longitude.
        RouteWayPoint added = route.getWpts().get(2);
        assertEquals(app.getLatitude(), added.getLat(), 1e-9);
        assertEquals(app.getLongitude(), added.getLon(), 1e-9);
        assertEquals(LocationUtils.formatLongitude(main, added.getLon(), false), text(drawer(main), R.id.longitude));
    }

    @Test
    public void activeRouteArrivesWithin20Metres() {
        MainActivity main = Device.launch().get();
        premium();
        // The second leg runs east along one latitude.
        Route route = draw(main, 60, 400, 160, 225, 260, 225, 300, 150);
        RouteWayPoint w0 = route.getWpts().get(0), w1 = route.getWpts().get(1), w2 = route.getWpts().get(2);
        main.onClickRoute(null);
        main.onBackPressed();
        // The route is activated from w0, so the first target is w1.
        main.onLocationChanged(fix(w0.getLat(), w0.getLon()));
        click(info(main, route), R.id.route_activate);
        assertSame(w1, route.getActiveWpt());

        // Approaching along the first leg: 30 m short the next one stays, 15 m short it is reached.
        main.onLocationChanged(shortOf(w0, w1, 30));
        assertSame(w1, route.getActiveWpt());
        main.onLocationChanged(shortOf(w0, w1, 15));
        assertSame(w2, route.getActiveWpt());
        main.onLocationChanged(shortOf(w1, w2, 15));
        assertSame(route.getWpts().get(3), route.getActiveWpt());
    }

    @Test
    public void autoRouteReplacesRouteByComputedLegs() throws Exception {
        // Set before launch so the chart opens at this scale; the two drawn points, 200 px apart
        // across, are then 0.2 degrees apart in longitude.
        app.getSettings().setScale_in_degrees_per_pixel(1e-3);
        // Opening the polar file with a VIEW intent imports it, and the second intent imports the
        // wind GRIB in the same way.
        MainActivity main = Device.launch(new Intent(Intent.ACTION_VIEW, ImportTest.file("cruiser.txt", POLAR))).get();
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, ImportTest.file("wind.forecast.grb2", grib())));
        premium();
        Route route = draw(main, 60, 400, 260, 150);
        List<RouteWayPoint> manual = new ArrayList<>(route.getWpts());
        AutoRouteFragment auto = autoRoute(main, route);

        // Polar and wind GRIB from their choosers, then create.
        click(auto, R.id.auto_route_selected_polar);
        // Row 0 is taken in each chooser because only one polar and one GRIB were imported.
        clickRow(drawer(main), R.id.name, 0);
        click(drawer(main), R.id.auto_route_wind_grib);
        clickRow(drawer(main), R.id.name, 0);
        main.onBackPressed();
        click(drawer(main), R.id.auto_route_create);
        // The router runs off the main thread, and activation of the route marks that it has
        // finished, so the test waits up to 20 s for it.
        JobSteps.waitFor("auto route", 20000, () -> app.getSettings().isRoute_activated());
        assertTrue(route.isAutoGenerated());

        List<RouteWayPoint> legs = route.getWpts();
        assertTrue(legs.size() > 2);
        // The computed legs start at the manual start; at the end only the longitude of the manual
        // destination is compared.
        assertEquals(manual.get(0), legs.get(0));
        assertEquals(manual.get(1).getLon(), legs.get(legs.size() - 1).getLon(), 1e-9);
        // Each computed point must carry a later ETA than the one before it and a positive true
        // wind speed.
        for (int i = 1; i < legs.size(); i++) {
            assertTrue(legs.get(i).getEta().after(legs.get(i - 1).getEta()));
            assertTrue(legs.get(i).getTws() > 0);
        }
        // The hand-drawn waypoints stay available beside the computed ones.
        assertEquals(manual, route.getManualWpts());
    }

    @Test
    public void autoRouteErrorsShowTheirDialogs() throws Exception {
        MainActivity main = Device.launch(new Intent(Intent.ACTION_VIEW, ImportTest.file("cruiser.txt", POLAR))).get();
        premium();
        Route route = draw(main, 60, 400, 260, 150);
        AutoRouteFragment auto = autoRoute(main, route);
        // With no GRIB chosen, the screen shows this placeholder text.
        assertEquals("Current GRIB:   <- select ->", text(auto, R.id.auto_route_current_grib));

        // No boat speed and no polar: code 99 from the optimizer.
        click(auto, R.id.auto_route_create);
        assertDialog(R.string.auto_route__lbl__notification_no_boat_speed);
        // A polar but no wind GRIB: the router's status 3001.
        auto = autoRoute(main, route);
        click(auto, R.id.auto_route_selected_polar);
        clickRow(drawer(main), R.id.name, 0);
        click(drawer(main), R.id.auto_route_create);
        assertDialog(R.string.auto_route__lbl__notification_no_grib);
        // A failed run leaves the route as it was drawn: not auto generated, two waypoints, and
        // the chart still in route edit mode.
        assertFalse(route.isAutoGenerated());
        assertEquals(2, route.getWpts().size());
        assertTrue(app.getSettings().isEdit_route_chart_mode());
    }

    /**
     * A tab-separated polar table: the header gives true wind speeds 6, 10 and 16, and each row
     * gives a wind angle followed by the boat speed at each of those speeds.
     */
    private static final byte[] POLAR = "TWA\\TWS\t6\t10\t16\n52\t5.1\t6.5\t7.2\n90\t5.8\t7.2\t7.9\n150\t4.9\t6.6\t7.8\n"
            .getBytes(StandardCharsets.UTF_8);

    /**
     * Reads the whole wind file into memory before it is imported through an intent.
     */
    private static byte[] grib() throws Exception {
        try (InputStream in = new URL("https://service.example/accountweb/grib/baltic.grb2").openStream()) {
            return in.readAllBytes();
        }
    }

    /** The route list, the route's info, then its auto route button. */
    private AutoRouteFragment autoRoute(MainActivity main, Route route) {
        main.onClickRoute(null);
        main.onBackPressed();
        click(info(main, route), R.id.route_auto_route);
        return (AutoRouteFragment) drawer(main);
    }

    /** Toolbar route opens the route list (over the current route's info); its add button opens a new route. */
    static Fragment newRoute(MainActivity main) {
        main.onClickRoute(null);
        // A list is shown straight away only when there is no current route; otherwise back is
        // needed to leave the current route's info.
        if (!(drawer(main) instanceof RouteListFragment)) {
            main.onBackPressed();
        }
        click(drawer(main), R.id.add_button);
        return drawer(main);
    }

    /** A new route, then "edit" in its info, then a long press for each waypoint. */
    static Route draw(MainActivity main, float... xy) {
        // Edit puts the chart into route edit mode, and each press starts and ends on the same
        // pixel, so it adds a point without dragging.
        click(newRoute(main), R.id.route_edit);
        for (int i = 0; i < xy.length; i += 2) {
            longPress(main, xy[i], xy[i + 1], xy[i], xy[i + 1]);
        }
        // The route just created is the current one, so it is returned here.
        return RalteRoApplication.getInstance().getRoutes().getCurrentRoute();
    }

    /** The route's info, opened from its row in the route list. */
    private static RouteInfoFragment info(MainActivity main, Route route) {
        ListFragment list = (ListFragment) drawer(main);
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            // Rows are matched by Route.equals, and the info icon of the matching row opens the
            // info screen.
            if (list.getListAdapter().getItem(i).equals(route)) {
                row(list, i).findViewById(R.id.imageView_info).performClick();
                return (RouteInfoFragment) drawer(main);
            }
        }
        throw new AssertionError("route not listed");
    }

    private static View row(ListFragment list, int i) {
        // With a null convertView the adapter builds a new row with its listeners on every call,
        // independent of what is on screen.
        return list.getListAdapter().getView(i, null, list.getListView());
    }

    private static Location shortOf(RouteWayPoint from, RouteWayPoint to, double metres) {
        // distanceBetween writes the distance in metres into d[0].
        float[] d = new float[1];
        Location.distanceBetween(from.getLat(), from.getLon(), to.getLat(), to.getLon(), d);
        // The fraction of the leg to cover: for a 1000 m leg and 30 m short, f = 0.97. Lat and lon
        // are interpolated in a straight line between the two points.
        double f = 1 - metres / d[0];
        return fix(from.getLat() + f * (to.getLat() - from.getLat()),
                from.getLon() + f * (to.getLon() - from.getLon()));
    }

    static Route stored(Route route) {
        List<Route> routes = storedRoutes();
        // The persisted copy that equals route; when none is stored, indexOf gives -1 and get
        // throws.
        return routes.get(routes.indexOf(route));
    }

    private static List<Route> storedRoutes() {
        return DatabaseHelper.getInstance().readObject("routes", RouteList.class).getRouteList();
    }

    /** A view of a row of a list screen. */
    private static void clickRow(Fragment list, int id, int row) {
        // Clicks the view with that id in the row, then lets the resulting work run.
        row((ListFragment) list, row).findViewById(id).performClick();
        ChartHand.idle();
    }

    private static void assertPixel(int x, int y, RouteWayPoint wpt) {
        // The waypoint is converted back to screen pixels, and a 1 px tolerance absorbs rounding
        // in both directions.
        int[] p = at(wpt.getLat(), wpt.getLon());
        assertEquals(x, p[0], 1);
        assertEquals(y, p[1], 1);
    }
}
