package com.raltero.android.util;

import android.graphics.Point;
import android.location.Location;
import android.view.MotionEvent;
import android.widget.Toast;

import com.raltero.android.ChartLibrary;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.AISTarget;
import com.raltero.android.model.Aton;
import com.raltero.android.model.ErblObject;
import com.raltero.android.model.FacebookFriends;
import com.raltero.android.model.FbFriend;
import com.raltero.android.model.Mark;
import com.raltero.android.model.Position;
import com.raltero.android.model.Route;
import com.raltero.android.model.RouteWayPoint;
import com.raltero.android.model.Settings;
import com.raltero.android.model.WeatherStation;

import java.util.List;

/**
 * Static hit tests in screen pixels. In each list the first object within the touch radius wins,
 * is shown, and ends the search.
 */
public class ChartHitTester {

    /** Shortest distance in pixels from point p to the segment a-b */
    public static double distanceToSegment(Point p, Point a, Point b) {
        // Coordinates are cast to double before multiplying, so large int deltas do not overflow.
        double abLen = Math.sqrt((double)(b.x-a.x)*(b.x-a.x) + (double)(b.y-a.y)*(b.y-a.y));
        double apLen = Math.sqrt((double)(a.x-p.x)*(a.x-p.x) + (double)(a.y-p.y)*(a.y-p.y));
        double bpLen = Math.sqrt((double)(b.x-p.x)*(b.x-p.x) + (double)(b.y-p.y)*(b.y-p.y));

        // A non-negative value means p projects at or before a, so a is the nearest point. A
        // zero-length segment also ends here, with dot 0, before any division by abLen.
        double dot = (double)(a.x-p.x)*(b.x-a.x) + (double)(a.y-p.y)*(b.y-a.y);
        if (dot >= 0) return apLen;
        // A non-positive value means p projects at or beyond b.
        dot = (double)(b.x-p.x)*(b.x-a.x) + (double)(b.y-p.y)*(b.y-a.y);
        if (dot <= 0) return bpLen;

        // Perpendicular distance
        double u = (-(double)(a.x-p.x)*(b.x-a.x) + -(double)(a.y-p.y)*(b.y-a.y)) / (abLen * abLen);
        double xProj = a.x + u * (b.x - a.x);
        double yProj = a.y + u * (b.y - a.y);
        return Math.sqrt((xProj-p.x)*(xProj-p.x) + (yProj-p.y)*(yProj-p.y));
    }

    /** Hit test against AtoN objects; shows the touched one */

    public static boolean hitAton(float x, float y) {
        Aton[] atons = RalteRoApplication.getInstance().getAtons();
        if (atons == null) return false;
        for (Aton aton : atons) {
            Position pos = aton.getPos();
            int[] xy = toScreen(pos.getLat(), pos.getLon());
            if (isWithinTouchRadius(xy[0] - x, xy[1] - y)) {
                RalteRoApplication.getInstance().showAton(aton);
                return true;
            }
        }
        return false;
    }

    /**
     * Convert lat/lon to screen coordinates using the chart geometry held by the application.
     */
    public static int[] toScreenWithGeoInit(double lat, double lon, double zoom) {
        double centerLat = RalteRoApplication.getInstance().getLatitude();
        double centerLon = RalteRoApplication.getInstance().getLongitude();
        double scale = RalteRoApplication.getInstance().getScaleInDegreesPerPixel();
        return ChartLibrary.getXYscreenFromLatLongWithGeoInit(lat, lon, RalteRoApplication.getInstance().getMapRect(), scale, zoom, centerLat, centerLon);
    }

    /**
     * Convert lat/lon to current screen coordinates.
     *
     * @param lat latitude in decimal degrees
     * @param lon longitude in decimal degrees
     * @return {x, y} in screen pixels
     */
    public static int[] toScreen(double lat, double lon) {
        return ChartLibrary.getXYscreenFromLatLong(lat, lon);
    }

    /**
     * Returns true if {@code (dx, dy)} falls within the touch slop radius (in px)
     * around a hit target. Assumes the caller has already computed the object's
     * screen position relative to the touch point.
     *
     * @param dx x delta between touch point and object
     * @param dy y delta between touch point and object
     * @return true if the touch is within 40dp of the object
     */
    public static boolean isWithinTouchRadius(double dx, double dy) {
        // The radius is 40 dp converted to pixels, with a strict less-than. isNearSegment and
        // hitTideStation use the same 40 dp.
        return Math.sqrt(dx * dx + dy * dy) < UiUtils.dpToPx(40.0F);
    }

