/*
 * Robolectric tests of GPX import, export and parsing. Import launches the activity with a view
 * intent on a GPX file and drives the expandable list of GpxExportFragment. Its groups hold marks,
 * routes, tracks and, last, a group of action rows. Export fills the app with a mark, a route and
 * a track, then opens the same list from Settings once premium is granted. It reads the shared
 * file back with GpxParser. gpxParserRules pins down the defaults for missing names, tracks with
 * several segments, and the exceptions thrown for bad input.
 */
package com.raltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.raltero.android.data.storage.TrackTable;
import com.raltero.android.fragment.GpxExportFragment;
import com.raltero.android.fragment.PremiumDetailsFragment;
import com.raltero.android.model.Mark;
import com.raltero.android.model.Route;
import com.raltero.android.model.RouteWayPoint;
import com.raltero.android.model.Track;
import com.raltero.android.model.TrackPosition;
import com.raltero.android.stub.device.Device;
import com.raltero.android.util.GpxParser;
import com.raltero.android.util.ResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpxTest {
    /**
     * Two waypoints (the second unnamed), one route of two points with only the first named, and
     * one named track with two segments of two points and one point.
     */
    private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\">"
            + "<wpt lat=\"59.1\" lon=\"18.2\"><name>Anchorage</name></wpt><wpt lat=\"59.3\" lon=\"18.4\"/>"
            + "<rte><rtept lat=\"59.0\" lon=\"18.0\"><name>Start</name></rtept><rtept lat=\"59.5\" lon=\"18.5\"/></rte>"
            + "<trk><name>Morning</name><trkseg><trkpt lat=\"59.2\" lon=\"18.1\"/><trkpt lat=\"59.25\" lon=\"18.15\"/></trkseg>"
            + "<trkseg><trkpt lat=\"60\" lon=\"19\"/></trkseg></trk></gpx>";

    /**
     * Parsing happens in the constructor, so bad input throws here.
     */
    private static GpxParser parse(String xml) throws Exception {
        return new GpxParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static ExpandableListAdapter gpxList(MainActivity main) {
        GpxExportFragment fragment = (GpxExportFragment) ChartHand.drawer(main);
        return ((ExpandableListView) fragment.getView().findViewById(R.id.list)).getExpandableListAdapter();
    }

    /** Clicks the group's select-all box, or a child row's box, or an action row, as shown by the adapter. */
    private static void click(ExpandableListAdapter adapter, int group, int child) {
        // child −1 means the group's select-all box rather than a child row.
        if (child < 0) {
            adapter.getGroupView(group, true, null, null).findViewById(R.id.select_all).performClick();
        } else if (group == adapter.getGroupCount() - 1) {
            adapter.getChildView(group, child, false, null, null).performClick();
        } else {
            adapter.getChildView(group, child, false, null, null).findViewById(R.id.select).performClick();
        }
    }

    /** Job 20: a GPX file opened with the app lists its marks, routes and tracks and saves the chosen ones once. */
    @Test
    public void gpxFileOpenedWithAppSavesMarksRoutesAndTracks() throws Exception {
        // Launched with ACTION_VIEW on the file, as when a GPX file is opened with the app.
        MainActivity main = Device.launch(new Intent(Intent.ACTION_VIEW,
                ImportTest.file("trip.gpx", GPX.getBytes(StandardCharsets.UTF_8)))).get();
        ExpandableListAdapter list = gpxList(main);
        assertEquals(Arrays.asList("Marks", "Routes", "Tracks", "Import GPX"),
                Arrays.asList(list.getGroup(0), list.getGroup(1), list.getGroup(2), list.getGroup(3)));
        assertEquals("", list.getChild(1, 0)); // the route has no name of its own
        // The import action with nothing selected only shows a toast.
        click(list, 3, 0);
        assertEquals("Nothing selected", ShadowToast.getTextOfLatestToast());

        // Selects all marks, the route and the track, then runs the import.
        click(list, 0, -1);
        click(list, 1, 0);
        click(list, 2, 0);
        click(list, 3, 0);
        List<Mark> marks = RalteRoApplication.getInstance().getMarks().getMarkList();
        // Both waypoints became marks; the unnamed one gets "" as its name.
        assertEquals(2, marks.size());
        assertEquals("Anchorage", marks.get(0).getName());
        assertEquals(59.3, marks.get(1).getLat(), 0);
        assertEquals("", marks.get(1).getName());
        Route route = RalteRoApplication.getInstance().getRoutes().getRouteList().get(0);
        assertEquals("", route.getName());
        assertEquals(18.5, route.getWpts().get(1).getLon(), 0);
        Track track = new TrackTable().getTrackByName("Morning");
        assertEquals(3, track.getTrackPositions().size()); // both segments

        // Saving the same selection again adds nothing.
        click(list, 3, 0);
        // A repeat save shows a toast starting with the track's name, and no counts grow.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Morning "));
        assertEquals(2, RalteRoApplication.getInstance().getMarks().getMarkList().size());
        assertEquals(1, RalteRoApplication.getInstance().getRoutes().getRouteList().size());
        assertEquals(1, new TrackTable().getAllTrackNames().size());

        // A stored route of that name whose waypoint has no name (as drawn in the app): the imported one is saved beside it.
        List<Route> routes = RalteRoApplication.getInstance().getRoutes().getRouteList();
        // The stored route is swapped for a clone whose first waypoint name is null. It then no
        // longer matches the imported route, whose first point is named Start, so the same import
        // adds a second route.
        routes.set(0, routes.get(0).clone());
        routes.get(0).getWpts().get(0).setName(null);
        click(list, 3, 0);
        assertEquals(2, RalteRoApplication.getInstance().getRoutes().getRouteList().size());
    }

    /** Job 20: Settings -> export GPX writes the chosen marks, routes and tracks and shares the file through the FileProvider. */
    @Test
    public void exportWritesGpxAndSharesIt() throws Exception {
        MainActivity main = Device.launch().get();
        Mark mark = new Mark();
        mark.setId(1);
        // The name holds XML special characters, so escaping must round-trip through export and
        // parse.
        mark.setName("Bay & <Cove> \"1\"");
        // Nine decimals and a negative longitude, both expected back exactly.
        mark.setLat(59.123456789);
        mark.setLon(-18.5);
        RalteRoApplication.getInstance().addMark(mark);
        Route route = new Route();
        route.setId(RalteRoApplication.getInstance().nextRouteId());
        route.setName("Out");
        for (double[] p : new double[][] {{59, 18}, {59.5, 18.5}}) {
            RouteWayPoint wpt = new RouteWayPoint();
            wpt.setLat(p[0]);
            wpt.setLon(p[1]);
            route.getWpts().add(wpt);
        }
        RalteRoApplication.getInstance().addRoute(route, true, true);
        Track track = new Track();
        track.setName("Home");
        List<TrackPosition> positions = new ArrayList<>();
        for (double lat : new double[] {59.1, 59.2, 59.3}) {
            TrackPosition position = new TrackPosition();
            position.setLat(lat);
            position.setLon(18);
            positions.add(position);
        }
        track.setTrackPositions(positions);
        // Tracks are stored through TrackTable, not through the application.
        new TrackTable().insertTrack(track);

        main.onClickSetting(null);
        // Without premium, export opens the premium panel; after premium is granted, the same
        // button opens the list.
        ChartHand.drawer(main).getView().findViewById(R.id.export_gpx).performClick();
        assertTrue(ChartHand.drawer(main) instanceof PremiumDetailsFragment);
        ChartHand.premium();
        main.onClickSetting(null);
        ChartHand.drawer(main).getView().findViewById(R.id.export_gpx).performClick();
        ExpandableListAdapter list = gpxList(main);
        // The action group's second row is "Other", the share action clicked at the end.
        assertEquals("Other", list.getChild(3, 1));
        click(list, 0, 0);
        click(list, 1, -1);
        list.getChildView(1, 0, false, null, null).findViewById(R.id.name).performClick(); // the selected route's name once more
        click(list, 2, 0);
        click(list, 3, 1);

        // The share goes out as a chooser wrapping ACTION_SEND. The subject holds the file name in
        // the temp charts folder: raltero-, eight digits, an underscore, six digits, then .gpx.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File written = new File(ResourceManager.getInstance().getTempChartsPath() + send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(written.getName(), written.getName().matches("raltero-\\d{8}_\\d{6}\\.gpx"));
        // The stream Uri is the FileProvider Uri for that file under the app's provider authority.
        assertEquals(FileProvider.getUriForFile(main, "com.raltero.android.provider", written), uri);
        GpxParser gpx;
        try (InputStream in = new FileInputStream(written)) {
            gpx = new GpxParser(in);
        }
        // Reading the file back gives the mark's name, exact latitude and negative longitude, the
        // route's points and the track's three positions.
        assertEquals(mark.getName(), gpx.getMarks().get(0).getName());
        assertEquals(mark.getLat(), gpx.getMarks().get(0).getLat(), 0);
        assertEquals(-18.5, gpx.getMarks().get(0).getLon(), 0);
        assertEquals(Arrays.asList("Out"), gpx.getRouteNames());
        assertEquals(59.5, gpx.getRoutes().get(0).getWpts().get(1).getLat(), 0);
        assertEquals(Arrays.asList("Home"), gpx.getTrackNames());
        assertEquals(59.3, gpx.getTracks().get(0).getTrackPositions().get(2).getLat(), 0);
    }

    /** GPX parsing rules: names default to "" (a route or track takes no point's name), every track segment counts, and what the parser throws on. */
    @Test
    public void gpxParserRules() throws Exception {
        GpxParser gpx = parse(GPX);
        // An unnamed waypoint gets "", and so does the route.
        assertEquals(Arrays.asList("Anchorage", ""), gpx.getMarkNames());
        assertEquals(Arrays.asList(""), gpx.getRouteNames());
        assertEquals("", gpx.getRoutes().get(0).getWpts().get(1).getName());
        assertEquals(3, gpx.getTracks().get(0).getTrackPositions().size());
        // A track with no name of its own takes nothing from a point's name.
        assertTrue(parse("<gpx><trk><trkpt lat=\"1\" lon=\"2\"><name>p</name></trkpt></trk></gpx>").getTrackNames().get(0).isEmpty());
        // A prefixed gpx:wpt element is not read as a waypoint.
        assertTrue(parse("<gpx><gpx:wpt lat=\"1\" lon=\"2\"/></gpx>").getMarks().isEmpty());

        // A missing lat throws NullPointerException, a non-numeric lat throws
        // NumberFormatException, and text that is not XML throws SAXException, paired by index.
        String[] broken = {"<gpx><wpt lon=\"2\"/></gpx>", "<gpx><wpt lat=\"north\" lon=\"2\"/></gpx>", "GRIB not xml"};
        Class<?>[] thrown = {NullPointerException.class, NumberFormatException.class, SAXException.class};
        for (int i = 0; i < broken.length; i++) {
            try {
                parse(broken[i]);
                // fail throws an AssertionError, which is not an Exception, so the catch below
                // cannot swallow it.
                fail(broken[i]);
            } catch (Exception e) {
                assertTrue(broken[i] + ": " + e, thrown[i].isInstance(e));
            }
        }
    }
}
