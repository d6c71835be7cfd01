// Stand-in for the native chart engine chartengine2jni (not the real engine): a Robolectric shadow
// of com.raltero.android.ChartLibrary. It draws nothing; it keeps the view of the last plot for the
// projection, reads the stand-in chart files, tides, polars and (through edu.ucar:grib) GRIB files,
// and routes along the rhumb line.
package com.raltero.android.stub.chartengine;

import android.graphics.Point;
import android.graphics.Rect;

import com.raltero.android.ChartLibrary;
import com.raltero.android.model.AISTarget;
import com.raltero.android.model.Aton;
import com.raltero.android.model.ChartInfo;
import com.raltero.android.model.ChartObject;
import com.raltero.android.model.ChartObjectValue;
import com.raltero.android.model.ChartSearchObject;
import com.raltero.android.model.ChartSettings;
import com.raltero.android.model.ErblObject;
import com.raltero.android.model.FbFriend;
import com.raltero.android.model.Grib;
import com.raltero.android.model.Mark;
import com.raltero.android.model.Position;
import com.raltero.android.model.RouteWayPoint;
import com.raltero.android.model.RoutingResult;
import com.raltero.android.model.TideStation;
import com.raltero.android.model.TrackPosition;
import com.raltero.android.model.WeatherStation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Replaces ChartLibrary's native methods under Robolectric with Java that keeps shared static
 * state. plotChartLayer stores the view centred on the surface, plotTideStations stores the tide
 * view, plotGrib stores the GRIB time and initLibrary stores the base path. Screen and geographic
 * conversions go through View, a flat projection that scales longitude by the cosine of the centre
 * latitude, so a lookup lines up with a plot only when given the same centre, scale and heading.
 * Methods given no Rect reuse the last plotted screen centre. Chart objects come from
 * EngineData.loadCharts, rerun by init and updateChartEngine and cleared by release, and the
 * object queries return those within 32 dp, nearest first. getWind reads the GRIB last passed to
 * loadGrib at the plotted or first time, and route walks the rhumb line in one-hour steps,
 * reporting failures through the result's status.
 */
@Implements(ChartLibrary.class)
public class ShadowChartLibrary {
    /** Storage key of this engine stand-in (AesHelper prefixes it and cuts it to 16 bytes). */
    private static final byte[] AES_KEY = "CEStandInKey2024".getBytes(StandardCharsets.US_ASCII);
    private static final double KNOTS_PER_MS = 1.943844;
    private static final List<String> DEPTH_ATTRS = Arrays.asList("DRVAL1", "DRVAL2", "VALSOU", "VALDCO",
            "HORCLR", "VERCLR", "VERCSA", "ELEVAT");

    /** A view: screen centre (px), chart centre, degrees of latitude per pixel, heading. */
    static final class View {
        final double cx, cy, lat, lon, scale, heading;

        View(double cx, double cy, double lat, double lon, double scale, double heading) {
            this.cx = cx;
            this.cy = cy;
            this.lat = lat;
            this.lon = lon;
            this.scale = scale;
            this.heading = heading;
        }

        /** Same geometry as GLChartLayer.applyViewRect: x east, y south, rotated by heading. */
        double[] toGeo(double x, double y) {
            double dx = x - cx, dy = y - cy, h = Math.toRadians(heading);
            double east = scale * (dx * Math.cos(h) - dy * Math.sin(h));
            double north = -scale * (dx * Math.sin(h) + dy * Math.cos(h));
            return new double[] {lat + north, wrap(lon + east / Math.cos(Math.toRadians(lat)))};
        }

        double[] toScreen(double pLat, double pLon) {
            double east = wrap(pLon - lon) * Math.cos(Math.toRadians(lat)), north = pLat - lat;
            double h = Math.toRadians(heading);
            return new double[] {cx + (east * Math.cos(h) - north * Math.sin(h)) / scale,
                    cy - (east * Math.sin(h) + north * Math.cos(h)) / scale};
        }
    }

    private static volatile View chartView = new View(0, 0, 0, 0, 1e-4, 0);
    private static volatile View tideView;
    private static volatile String basePath;
    private static volatile String[] chartIds = new String[0];
    private static volatile EngineData.Charts charts = new EngineData.Charts();
    private static volatile GribData lastGrib;
    private static volatile long gribTime;

    static String basePath() {
        return basePath;
    }

    private static double wrap(double lon) {
        return ((lon + 180) % 360 + 360) % 360 - 180;
    }