    /** Signed distance of (lat3, lon3) from the line through points 1 and 2, in degrees of latitude */
    public static double crossTrackDistance(double lat1, double lon1,
                                            double lat2, double lon2,
                                            double lat3, double lon3) {
        // Flat approximation: longitudes are scaled by the cosine of the mean latitude of points 1
        // and 2. At a mean of 60° the scale is 0.5, so 1° of longitude counts as 0.5° of latitude.
        double scale = Math.cos((lat1 + lat2) * 0.5 * Math.PI / 180);

        double x1 = lon1 * scale, y1 = lat1;
        double x2 = lon2 * scale, y2 = lat2;
        double x3 = lon3 * scale, y3 = lat3;

        double dx = x2 - x1;
        double dy = y2 - y1;

        double denom = dx * dx + dy * dy;

        // Positive on the right of the direction 1→2 and on the line itself, negative on the left.
        // For 1=(0,0), 2=(0,1) heading north, point (0,1 east) gives +1.
        double side = ((y1 - y3) * dx - (x1 - x3) * dy) < 0 ? -1 : 1;

        double dot = (x3 - x1) * dx + (y3 - y1) * dy;

        // This is the offset from the infinite line, not the segment. Identical points 1 and 2
        // make denom 0 and the result NaN.
        double perpX = (x3 - x1) - dx * dot / denom;
        double perpY = (y3 - y1) - dy * dot / denom;

        return Math.sqrt(perpX * perpX + perpY * perpY) * side;
    }

    /**
     * Check whether a position (e.g. the boat's GPS location) is close enough to
     * the currently active waypoint that the route should move on to the next one.
     * If the route is no longer valid, route-activated is cleared and saved.
     *
     * @param position current own-ship location
     */
    public static void checkWaypointArrival(Location position) {
        Route route = RalteRoApplication.getInstance().getRoutes().getCurrentRoute();

        // Without a position, a route, or at least two waypoints, route activation is cleared and
        // saved.
        if (position == null || route == null || route.getWpts().size() < 2) {
            Settings settings = RalteRoApplication.getInstance().getSettings();
            settings.setRoute_activated(false);
            RalteRoApplication.getInstance().saveSettings(settings);
            return;
        }

        RouteWayPoint wpt = route.getActiveWpt();
        // if no active waypoint is selected, choose the nearest leg automatically
        if (wpt == null) {
            // When no waypoint is active, one is chosen and the arrival test is skipped until the
            // next call.
            selectNearestWaypoint(position);
            return;
        }

        // If the active waypoint is not in the list, indexOf gives -1, so there is no previous leg
        // and the "next" waypoint is the first one.
        int index = route.getWpts().indexOf(wpt);
        int endWpt = route.getWpts().size() - 1;

        // we need prev, act and next positions
        RouteWayPoint wptprev = null;
        if (index > 0)
            wptprev = route.getWpts().get(index-1);

        RouteWayPoint wptnext = null;
        if (index != endWpt)
            wptnext = route.getWpts().get(index+1);

        double nmdeg = 60;
        double deg0 = 0., deg1 = 0., degact = 0., degdiff = 0., nmdist = 0.;

        // With no next leg deg1 copies deg0; with no previous leg deg0 copies deg1.
        if (wptprev != null) {
            // LEG 1: prev <-> act
            float[] distanceAndBearing = LocationUtils.distanceAndBearing(wptprev.getLat(), wptprev.getLon(), wpt.getLat(), wpt.getLon());
            deg0 = distanceAndBearing[1];
        }

        if (wptnext != null) {
            // LEG 2: act <-> next
            float[] distanceAndBearing = LocationUtils.distanceAndBearing(wpt.getLat(), wpt.getLon(), wptnext.getLat(), wptnext.getLon());
            deg1 = distanceAndBearing[1];
        } else
            deg1 = deg0;
        if (wptprev == null)
            deg0 = deg1;

        // Distance and bearing from the actual position to the active waypoint,
        // compared with the average bearing of the adjacent legs
        float[] distanceAndBearing = LocationUtils.distanceAndBearing(position.getLatitude(), position.getLongitude(), wpt.getLat(), wpt.getLon());
        nmdist = distanceAndBearing[0];
        degact = distanceAndBearing[1];
        // degdiff lies in 0..180 and compares the bearing to the waypoint with the mean bearing of
        // the adjacent legs.
        degdiff = angularDistance(degact, bearing(deg0,deg1));

        // trigger:
        boolean in_circle = nmdist * 1852 < 20; // closer than 20m to actual waypoint
        // Needs degdiff over 90 and nmdist below 1000/600 ≈ 1.67.
        boolean passed = (Math.abs(degdiff) > 90) && (10 * nmdeg * nmdist < 1000); // waypoint lies behind us

        // advance to the next waypoint
        if ((in_circle||passed))
            RalteRoApplication.getInstance().moveActiveWaypoint(true);

    }

