/*
 * Covers the own position: phone GPS fixes shown on the instruments, chart and track; the
 * man-overboard mark; and background tracking through TrackService. Fixes never come from a real
 * provider. Instead fix() pulls the private LocationCallback out of a LocationUtils instance,
 * either the activity's or the service's, and hands it a LocationResult. stored() reads the
 * settings back from the database, so the asserts check what was saved.
 */
package com.raltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.raltero.android.fragment.MobInfoFragment;
import com.raltero.android.model.Position;
import com.raltero.android.model.Settings;
import com.raltero.android.model.TrackList;
import com.raltero.android.model.TrackPosition;
import com.raltero.android.service.TrackService;
import com.raltero.android.storage.DatabaseHelper;
import com.raltero.android.stub.device.Device;
import com.raltero.android.util.LocationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PositionTest {
    private final RalteRoApplication app = RalteRoApplication.getInstance();

    /** A fused-location fix, handed to the callback that the activity's LocationUtils registers. */
    static void fix(MainActivity main, double lat, double lon, float bearing, float speed) {
        // The activity's LocationUtils is in the private gpsListenerHelper field. ChartHand.idle
        // runs afterwards so the screen is updated before the caller checks it.
        fix((LocationUtils) ReflectionHelpers.getField(main, "gpsListenerHelper"), lat, lon, bearing, speed);
        ChartHand.idle();
    }

    static void fix(LocationUtils utils, double lat, double lon, float bearing, float speed) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setBearing(bearing);
        location.setSpeed(speed);
        // Every fix gets a 5 m accuracy. Speed is in metres per second and bearing in degrees, as
        // Location defines them.
        location.setAccuracy(5);
        LocationCallback callback = ReflectionHelpers.getField(utils, "locationCallback");
        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }

    /** The settings as stored in the app's database. */
    static Settings stored() {
        return DatabaseHelper.getInstance().readObject("settings", Settings.class);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void phoneFixShowsPositionCourseSpeedOwnShipAndTrack() {
        MainActivity main = Device.launch().get();
        ChartHand.frame(main);
        fix(main, 59.40, 18.30, 45, 5);
        assertEquals("59.40000N   018.30000E", text(main, R.id.instrument_gps_header));
        assertEquals("045\u00B0", text(main, R.id.instrument_gps_cog));
        // 5 m/s is 9.72 knots, shown with one decimal as 9.7kn.
        assertEquals("9.7kn", text(main, R.id.instrument_gps_sog));
        // the first fix centres the chart on the own ship
        assertEquals(59.40, app.getLatitude(), 1e-9);
        assertEquals(18.30, app.getLongitude(), 1e-9);
        fix(main, 59.41, 18.30, 0, 5);
        Position ship = ReflectionHelpers.getField(main.getChartLayer(), "ownShipPosition");
        assertEquals(59.41, ship.getLat(), 1e-9);
        List<TrackPosition> track = app.getTracks().getCurrentTrack().getTrackPositions();
        // Each fix taken while the activity is in front is added to the current track.
        assertEquals(2, track.size());
        assertEquals(59.41, track.get(1).getLat(), 1e-9);

        // GPS switched off in the own vessel panel: no own ship, no position shown
        main.findViewById(R.id.toolbar_own_vessel).performClick();
        ChartHand.drawer(main).getView().findViewById(R.id.use_gps).performClick();
        assertFalse(stored().isUse_gps_enabled());
        assertNull(main.getLocation());
        assertEquals("Lat  Lon", text(main, R.id.instrument_gps_header));
        assertNull(ReflectionHelpers.getField(main.getChartLayer(), "ownShipPosition"));
    }

    @Test
    public void mobStoresPositionShowsDistanceBearingAndIsDeleted() {
        MainActivity main = Device.launch().get();
        ChartHand.frame(main);
        fix(main, 59.40, 18.30, 0, 2);
        main.findViewById(R.id.toolbar_mob).performClick();
        assertTrue(stored().isMob_enabled());
        assertEquals(59.40, stored().getMobLocation().getLatitude(), 1e-9);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mob_view_group).getVisibility());

        fix(main, 59.405, 18.31, 0, 2);
        // The boat is now 0.3 nm north and about 0.3 nm east of the MOB, since 0.01 degree of
        // longitude at 59.4 degrees north is about 0.305 nm. The MOB therefore lies about 0.43 nm
        // away to the south-west.
        assertEquals("0.43M", text(main, R.id.instrument_mob_dst));
        assertEquals("225\u00B0", text(main, R.id.instrument_mob_brg));

        // second press: the MOB info with the position and DST/BRG from the boat
        main.findViewById(R.id.toolbar_mob).performClick();
        View info = ChartHand.drawer(main).getView();
        assertTrue(ChartHand.drawer(main) instanceof MobInfoFragment);
        assertEquals("N 59.40000", text(info, R.id.latitude));
        assertEquals("E 018.30000", text(info, R.id.longitude));
        assertEquals("0.43M/225\u00B0", text(info, R.id.dst_brg));

        info.findViewById(R.id.delete_mob).performClick();
        // Deletion goes through a confirmation dialog whose positive button is pressed here. idle
        // then lets the change reach the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChartHand.idle();
        assertFalse(stored().isMob_enabled());
        assertNull(stored().getMobLocation());
        assertEquals(View.GONE, main.findViewById(R.id.mob_view_group).getVisibility());
    }

    @Test
    public void backgroundGpsRunsTrackServiceThatRecordsFixes() {
        ActivityController<MainActivity> controller = Device.launch();
        MainActivity main = controller.get();
        main.findViewById(R.id.toolbar_own_vessel).performClick();
        View panel = ChartHand.drawer(main).getView();
        panel.findViewById(R.id.use_gps_in_background).performClick();
        assertTrue(stored().isUse_gps_in_background_enabled());
        Intent started = shadowOf(app).getNextStartedService();
        // Skips started-service intents without a component until the explicit intent for the
        // service turns up.
        while (started != null && started.getComponent() == null) {
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(TrackService.class.getName(), started.getComponent().getClassName());

        // the system runs the service it asked for; in front, the activity records the fixes itself
        ServiceController<TrackService> service = Robolectric.buildService(TrackService.class, started)
                .create().startCommand(0, 1);
        // A foreground notification shows that the service moved itself to the foreground.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        LocationUtils gps = ReflectionHelpers.getField(service.get(), "locationUtils");
        // This fix is fed only to the service's LocationUtils while the activity is still in
        // front. The track read below holds only the two later fixes, so this one is not recorded.
        fix(gps, 59.49, 18.40, 0, 3);
        // the app goes to the background
        controller.pause().stop();
        fix(gps, 59.50, 18.40, 0, 3);
        fix(gps, 59.51, 18.40, 0, 3);
        // The track is read from the database after the service is destroyed, so the two
        // background fixes have been saved by then.
        service.destroy();
        TrackList tracks = DatabaseHelper.getInstance().readObject("tracks", TrackList.class);
        List<TrackPosition> track = tracks.getCurrentTrack().getTrackPositions();
        assertEquals(2, track.size());
        assertEquals(59.51, track.get(track.size() - 1).getLat(), 1e-9);
        assertEquals(59.50, track.get(track.size() - 2).getLat(), 1e-9);

        // switched off again: the service is stopped
        controller.start().resume();
        panel.findViewById(R.id.use_gps_in_background).performClick();
        assertFalse(stored().isUse_gps_in_background_enabled());
        // Turning the option off asks the system to stop TrackService.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(TrackService.class.getName(), stopped.getComponent().getClassName());
    }
}