    private static View view(Rect rect, double lat, double lon, double scale, double heading) {
        View last = chartView;
        double cx = rect != null ? (rect.left + rect.right) / 2.0 : last.cx, cy = rect != null ? (rect.top + rect.bottom) / 2.0 : last.cy;
        return new View(cx, cy, lat, lon, scale, heading);
    }

    private static int[] round(double[] xy) {
        return new int[] {(int) Math.round(xy[0]), (int) Math.round(xy[1])};
    }

    /** Rhumb line from 1 to 2: {distance in degrees of arc, true bearing}. */
    static double[] rhumb(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1;
        double dl = Math.toRadians(wrap(lon2 - lon1));
        double dpsi = Math.log(Math.tan(Math.PI / 4 + p2 / 2) / Math.tan(Math.PI / 4 + p1 / 2));
        double q = Math.abs(dpsi) > 1e-12 ? dp / dpsi : Math.cos(p1);
        double dist = Math.toDegrees(Math.sqrt(dp * dp + q * q * dl * dl));
        double brg = (Math.toDegrees(Math.atan2(dl, dpsi)) + 360) % 360;
        return new double[] {dist, brg};
    }

    /** Point at fraction f along the rhumb line from 1 to 2 (latitude is linear in distance). */
    private static double[] along(double lat1, double lon1, double lat2, double lon2, double f) {
        double lat = lat1 + f * (lat2 - lat1), dl = wrap(lon2 - lon1);
        double psi1 = psi(lat1), dpsi = psi(lat2) - psi1;
        double lon = Math.abs(dpsi) > 1e-12 ? lon1 + dl * (psi(lat) - psi1) / dpsi : lon1 + f * dl;
        return new double[] {lat, wrap(lon)};
    }