    /**
     * App targets are tested before NMEA targets. A hit stores the target MMSI and saves the
     * settings.
     */
    public static boolean hitAisTarget(float x, float y) {
        AISTarget[] targets = RalteRoApplication.getInstance().getAisTargets();
        if (targets != null) {
            for (AISTarget target : targets) {
                Position pos = target.getPos();
                int[] xy = toScreen(pos.getLat(), pos.getLon());
                if (isWithinTouchRadius(xy[0] - x, xy[1] - y)) {
                    RalteRoApplication.getInstance().showAisTarget(target);
                    Settings settings = RalteRoApplication.getInstance().getSettings();
                    settings.setActive_target_mmsi(target.getMmsi());
                    RalteRoApplication.getInstance().saveSettings(settings);
                    return true;
                }
            }
        }

        // NMEA AIS targets (if enabled)
        if (RalteRoApplication.getInstance().getSettings().isNmeaOnOff() && RalteRoApplication.getInstance().getSettings().isUseNmeaForAis()) {
            for (AISTarget target : ChartLibrary.getAisTargets()) {
                Position pos = target.getPos();
                int[] xy = toScreen(pos.getLat(), pos.getLon());
                if (isWithinTouchRadius(xy[0] - x, xy[1] - y)) {
                    RalteRoApplication.getInstance().showAisTarget(target);
                    Settings settings = RalteRoApplication.getInstance().getSettings();
                    settings.setActive_target_mmsi(target.getMmsi());
                    RalteRoApplication.getInstance().saveSettings(settings);
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hitErblObject(float x, float y, java.util.List<ErblObject> erblObjects) {
        if (erblObjects == null) return false;
        // For each object the centre is tested before the outer point.
        for (ErblObject erblObject : erblObjects) {
            int[] xy = toScreen(erblObject.getCenterLatitude(), erblObject.getCenterLongitude());
            if (isWithinTouchRadius(xy[0] - x, xy[1] - y)) {
                RalteRoApplication.getInstance().getMainActivity().confirmDeleteErbl(erblObject);
                return true;
            }
            xy = toScreen(erblObject.getOuterLatitude(), erblObject.getOuterLongitude());
            if (isWithinTouchRadius(xy[0] - x, xy[1] - y)) {
                RalteRoApplication.getInstance().getMainActivity().confirmDeleteErbl(erblObject);
                return true;
            }
        }
        return false;
    }

    /**
     * OWN_SHIP entries are not hit but are counted, so the index is the list index. For
     * [OWN_SHIP, A], a hit on A returns 1.
     */
    public static int hitErblObjectIndex(float x, float y, java.util.List<ErblObject> erblObjects) {
        if (erblObjects == null) return -1;
        int i = 0;
        for (ErblObject erblObject : erblObjects) {
            if (erblObject.getType().equals(ErblObject.ErblType.OWN_SHIP)) { i++; continue; }
            int[] xy = toScreen(erblObject.getCenterLatitude(), erblObject.getCenterLongitude());
            if (isWithinTouchRadius(xy[0] - x, xy[1] - y)) return i;
            i++;
        }
        return -1;
    }

    /**
     * Like hitErblObjectIndex, every object is counted, so both return list indexes.
     */
    public static int hitErblOuterIndex(float x, float y, java.util.List<ErblObject> erblObjects) {
        if (erblObjects == null) return -1;
        int i = 0;
        for (ErblObject erblObject : erblObjects) {
            int[] xy = toScreen(erblObject.getOuterLatitude(), erblObject.getOuterLongitude());
            if (isWithinTouchRadius(xy[0] - x, xy[1] - y)) return i;
            i++;
        }
        return -1;
    }

    public static int hitTideStation(int x, int y) {
        return ChartLibrary.GetTideStationTaped(x, y, UiUtils.dpToPx(40.0F));
    }

    /** True if the touch lies within the touch radius of the segment start-end */
    public static boolean isNearSegment(MotionEvent event, int[] start, int[] end) {
        // Touch coordinates are truncated to int pixels.
        return distanceToSegment(new Point((int) event.getX(), (int) event.getY()), new Point(start[0], start[1]), new Point(end[0], end[1]))
                < UiUtils.dpToPx(40.0F);
    }

    public static boolean hitWeatherStation(float x, float y) {
        WeatherStation[] weatherStations = RalteRoApplication.getInstance().getWeatherStations();
        if (weatherStations == null) return false;
        for (WeatherStation weatherStation : weatherStations) {
            Position pos = weatherStation.getPos();
            int[] xy = toScreen(pos.getLat(), pos.getLon());
            if (isWithinTouchRadius(xy[0] - x, xy[1] - y)) {
                RalteRoApplication.getInstance().showWeatherStation(weatherStation);
                Settings settings = RalteRoApplication.getInstance().getSettings();
                settings.setActive_ws_pos(pos);
                RalteRoApplication.getInstance().saveSettings(settings);
                return true;
            }
        }
        return false;
    }

    public static boolean selectFacebookFriend(float x, float y) {
        FacebookFriends friends = RalteRoApplication.getInstance().getFacebookFriends();
        if (friends == null || friends.getFriendList() == null) return false;
        for (FbFriend friend : friends.getFriendList()) {
            int[] xy = toScreen(friend.getPos().getLat(), friend.getPos().getLon());
            if (isWithinTouchRadius(xy[0] - x, xy[1] - y)) {
                Toast.makeText(RalteRoApplication.getInstance(), friend.getName(), Toast.LENGTH_LONG).show();
                return true;
            }
        }
        return false;
    }

    public static boolean hitMark(float x, float y) {
        for (Mark mark : RalteRoApplication.getInstance().getMarks().getMarkList()) {
            int[] xy = toScreen(mark.getLat(), mark.getLon());
            if (isWithinTouchRadius(xy[0] - x, xy[1] - y)) {
                RalteRoApplication.getInstance().selectMark(mark);
                RalteRoApplication.getInstance().showMark(mark, true);
                return true;
            }
        }
        return false;
    }

    public static boolean hitRouteWaypoint(float x, float y) {
        Route route = RalteRoApplication.getInstance().getRoutes().getCurrentRoute();
        if (route == null) return false;
        for (RouteWayPoint wpt : route.getWpts()) {
            int[] xy = toScreen(wpt.getLat(), wpt.getLon());
            if (isWithinTouchRadius(xy[0] - x, xy[1] - y)) {
                RalteRoApplication.getInstance().showWayPoint(route, wpt, false);
                return true;
            }
        }
        return false;
    }

    /** Activate the end waypoint of the route leg nearest to the position */
    public static void selectNearestWaypoint(Location position) {
        Route route = RalteRoApplication.getInstance().getRoutes().getCurrentRoute();

        if (position == null || route == null || route.getWpts().size() < 2) {
            Settings settings = RalteRoApplication.getInstance().getSettings();
            settings.setRoute_activated(false);
            RalteRoApplication.getInstance().saveSettings(settings);
            return;
        }

        // waypoint which is on nearest leg
        int[] xyboat = toScreen(position.getLatitude(), position.getLongitude());
        RouteWayPoint maxwpt = null;
        double minElemDist = 0.;
        for (int i = 1; i<route.getWpts().size(); i++) {
            RouteWayPoint wpt0 = route.getWpts().get(i-1);
            RouteWayPoint wpt1 = route.getWpts().get(i);
            int[] xy0 = toScreen(wpt0.getLat(), wpt0.getLon());
            int[] xy1 = toScreen(wpt1.getLat(), wpt1.getLon());
            // nearest leg
            double legDist = distanceToSegment(new Point(xyboat[0], xyboat[1]),
                    new Point(xy0[0], xy0[1]),
                    new Point(xy1[0], xy1[1]));

            // i == 1 seeds the minimum. With a strict less-than, ties keep the earlier leg.
            if (i == 1 || (legDist < minElemDist)) {
                minElemDist = legDist;
                maxwpt = wpt1;
            }
        }
        RalteRoApplication.getInstance().setActiveWaypoint(maxwpt);
    }

    /**
     * Gives acos(cos(a-b)), an unsigned difference in 0..180 that handles wrap-around. 350 and 10
     * give 20.
     */
    private static double angularDistance(double deg1, double deg2) {
        double radianP1 = deg1 * Math.PI / 180;
        double radianP2 = deg2 * Math.PI / 180;

        double radianG1 = Math.sin(radianP1);
        double radianG2 = Math.cos(radianP1);

        double radianG3 = Math.sin(radianP2);
        double radianG4 = Math.cos(radianP2);

        double variable1 = Math.acos(radianG1 * radianG3 + radianG2 * radianG4);

        return variable1 * 180 / Math.PI;
    }

    /**
     * Circular mean of two bearings: 350 and 30 give 10, not 190. Opposite bearings such as 0 and
     * 180 sum to zero and give 0.
     */
    private static double bearing(double deg1, double deg2) {
        double radian1 = deg1 * Math.PI / 180;
        double r1_1 = Math.sin(radian1);
        double r1_2 = Math.cos(radian1);

        double radian2 = deg2 * Math.PI / 180;
        double r2_1 = Math.sin(radian2);
        double r2_2 = Math.cos(radian2);

        double x = r1_1 + r2_1;
        double y = r1_2 + r2_2;

        if (x == 0.0 && y == 0.0) {
            return 0;
        } else {
            return Math.atan2(x, y) * 180 / Math.PI;
        }

    }
}
