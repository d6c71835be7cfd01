/*
 * Drives the chart screen through the mark feature: marks are created from the toolbar and from
 * the mark list, then selected, renamed, moved and deleted, and a go-to route is built from the
 * own position. Every check on a mark reads it back from the database through stored(), so it
 * proves persistence as well as screen state. New marks land at the chart centre and openAtCentre
 * taps that point. Which mark it opens therefore depends on which marks are still there and where
 * the chart is centred.
 */
package com.raltero.android;

import static com.raltero.android.ChartHand.assertDialog;
import static com.raltero.android.ChartHand.drawer;
import static com.raltero.android.ChartHand.edit;
import static com.raltero.android.ChartHand.fix;
import static com.raltero.android.ChartHand.premium;
import static com.raltero.android.ChartHand.tap;
import static com.raltero.android.ChartHand.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.ListFragment;
import android.view.View;

import com.raltero.android.fragment.MarkInfoFragment;
import com.raltero.android.fragment.PremiumDetailsFragment;
import com.raltero.android.model.Mark;
import com.raltero.android.model.MarkList;
import com.raltero.android.model.Route;
import com.raltero.android.model.RouteList;
import com.raltero.android.model.RouteWayPoint;
import com.raltero.android.stub.device.Device;
import com.raltero.android.storage.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarksTest {
    private final RalteRoApplication app = RalteRoApplication.getInstance();

    @Test
    public void freshStartKeepsMarksAndRoutesBehindPremium() {
        MainActivity main = Device.launch().get();
        int marks = app.getMarks().getMarkList().size();
        int routes = app.getRoutes().getRouteList().size();
        main.onClickMark(null);
        assertTrue(drawer(main) instanceof PremiumDetailsFragment);
        main.onClickRoute(null);
        assertTrue(drawer(main) instanceof PremiumDetailsFragment);
        assertEquals(marks, app.getMarks().getMarkList().size());
        assertEquals(routes, app.getRoutes().getRouteList().size());
    }

    @Test
    public void markAddedListedSelectedRenamedMovedDeleted() {
        MainActivity main = Device.launch().get();
        premium();
        int before = app.getMarks().getMarkList().size();
        double lat = app.getLatitude(), lon = app.getLongitude();

        // Toolbar: a mark at the chart centre, numbered and stored.
        main.onClickMark(null);
        Mark a = last(stored());
        assertEquals(before + 1, stored().size());
        assertEquals(lat, a.getLat(), 1e-9);
        assertEquals(lon, a.getLon(), 1e-9);
        // The name is the id padded to three digits, so id 7 gives "007 Mark".
        assertEquals(String.format("%03d Mark", a.getId()), a.getName());

        // Tapping it on the chart selects it and opens the list and its info.
        MarkInfoFragment info = openAtCentre(main);
        assertEquals(a.getName(), text(info, R.id.mark_name));
        assertTrue(byId(a.getId()).isSelected());

        // Back to the list; its add button: a second mark at the centre, listed.
        main.onBackPressed();
        ListFragment list = (ListFragment) drawer(main);
        list.getView().findViewById(R.id.add_button).performClick();
        assertEquals(before + 2, list.getListAdapter().getCount());
        Mark b = last(stored());
        assertEquals(a.getId() + 1, b.getId());

        // Rename and move (decimal) the first one; both are stored.
        edit(openAtCentre(main), R.id.mark_name, "Harbour");
        assertEquals("Harbour", byId(a.getId()).getName());
        edit(openAtCentre(main), R.id.latitude, "S 33,5");
        assertEquals(-33.5, byId(a.getId()).getLat(), 1e-9);

        // DMS: a wrong or empty field is refused with a message, a right one moves the mark.
        app.getSettings().setSelected_unit_position(1);
        info = openAtCentre(main);
        assertEquals(b.getName(), text(info, R.id.mark_name));
        edit(info, R.id.latitude, "N 5x°19,5");
        assertDialog(R.string.mark_info__wrong_dms);
        edit(info, R.id.longitude, "");
        assertDialog(R.string.mark_info__wrong_dms);
        // The refused edits leave b's stored latitude at the chart centre.
        assertEquals(lat, byId(b.getId()).getLat(), 1e-9);
        edit(info, R.id.longitude, "W 018°30,500");
        // 18 degrees 30.5 minutes west is -(18 + 30.5 / 60) = -18.508333.
        assertEquals(-18.508333, byId(b.getId()).getLon(), 1e-6);

        // In the list a tap on the selected mark deselects it, the next selects it and centres the
        // chart on it; tapping it there and deleting removes it.
        list = (ListFragment) drawer(main);
        // b is still selected from the chart tap above, which is why this first tap clears the
        // selection.
        row(list, b).findViewById(R.id.name).performClick();
        assertNull(app.getMarks().getSelectedMark());
        row(list, b).findViewById(R.id.name).performClick();
        assertTrue(byId(b.getId()).isSelected());
        assertEquals(lat, app.getLatitude(), 1e-9);
        assertEquals(-18.508333, app.getLongitude(), 1e-6);
        // The chart is now centred on b, so the centre tap opens b rather than a.
        openAtCentre(main).getView().findViewById(R.id.delete_mark).performClick();
        assertNull(byId(b.getId()));
        // Of the two marks added, only a remains.
        assertEquals(before + 1, app.getMarks().getMarkList().size());
    }

    @Test
    public void goToMarkMakesRouteFromOwnPosition() {
        MainActivity main = Device.launch().get();
        premium();
        app.getSettings().setBoat_setting_speed(6);
        main.onClickMark(null);
        Mark mark = last(stored());
        MarkInfoFragment info = openAtCentre(main);

        // Without a position fix there is nothing to start from.
        info.getView().findViewById(R.id.go_to).performClick();
        assertDialog(R.string.cursor__lbl__route_goto_error_msg);
        assertNull(app.getRoutes().getCurrentRoute());

        // The fix lies 0.1 degree south of the mark on the same longitude, and it becomes the
        // route's first waypoint.
        main.onLocationChanged(fix(mark.getLat() - 0.1, mark.getLon()));
        info.getView().findViewById(R.id.go_to).performClick();
        // Waits up to 20 seconds until the settings report the route as activated, because the
        // route is not there as soon as the click returns.
        JobSteps.waitFor("go to", 20000, () -> app.getSettings().isRoute_activated());
        Route route = app.getRoutes().getCurrentRoute();
        RouteWayPoint first = route.getWpts().get(0), end = route.getWpts().get(route.getWpts().size() - 1);
        assertEquals(mark.getLat() - 0.1, first.getLat(), 1e-9);
        assertEquals(mark.getLat(), end.getLat(), 1e-9);
        assertEquals(mark.getLon(), end.getLon(), 1e-9);
        assertTrue(route.isAutoGenerated());
        assertTrue(DatabaseHelper.getInstance().readObject("routes", RouteList.class).getRouteList().contains(route));
    }

    /**
     * Reads the mark list from the database rather than from the app, so a mark counts only once
     * it has been saved.
     */
    private List<Mark> stored() {
        return DatabaseHelper.getInstance().readObject("marks", MarkList.class).getMarkList();
    }

    /**
     * Returns null when no stored mark has the id; the delete check relies on this.
     */
    private Mark byId(int id) {
        for (Mark mark : stored()) {
            if (mark.getId() == id) return mark;
        }
        return null;
    }

    /**
     * The list must not be empty, or get throws IndexOutOfBoundsException.
     */
    private static Mark last(List<Mark> marks) {
        return marks.get(marks.size() - 1);
    }

    /**
     * Taps the middle of the chart layer, where new marks are placed. Returns whatever fragment
     * the drawer then shows, cast to MarkInfoFragment.
     */
    private static MarkInfoFragment openAtCentre(MainActivity main) {
        tap(main, main.getChartLayer().getWidth() / 2f, main.getChartLayer().getHeight() / 2f);
        return (MarkInfoFragment) drawer(main);
    }

    /**
     * Finds the adapter position by mark id and builds a fresh row view for it without a recycled
     * view. Fails the test if the mark is not listed.
     */
    private static View row(ListFragment list, Mark mark) {
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            if (((Mark) list.getListAdapter().getItem(i)).getId() == mark.getId()) {
                return list.getListAdapter().getView(i, null, list.getListView());
            }
        }
        throw new AssertionError("mark not listed");
    }
}