    private static double psi(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    @Implementation
    protected static void __staticInitializer__() {
        // no System.loadLibrary: this shadow is the engine
    }

    @Implementation
    protected static double[] GetDISTandBRGLoxodromBase(double lat1, double lon1, double lat2, double lon2) {
        return rhumb(lat1, lon1, lat2, lon2);
    }

    @Implementation
    protected static TideStation GetTideStationData(int id, long from, long to, boolean feet) {
        List<EngineData.Tide> tides = EngineData.tides();
        EngineData.Tide tide = id >= 0 && id < tides.size() ? tides.get(id) : null;
        long step = Math.max(600, (to - from) / 2000);
        int n = tide == null || to < from ? 0 : (int) ((to - from) / step) + 1;
        double[] times = new double[n], levels = new double[n];
        for (int i = 0; i < n; i++) {
            times[i] = from + i * step;
            levels[i] = tide.height(times[i]) / (feet ? 0.3048 : 1);
        }
        String name = tide == null ? "" : tide.name;
        return new TideStation(name, from, to, times, levels);
    }

    @Implementation
    protected static int GetTideStationTaped(int x, int y, float radius) {
        View v = tideView != null ? tideView : chartView;
        List<EngineData.Tide> tides = EngineData.tides();
        int best = -1;
        double bestD = radius;
        for (int i = 0; i < tides.size(); i++) {
            double[] xy = v.toScreen(tides.get(i).lat, tides.get(i).lon);
            double d = Math.hypot(xy[0] - x, xy[1] - y);
            if (d <= bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    @Implementation
    protected static byte[] getAESKey() {
        return AES_KEY.clone();
    }

    @Implementation
    protected static AISTarget[] getAisTargets() {
        return ShadowNMEAUtil.targets();
    }

    /** Chart objects within 32 dp of screen point (x, y) of the view, nearest first. */
    private static List<EngineData.ChartObj> near(EngineData.Charts c, View v, double x, double y, double displayScale) {
        double radius = 32 * (displayScale > 0 ? displayScale : 1);
        List<EngineData.ChartObj> found = new ArrayList<>();
        for (EngineData.ChartObj o : c.objects) {
            if (px(v, o, x, y) <= radius) found.add(o);
        }
        found.sort(Comparator.comparingDouble(o -> px(v, o, x, y)));
        return found;
    }

    private static double px(View v, EngineData.ChartObj o, double x, double y) {
        double[] xy = v.toScreen(o.lat, o.lon);
        return Math.hypot(xy[0] - x, xy[1] - y);
    }

    private static String value(String acr, String value, boolean feet) {
        if (!DEPTH_ATTRS.contains(acr)) return value;
        try {
            double m = Double.parseDouble(value);
            return feet ? String.format(java.util.Locale.US, "%.1f ft", m / 0.3048) : value + " m";
        } catch (NumberFormatException e) {
            return value;
        }
    }

    @Implementation
    protected static ChartInfo getFullObjInfo(double cLat, double cLon, double x, double y, double scale, double heading, Rect rect, double displayScale) {
        View v = view(rect, cLat, cLon, scale, heading);
        EngineData.Charts c = charts;
        List<EngineData.ChartObj> near = near(c, v, x, y, displayScale);
        ChartObject[] objects = new ChartObject[near.size()];
        for (int i = 0; i < objects.length; i++) {
            EngineData.ChartObj o = near.get(i);
            ChartObjectValue[] values = new ChartObjectValue[o.attrs.size()];
            for (int k = 0; k < values.length; k++) {
                String[] a = o.attrs.get(k);
                values[k] = new ChartObjectValue(a[0], c.attrDesc(a[0]), a[1]);
            }
            objects[i] = new ChartObject(o.lat, o.lon, c.code(o), 1, c.classDesc(o) + ": " + o.name, o.name,
                    values, new ChartObjectValue[0]);
        }
        double[] ll = v.toGeo(x, y);
        ChartInfo info = new ChartInfo(ll[0], ll[1], objects);
        if (!near.isEmpty()) {
            info.setChartName(near.get(0).cell);
            info.setChartIssueDate(near.get(0).issue);
        }
        return info;
    }

    @Implementation
    protected static double[] getLatLongFromXYscreen(Rect rect, double lat, double lon, double scale, double heading, int x, int y) {
        return view(rect, lat, lon, scale, heading).toGeo(x, y);
    }

    @Implementation
    protected static Object[] getSimpleObjInfo(double cLat, double cLon, double x, double y, double scale, double heading, Rect rect, double displayScale, boolean feet) {
        EngineData.Charts c = charts;
        List<EngineData.ChartObj> near = near(c, view(rect, cLat, cLon, scale, heading), x, y, displayScale);
        if (near.isEmpty()) return new Object[] {new byte[0], new byte[0]};
        EngineData.ChartObj o = near.get(0);
        StringBuilder desc = new StringBuilder(c.classDesc(o));
        for (String[] a : o.attrs) desc.append(", ").append(c.attrDesc(a[0])).append(' ').append(value(a[0], a[1], feet));
        return new Object[] {o.name.getBytes(StandardCharsets.ISO_8859_1), desc.toString().getBytes(StandardCharsets.ISO_8859_1)};
    }

    /** Wind of the GRIB last loaded at time j (epoch s or ms; 0 = the time last plotted): {m/s, degrees from}. */
    @Implementation
    protected static double[] getWind(long j, double lat, double lon) {
        GribData g = lastGrib;
        long t = j > 100000000000L ? j / 1000 : j;
        if (t <= 0) t = gribTime;
        if (t <= 0 && g != null) t = g.start;
        double[] uv = g == null ? null : g.uv(false, t, lat, lon);
        if (uv == null) return new double[] {-1, 0};
        return new double[] {Math.hypot(uv[0], uv[1]), (Math.toDegrees(Math.atan2(-uv[0], -uv[1])) + 360) % 360};
    }

    @Implementation
    protected static int[] getXYscreenFromLatLong(double lat, double lon) {
        return round(chartView.toScreen(lat, lon));
    }

    @Implementation
    protected static int[] getXYscreenFromLatLongWithGeoInit(double lat, double lon, Rect rect, double scale, double heading, double cLat, double cLon) {
        return round(view(rect, cLat, cLon, scale, heading).toScreen(lat, lon));
    }

    @Implementation
    protected static void init() {
        charts = EngineData.loadCharts(basePath, chartIds);
    }

    @Implementation
    protected static void initLibrary(String base, String objNames, String attrNames, String encObjNames, String encAttrNames,
            String lookupTables, String attrList, String pslData, String dayColors, String duskColors, String nightColors) {
        basePath = base;
    }

    @Implementation
    protected static Grib loadGrib(String path) {
        GribData g = GribData.open(path);
        if (g == null) return null;
        lastGrib = g;
        Grib grib = new Grib();
        grib.setHasWind(g.hasWind);
        grib.setHasCurrent(g.hasCurrent);
        grib.setStartDate(g.start);
        grib.setEndDate(g.end);
        grib.setType(g.edition);
        return grib;
    }

    @Implementation
    protected static int loadPolar(String path) {
        return EngineData.readPolar(path) != null ? 0 : 1;
    }

    @Implementation
    protected static void plotAisTargets(ChartSettings cs, AISTarget[] targets, int n, int activeMmsi, int ownMmsi, double lat, double lon, double scale, double heading,
            int symTime, int symMarks, Rect rect, double displayScale, boolean names, boolean vectors, boolean nmeaAis) {
    }

    @Implementation
    protected static void plotAisWeatherStations(ChartSettings cs, WeatherStation[] stations, int n, Position active, double lat, double lon, Rect rect,
            double scale, double displayScale, boolean names, double heading) {
    }

    @Implementation
    protected static void plotAtons(ChartSettings cs, Aton[] atons, int n, double lat, double lon, Rect rect, double scale, double displayScale, boolean names, double heading) {
    }

    @Implementation
    protected static void plotChartLayer(ChartSettings cs, int width, int height, double lat, double lon, double scale, double displayScale, double heading) {
        chartView = new View(width / 2.0, height / 2.0, lat, lon, scale, heading);
    }

    @Implementation
    protected static void plotCursor(ChartSettings cs, int x, int y, double displayScale) {
    }

    @Implementation
    protected static void plotErblObjects(ChartSettings cs, ErblObject[] objects, int n, double lat, double lon, double scale, double heading, Rect rect, double displayScale) {
    }

    @Implementation
    protected static void plotFacebookFriends(ChartSettings cs, FbFriend[] friends, int n, double lat, double lon, double scale, double heading, Rect rect, double displayScale) {
    }

    /** Records the GRIB time shown (ms) for getWind. */
    @Implementation
    protected static void plotGrib(ChartSettings cs, Rect rect, long timeMs, int i, double lat, double lon, double scale, double displayScale, double heading) {
        gribTime = timeMs > 100000000000L ? timeMs / 1000 : timeMs;
    }

    @Implementation
    protected static void plotMarks(ChartSettings cs, Mark[] marks, int n, Rect rect, double lat, double lon, double scale, double displayScale, double heading) {
    }

    @Implementation
    protected static void plotMob(ChartSettings cs, double scale, Position mob, Rect rect, double lat, double lon, double displayScale, double heading) {
    }

    @Implementation
    protected static void plotNorthArrow(ChartSettings cs, Rect rect, double heading, double displayScale, boolean headUp) {
    }

    @Implementation
    protected static void plotOwnShipSymbol(ChartSettings cs, double scale, double heading, Position pos, Rect rect, boolean panZoom, double lat, double lon,
            boolean followLock, int symTime, int symMarks, double ringsRange, int rings, double bow, double stern, double port, double stbd,
            double displayScale, boolean nmeaHeading) {
    }

    @Implementation
    protected static void plotRoute(ChartSettings cs, RouteWayPoint[] wpts, int n, Rect rect, double lat, double lon, double scale, double displayScale,
            double heading, boolean dragging, Point drag, boolean editMode, RouteWayPoint active, int dragged, double d6, boolean gribTimes, long gribTime) {
    }

    @Implementation
    protected static void plotScaleBar(ChartSettings cs, Rect rect, double scale, double displayScale) {
    }

    /** Records the view in which the tide stations are shown, for GetTideStationTaped. */
    @Implementation
    protected static void plotTideStations(ChartSettings cs, double lat, double lon, Rect rect, double scale, double displayScale, double heading) {
        tideView = view(rect, lat, lon, scale, heading);
    }

    @Implementation
    protected static int[] plotTrackCached(ChartSettings cs, TrackPosition[] startEnd, int total, Rect rect, double lat, double lon, double scale,
            double displayScale, boolean selected, double distance, double heading) {
        return new int[] {0};
    }

    @Implementation
    protected static void plotTrackExplicit(ChartSettings cs, TrackPosition[] positions, int n, Rect rect, double lat, double lon, double scale,
            double displayScale, boolean selected, double distance, double heading) {
    }

    @Implementation
    protected static void release() {
        chartIds = new String[0];
        charts = new EngineData.Charts();
    }

    @Implementation
    protected static void repaintExistingChartImage(double cx, double cy, double w, double h) {
    }

    /**
     * Plain router: the rhumb line from start to end in steps of one hour, with the boat speed, or
     * with the polar's best speed made good at the GRIB wind; the ocean current adds along the course.
     */
    @Implementation
    protected static RouteWayPoint[] route(RoutingResult result, int start, double lat1, double lon1, double lat2, double lon2, double speed,
            String polarPath, String windPath, String currentPath, int safetyContour) {
        EngineData.Polar polar = null;
        GribData wind = null, current = null;
        int status = 0;
        if (polarPath != null && !polarPath.isEmpty()) {
            polar = EngineData.readPolar(polarPath);
            if (polar == null) {
                result.setStatus(2001);
                return null;
            }
        }
        if (windPath != null && !windPath.isEmpty()) {
            wind = GribData.open(windPath);
            if (wind == null || !wind.hasWind) {
                result.setStatus(3001);
                return null;
            }
        } else if (polar != null) {
            result.setStatus(3001);
            return null;
        }
        if (polar == null && speed <= 0) {
            result.setStatus(2001);
            return null;
        }
        if (currentPath != null && !currentPath.isEmpty()) {
            current = GribData.open(currentPath);
            if (current == null || !current.hasCurrent) status = 3;
        }
        double[] db = rhumb(lat1, lon1, lat2, lon2);
        double total = db[0] * 60, course = db[1], done = 0, lastSpeed = speed;
        long t = start;
        List<RouteWayPoint> out = new ArrayList<>();
        while (true) {
            double[] p = along(lat1, lon1, lat2, lon2, total > 0 ? done / total : 1);
            // tws in knots for the polar; the waypoint keeps it in m/s, as the app shows it
            double boat = speed, tws = 0, twsMs = 0, twa = 0;
            if (polar != null) {
                double[] uv = wind.uv(false, t, p[0], p[1]);
                if (uv == null) {
                    status = Math.max(status, 2);
                    boat = lastSpeed > 0 ? lastSpeed : polar.at(90, polar.tws[polar.tws.length / 2]);
                } else {
                    twsMs = Math.hypot(uv[0], uv[1]);
                    tws = twsMs * KNOTS_PER_MS;
                    double from = (Math.toDegrees(Math.atan2(-uv[0], -uv[1])) + 360) % 360;
                    twa = Math.abs(((from - course) % 360 + 540) % 360 - 180);
                    boat = 0;
                    for (int a = 0; a <= 180; a += 2) boat = Math.max(boat, polar.at(a, tws) * Math.cos(Math.toRadians(a - twa)));
                }
            }
            double sog = boat;
            double[] cur = current == null ? null : current.uv(true, t, p[0], p[1]);
            if (cur != null) {
                double c = Math.toRadians(course);
                sog += (cur[0] * Math.sin(c) + cur[1] * Math.cos(c)) * KNOTS_PER_MS;
            }
            if (sog < 0.1) {
                status = Math.max(status, 3);
                sog = 0.1;
            }
            lastSpeed = boat;
            out.add(new RouteWayPoint(p[0], p[1], course, sog, twa, twsMs, (int) t, (int) (t - start)));
            if (done >= total && out.size() > 1) break;
            double step = Math.min(sog, total - done);
            done = step == total - done ? total : done + step;
            t += Math.round(step / sog * 3600);
            if (out.size() > 2000) {
                result.setStatus(1);
                return null;
            }
        }
        result.setStatus(status);
        return out.toArray(new RouteWayPoint[0]);
    }

    /** Chart objects whose names contain the text, nearest to (lat, lon) first. */
    @Implementation
    protected static ChartSearchObject[] searchChart(String text, double lat, double lon) {
        EngineData.Charts c = charts;
        String q = text == null ? "" : text.trim().toLowerCase(java.util.Locale.ROOT);
        List<EngineData.ChartObj> hits = new ArrayList<>();
        for (EngineData.ChartObj o : c.objects) {
            if (o.name.toLowerCase(java.util.Locale.ROOT).contains(q)) hits.add(o);
        }
        hits.sort(Comparator.comparingDouble(o -> rhumb(lat, lon, o.lat, o.lon)[0]));
        ChartSearchObject[] result = new ChartSearchObject[Math.min(hits.size(), 200)];
        for (int k = 0; k < result.length; k++) {
            EngineData.ChartObj o = hits.get(k);
            result[k] = new ChartSearchObject(o.name.getBytes(StandardCharsets.ISO_8859_1), o.cell, 1, o.index, c.code(o), o.lat, o.lon,
                    rhumb(lat, lon, o.lat, o.lon)[0] * 60);
        }
        return result;
    }

    @Implementation
    protected static void updateChartEngine(String[] ids, int n) {
        chartIds = ids == null ? new String[0] : Arrays.copyOf(ids, Math.min(n, ids.length));
        charts = EngineData.loadCharts(basePath, chartIds);
    }
}
