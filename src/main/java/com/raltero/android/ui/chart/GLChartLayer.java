/*
 * Draws the chart through ChartLibrary on each GL frame, along with AIS, marks, tracks, own ship,
 * ERBL, route and GRIB overlays. It also turns touch gestures into changes of the view's center
 * latitude, longitude and degrees-per-pixel scale. Pan and pinch move or scale viewRect in screen
 * pixels. applyViewRect turns that rectangle into a new view, measured from the center and scale
 * captured when the gesture began, and refreshChart then asks for a cheap frame that only
 * stretches the last chart image. On touch up, viewRect snaps back to the screen and resetView
 * sets chartDirty, so drawFrame plots the chart again. resize creates viewRect, screenRect and
 * scaleMatrix, so gestures and drawing rely on it having run first.
 */
package com.raltero.android.ui.chart;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.raltero.android.ChartLibrary;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.AISTarget;
import com.raltero.android.model.Aton;
import com.raltero.android.model.ChartInfo;
import com.raltero.android.model.ChartSettings;
import com.raltero.android.model.ErblObject;
import com.raltero.android.model.FacebookFriends;
import com.raltero.android.model.FbFriend;
import com.raltero.android.model.Mark;
import com.raltero.android.model.Position;
import com.raltero.android.model.Route;
import com.raltero.android.model.RouteWayPoint;
import com.raltero.android.model.Settings;
import com.raltero.android.model.TrackList;
import com.raltero.android.model.TrackPosition;
import com.raltero.android.model.WeatherStation;
import com.raltero.android.util.ChartHitTester;
import com.raltero.android.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL view that renders the chart with its overlays and handles pan, zoom
 * and long press gestures on it.
 */
public class GLChartLayer extends GLAbstractChart {

    /**
     * Set by onLongPress and cleared in onTouchUp and onScaleBegin. While it is true, ACTION_MOVE
     * feeds selectPoint, drawFrame plots the route at dragX/dragY, and drawOverlays skips its own
     * route pass.
     */
    private boolean longPressed;

    /**
     * Reset to 0 by loadSettings in north-up mode and set to the location bearing by
     * recenterOnLocation in head-up follow mode. Every ChartLibrary plot and coordinate conversion
     * here takes it.
     */
    private double heading = 0; // rotation of chart in degrees
    // Position of center point
    private double centerLatitude = -1;
    /**
     * Both start at -1 and are replaced in the constructor only when settings hold a saved
     * location. setCenterLat and setCenterLon clamp them and publish them to the application.
     */
    private double centerLongitude = -1;
    /**
     * Index into the current route's waypoints that a long press is dragging, or -1 when none.
     * plotRoute moves this waypoint, and onTouchUp resets it to -1 in route edit mode.
     */
    private int activeWaypoint = -1;
    /**
     * Bit set of the SHOW_* values below. loadSettings sets or clears the marks, ERBL, AIS and
     * track bits. The own ship bit is set by setOwnShipLocation and updateOwnShipPosition and
     * cleared by clearOwnShip. The Facebook friends bit is only ever set, by showFacebookFriends.
     */
    private int layerFlags;
    /**
     * Each flag is a distinct bit, so a layer is on exactly when (layerFlags & FLAG) == FLAG.
     */
    private static final int SHOW_AIS = 0x0001;
    private static final int SHOW_OWN_SHIP = 0x0002;
    private static final int SHOW_MARKS = 0x0004;
    private static final int SHOW_TRACK = 0x0008;
    private static final int SHOW_FACEBOOK_FRIENDS = 0x0010;
    // ERBL
    private static final int SHOW_ERBL = 0x0020;
    /**
     * Screen-pixel rectangle that gestures transform. It equals the screen at rest, a pan offsets
     * it, and a pinch maps it through scaleMatrix. applyViewRect reads its center offset and width
     * to derive the new view.
     */
    private RectF viewRect;
    /**
     * View size in pixels, origin at the top left, rebuilt on every resize.
     */
    private Rect screenRect;
    /**
     * Center and scale captured at ACTION_DOWN or onScaleBegin when no pan or zoom is running.
     * applyViewRect always measures from these rather than from the current center, because
     * viewRect already holds the whole offset since the gesture began; measuring from the moving
     * center would apply each step again.
     */
    private double gestureLatitude;
    private double gestureLongitude;
    private double gestureScale;
    /**
     * View used for the last plotted or stretched chart image. When chartDirty is false, drawFrame
     * draws overlays and the scale bar with these values.
     */
    private double renderedLatitude;
    private double renderedLongitude;
    private double renderedScale;
    /**
     * Read and written only through panZoomLock. It is true from the first accepted scroll or
     * pinch step until onTouchUp ends the gesture.
     */
    private boolean panZoomInProgress;
    /**
     * Degrees of latitude per screen pixel. setScaleInDegreesPerPixel keeps it between 2e-6 and
     * 0.02.
     */
    private double scaleDegreesPerPixel;
    /**
     * Fair read-write lock, created with fairness true in the constructor. It guards
     * panZoomInProgress only.
     */
    private ReentrantReadWriteLock panZoomLock;
    // Selected index for ERBL
    private int selectedIndex;
    /**
     * Chooses whether a drag moves the selected ERBL object's outer point (true) or its center
     * (false). Cleared on every touch up.
     */
    private boolean draggingOuter;
    // Drag coordinates - uses screen XY points
    private int dragX;
    /**
     * Last long-press drag position in screen pixels, stored by selectPoint in route edit mode.
     * drawFrame passes it to plotRoute.
     */
    private int dragY;
    /**
     * Null until a location arrives and again after clearOwnShip. plotOwnShip draws nothing while
     * it is null.
     */
    private Position ownShipPosition;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * When true, the chart is plotted as land and water only, and drawOverlays asks the activity
     * to draw the GRIB overlay.
     */
    private boolean gribMode;
    // Matrix is used to get current transformations for pan/zoom gestures
    private Matrix scaleMatrix;
    /**
     * Pixel offset of own ship from the screen center to keep while following. updateFollowOffset
     * sets it after a pan or zoom, resetFollowOffset zeroes it, and recenterOnLocation uses it as
     * the ship's target spot.
     */
    private Point followOffset;

    /**
     * Handles long press (route editing, ERBL selection, cursor placement) and single-finger
     * panning.
     */
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        // In route edit mode, a long press grabs the nearest waypoint, inserts one on a touched
        // leg, or appends one. It then tries ERBL objects, and finally places the cursor at the
        // point.
        @Override
        public void onLongPress(MotionEvent e) {
            // Set before any early return, so the drag in onTouchEvent and drawFrame and the
            // release handling in onTouchUp apply to every path below.
            longPressed = true;
            // Determine if we've touched a waypoint
            Settings settings = RalteRoApplication.getInstance().getSettings();
            if (settings.isEdit_route_chart_mode()) {
                Route r = RalteRoApplication.getInstance().getRoutes().getCurrentRoute();
                if (r != null) {
                    List<RouteWayPoint> waypoints = r.getWpts();
                    for (int i = 0; i < waypoints.size(); i++) {
                        // Waypoint position in screen pixels. The pixel difference to the touch is
                        // hit-tested against the touch radius.
                        int screenXY[] = ChartHitTester.toScreen(waypoints.get(i).getLat(), waypoints.get(i).getLon());
                        double dx = screenXY[0] - (int) e.getX();
                        double dy = screenXY[1] - (int) e.getY();
                        if (ChartHitTester.isWithinTouchRadius(dx, dy)) {
                            // The first waypoint in list order within the radius wins. The route
                            // is not changed here; the return also skips the ERBL checks below.
                            activeWaypoint = i;
                            return;
                        }
                    }
                    // If we haven't touched a waypoint but longpressed onto a line let's insert a new waypoint
                    for (int i = 1; i < waypoints.size(); i++) {
                        // i starts at 1 so that waypoints i-1 and i bound each leg. A hit inserts
                        // the new waypoint at index i, between them. For example, with three
                        // waypoints and a touch near the leg from 1 to 2, the new point becomes
                        // index 2, the old index 2 moves to 3, and activeWaypoint is 2.
                        int from[] = ChartHitTester.toScreen(waypoints.get(i - 1).getLat(), waypoints.get(i - 1).getLon());
                        int to[] = ChartHitTester.toScreen(waypoints.get(i).getLat(), waypoints.get(i).getLon());
                        if (ChartHitTester.isNearSegment(e, from, to)) {
                            activeWaypoint = i;
                            // screenToLatLon applies the 50 dp upward offset, so the new waypoint
                            // lands above the fingertip.
                            double[] currentLatLon = screenToLatLon(e.getX(), e.getY());
                            RouteWayPoint newWp = new RouteWayPoint();
                            newWp.setLat(currentLatLon[0]);
                            newWp.setLon(currentLatLon[1]);
                            RalteRoApplication.getInstance().getRoutes().getCurrentRoute().getWpts().add(activeWaypoint, newWp);
                            return;
                        }
                    }
                    // If none of the above add the waypoint in the end
                    double[] currentLatLon = screenToLatLon(e.getX(), e.getY());
                    // An empty route also ends up here, as both loops above are skipped.
                    // activeWaypoint becomes the new last index: 4 when the route held 4
                    // waypoints. There is no return after appending, so the ERBL checks still run.
                    RouteWayPoint newWp = new RouteWayPoint();
                    newWp.setLat(currentLatLon[0]);
                    newWp.setLon(currentLatLon[1]);
                    RalteRoApplication.getInstance().getRoutes().getCurrentRoute().getWpts().add(newWp);
                    activeWaypoint = RalteRoApplication.getInstance().getRoutes()
                            .getCurrentRoute().getWpts().size() - 1;
                }
            }
            // Also check for ERBL objects on long press
            int centerHit = ChartHitTester.hitErblObjectIndex((int) e.getX(), (int) e.getY(), erblObjects);
            // A hit on an ERBL center is preferred over a hit on an outer point. Both only record
            // the selection; the drag happens on later ACTION_MOVE events.
            if (centerHit > -1) {
                selectedIndex = centerHit;
                draggingOuter = false;
                return;
            } else {
                int outerHit = ChartHitTester.hitErblOuterIndex((int) e.getX(), (int) e.getY(), erblObjects);
                if (outerHit > -1) {
                    selectedIndex = outerHit;
                    draggingOuter = true;
                    return;
                } else {
                    // Otherwise select the pressed point
                    selectPoint((int) e.getX(), (int) e.getY());
                }
            }
        }

        // Pans by shifting viewRect with the finger. It is skipped while a pinch is active, so
        // two-finger gestures only zoom.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!scaleGestureActive) {
                setPanZoomInProgress(true);
                // distanceX is the previous minus the current finger position, so the negation
                // makes the content follow the finger. Scaling by viewRect over screen width keeps
                // pan speed matched after a pinch. For example, with viewRect 2000 wide on a
                // 1000-pixel screen, a 10-pixel drag moves viewRect by 20.
                float dx = -distanceX * viewRect.width() / screenRect.width();
                float dy = -distanceY * viewRect.height() / screenRect.height();
                // If using follow - adjust for boat position to limit scrolling
                Settings settings = RalteRoApplication.getInstance().getSettings();
                // With follow lock on, the shift is corrected by how far own ship sits past a 10%
                // margin. On a 1000-pixel-wide screen the limit is 100, and a ship at x=60 gives
                // dxp=-40, so dx grows by 40. Without a location, dxp and dyp stay 0 and nothing
                // changes.
                if (settings.isFollowLock()) {
                    boolean xOk = false;
                    boolean yOk = false;
                    int dxp = 0;
                    int dyp = 0;
                    Location currentLocation = RalteRoApplication.getInstance().getMainActivity().getLocation();
                    if (currentLocation != null) {
                        double lat = currentLocation.getLatitude();
                        double lon = currentLocation.getLongitude();
                        int[] screenXY = ChartHitTester.toScreen(lat, lon);
                        xOk = true;
                        yOk = true;
                        double dxLimit = 0.1 * screenRect.width();
                        double dyLimit = 0.1 * screenRect.height();
                        if (screenXY[0] < dxLimit) {
                            dxp = (int) (screenXY[0] - dxLimit);
                            xOk = false;
                        }
                        if (screenXY[0] > screenRect.width() - dxLimit) {
                            dxp = (int) (screenXY[0] - (screenRect.width() - dxLimit));
                            xOk = false;
                        }
                        if (screenXY[1] < dyLimit) {
                            dyp = (int) (screenXY[1] - dyLimit);
                            yOk = false;
                        }
                        if (screenXY[1] > screenRect.height() - dyLimit) {
                            dyp = (int) (screenXY[1] - (screenRect.height() - dyLimit));
                            yOk = false;
                        }
                    }
                    if (!yOk) {
                        dy -= dyp;
                    }
                    if (!xOk) {
                        dx -= dxp;
                    }
                }
                // All four edges move by the same amount, so the width, and with it the scale
                // derived in applyViewRect, stays the same during a pan.
                viewRect.set(
                    viewRect.left + dx,
                    viewRect.top + dy,
                    viewRect.right + dx,
                    viewRect.bottom + dy);
                // When applyViewRect rejects the result for being out of range, the center is left
                // alone and nothing is rendered, but viewRect keeps the shifted position.
                if (applyViewRect(viewRect)) {
                    refreshChart();
                }
            }
            return true;
        }
    };
    /**
     * True once onScale has accepted a step. onScroll ignores events while it is set, and
     * onTouchUp clears it in its pan and zoom branch.
     */
    private boolean scaleGestureActive;

    /**
     * Asks for a frame without setting chartDirty, so drawFrame only stretches the cached chart
     * image into viewRect. The overlays and scale bar are drawn at the current center and scale.
     * Tides are updated first when enabled.
     */
    private void refreshChart() {
        Settings settings = RalteRoApplication.getInstance().getSettings();
        if (settings.isChart_tides_enabled()) {
            RalteRoApplication.getInstance().getMainActivity().updateTides();
        }
        renderedRect = viewRect;
        renderedScale = scaleDegreesPerPixel;
        renderedLatitude = centerLatitude;
        renderedLongitude = centerLongitude;
        requestRender();
    }

    /**
     * Turns pinch steps into a scaled viewRect and a new view scale. It rejects steps that would
     * push own ship out of the follow margin.
     */
    private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        // Focus point of the previous step, so that a moving pinch centroid also pans.
        private float lastX;
        private float lastY;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleMatrix.reset();
            Matrix transformMatrix = new Matrix();
            float fx = detector.getFocusX();
            float fy = detector.getFocusY();
            // Scales about the focus: translate the focus to the origin, scale, then translate
            // back to the focus and on by the focus shift since the last step (fx - lastX). With
            // fx 500, lastX 490 and factor 1, the net move is +10.
            transformMatrix.postTranslate(-fx, -fy);
            transformMatrix.postScale(detector.getScaleFactor(),
                detector.getScaleFactor());
            transformMatrix.postTranslate(fx - lastX + fx,
                fy - lastY + fy);
            scaleMatrix.postConcat(transformMatrix);
            lastX = fx;
            lastY = fy;
            // viewRect is copied so it stays unchanged until the follow check below accepts the
            // step.
            RectF currentRect = new RectF(viewRect);
            RectF newRect = new RectF();
            scaleMatrix.mapRect(newRect, currentRect);
            boolean validForFollowCase = true;
            Settings settings = RalteRoApplication.getInstance().getSettings();
            // The center and scale are updated from newRect before the follow check. They keep
            // that update even when the check then refuses the step for viewRect.
            applyViewRect(newRect);
            if (settings.isFollowLock()) {
                Location currentLocation = RalteRoApplication.getInstance().getMainActivity().getLocation();
                if (currentLocation != null) {
                    double lat = currentLocation.getLatitude();
                    double lon = currentLocation.getLongitude();
                    int[] screenXY = ChartHitTester.toScreen(lat, lon);
                    double dxLimit = 0.1 * screenRect.width();
                    double dyLimit = 0.1 * screenRect.height();
                    // Uses the same 10% screen margin as onScroll. A ship outside it marks the
                    // step invalid, so viewRect is not updated and nothing is redrawn.
                    if (screenXY[0] < dxLimit
                        || screenXY[0] > screenRect.width() - dxLimit) {
                        validForFollowCase = false;
                    }
                    if (screenXY[1] < dyLimit
                        || screenXY[1] > screenRect.height() - dyLimit) {
                        validForFollowCase = false;
                    }
                }
            }
            // Only an accepted step updates viewRect, triggers the stretched redraw, and marks
            // both the pinch and the pan/zoom as running.
            if (validForFollowCase) {
                viewRect.set(newRect);
                refreshChart();
                scaleGestureActive = true;
                setPanZoomInProgress(true);
                return true;
            }
            // Returning false tells ScaleGestureDetector the event was not handled. The detector
            // then keeps accumulating movement, and the next scale factor is measured from the
            // last accepted span.
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // A pinch that starts during a long press ends the long press, so the waypoint drag in
            // drawFrame and the ERBL drag stop.
            if (longPressed) {
                RalteRoApplication.getInstance().refreshMapLayers();
                longPressed = false;
                selectedIndex = -1;
            }
            // Seeding the previous focus with the start focus means the first onScale step adds no
            // pan.
            lastX = detector.getFocusX();
            lastY = detector.getFocusY();
            // A pinch that begins during a running pan keeps the pan's baselines, because viewRect
            // already carries the pan's offset relative to them.
            if (!isPanZoomInProgress()) {
                gestureLatitude = centerLatitude;
                gestureLongitude = centerLongitude;
                gestureScale = scaleDegreesPerPixel;
            }
            return true;
        }
    };
    // This is a custom flag to know OpenGL invocation is needed to rerender chart
    private boolean chartDirty = true;
    // Area of the last rendered chart image
    private RectF renderedRect = new RectF();
    /**
     * ERBL objects drawn by plotErblObjects and hit-tested on long press and tap. Once the list
     * holds an OWN_SHIP object, addErblObject adds nothing more.
     */
    private List<ErblObject> erblObjects = new ArrayList<>();
    /**
     * Rendering options passed to every ChartLibrary call. loadSettings fills them from the
     * application settings.
     */
    private ChartSettings chartSettings = new ChartSettings();

    /**
     * Settings are loaded before the detectors are created, and the center and scale are restored
     * from saved settings. viewRect and screenRect do not exist until resize runs.
     */
    public GLChartLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadSettings();
        panZoomLock = new ReentrantReadWriteLock(true);
        selectedIndex = -1;
        gestureDetector = new GestureDetector(context, gestureListener);
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        followOffset = new Point();
        Settings settings = RalteRoApplication.getInstance().getSettings();
        if (settings.getLocation() != null) {
            setCenterLat(settings.getLocation().getLatitude());
            setCenterLon(settings.getLocation().getLongitude());
        }
        setScaleInDegreesPerPixel(settings.getScale_in_degrees_per_pixel());
    }

    /**
     * Copies chart options through the static helper and then assigns most of the same fields
     * again from the same settings. It also syncs heading with north-up mode and updates four of
     * the layer bits.
     */
    private void loadSettings() {
        setChartSettingsFromApplicationSettings(chartSettings);
        // Also check overlay flags
        Settings settings = RalteRoApplication.getInstance().getSettings();
        chartSettings.byBnText = settings.isChart_bouy_text_enabled() ? 1 : 0;
        chartSettings.lights = settings.isChart_lights_enabled() ? 1 : 0;
        chartSettings.soundings = settings.isChart_soundings_enabled() ? 1 : 0;
        chartSettings.text = settings.isChart_text_enabled() ? 1 : 0;
        chartSettings.buildingsOn = settings.isChart_buildings_enabled();
        chartSettings.uwtCables = settings.isChart_underwater_cables_enabled() ? 1 : 0;
        chartSettings.colorTableIndex = settings.getSelected_light_state();
        chartSettings.seabedAreaOn = settings.isChart_seabed_text_enabled();
        chartSettings.soundingsDeeperThanSafetyContourOn = settings.isChart_deep_soundings_enabled();
        chartSettings.safetyContourIndex = settings.getSelected_safety_contour();
        chartSettings.soundingsInFeet = settings.getSoundingsInFeet();
        // CPA
        chartSettings.cpaEnabled = settings.isCpaEnabled();
        chartSettings.cpaMaxDistance = settings.getCpaMaxDistance();
        chartSettings.cpaMaxBowcrossingDistance = settings.getCpaMaxBowcrossingDistance();
        chartSettings.cpaCrossingMaxDistance = settings.getCpaCrossingMaxDistance();
        //Check if we're in North up mode
        if (!settings.isHeadUp()) {
            // In head-up mode the heading is left as it is, for recenterOnLocation to update from
            // the bearing.
            heading = 0;
        }
        // Helpers
        if (settings.isChart_marks_enabled()) {
            layerFlags |= SHOW_MARKS;
        } else {
            layerFlags &= ~SHOW_MARKS;
        }
        if (settings.isErbl_activated()) {
            layerFlags |= SHOW_ERBL;
        } else {
            layerFlags &= ~SHOW_ERBL;
        }
        // AIS, together with ATONs and weather stations in plotAis, is shown when either internet
        // AIS or NMEA AIS is on.
        if (settings.isAis_internet_ais_enabled() ||
            settings.isUseNmeaForAis()) {
            layerFlags |= SHOW_AIS;
        } else {
            layerFlags &= ~SHOW_AIS;
        }
        // The track layer needs both the user setting and the application's isDefaultAllowed.
        if (settings.isShow_track() &&
            RalteRoApplication.getInstance().isDefaultAllowed()) {
            layerFlags |= SHOW_TRACK;
        } else {
            layerFlags &= ~SHOW_TRACK;
        }
    }
    /**
     * Clamps rather than wraps, so a latitude of 85 is stored as 80. The stored value is also
     * pushed to the application.
     */
    private void setCenterLat(double lat) {
        this.centerLatitude = lat;
        if (centerLatitude < -80) {
            centerLatitude = -80;
        } else if (centerLatitude > 80) {
            centerLatitude = 80;
        }
        RalteRoApplication.getInstance().setLatitude(centerLatitude);
    }
    /**
     * Clamps to [-180, 180]. Wrapping across the antimeridian is done earlier, in applyViewRect.
     */
    private void setCenterLon(double lon) {
        this.centerLongitude = lon;
        if (centerLongitude < -180) {
            centerLongitude = -180;
        } else if (centerLongitude > 180) {
            centerLongitude = 180;
        }
        RalteRoApplication.getInstance().setLongitude(centerLongitude);
    }
    /**
     * Maps settings onto chart options. Some boolean settings become 1 or 0 ints. It is the only
     * assignment of chartAppearanceIndex in this class.
     */
    public static void setChartSettingsFromApplicationSettings(ChartSettings chartSettings) {
        Settings settings = RalteRoApplication.getInstance().getSettings();
        chartSettings.byBnText = settings.isChart_bouy_text_enabled() ? 1 : 0;
        chartSettings.lights = settings.isChart_lights_enabled() ? 1 : 0;
        chartSettings.soundings = settings.isChart_soundings_enabled() ? 1 : 0;
        chartSettings.text = settings.isChart_text_enabled() ? 1 : 0;
        chartSettings.buildingsOn = settings.isChart_buildings_enabled();
        chartSettings.uwtCables = settings.isChart_underwater_cables_enabled() ? 1 : 0;
        // Pass through color table
        chartSettings.colorTableIndex = settings.getSelected_light_state();
        chartSettings.seabedAreaOn = settings.isChart_seabed_text_enabled();
        chartSettings.soundingsDeeperThanSafetyContourOn = settings.isChart_deep_soundings_enabled();
        chartSettings.safetyContourIndex = settings.getSelected_safety_contour();
        chartSettings.chartAppearanceIndex = settings.getSelected_chart_appearance();
        chartSettings.soundingsInFeet = settings.getSoundingsInFeet();
        // CPA
        chartSettings.cpaEnabled = settings.isCpaEnabled();
        chartSettings.cpaMaxDistance = settings.getCpaMaxDistance();
        chartSettings.cpaMaxBowcrossingDistance = settings.getCpaMaxBowcrossingDistance();
        chartSettings.cpaCrossingMaxDistance = settings.getCpaCrossingMaxDistance();
    }
    /**
     * Writes under the write lock, so readers in isPanZoomInProgress never overlap a write.
     */
    private void setPanZoomInProgress(boolean panZoomInProgress) {
        Lock writeLock = panZoomLock.writeLock();
        writeLock.lock();
        try {
            this.panZoomInProgress = panZoomInProgress;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 2D * 10E-7D is 2e-6 and 20D * 10E-4D is 0.02. For example, 0.05 is stored as 0.02. The
     * clamped value is pushed to the application.
     */
    private void setScaleInDegreesPerPixel(double scaleInDegreesPerPixel) {
        this.scaleDegreesPerPixel = scaleInDegreesPerPixel;
        if (scaleDegreesPerPixel < 2D * 10E-7D) {
            scaleDegreesPerPixel = 2D * 10E-7D;
        } else if (scaleDegreesPerPixel > 20D * 10E-4D) {
            scaleDegreesPerPixel = 20D * 10E-4D;
        }
        RalteRoApplication.getInstance().setScaleInDegreesPerPixel(scaleDegreesPerPixel);
    }
    /**
     * Converts the top-left (0,0) and bottom-right screen corners. The result holds longitudes in
     * left and right and latitudes in top and bottom, narrowed to float. With a nonzero heading
     * these two corners do not bound the whole visible area.
     */
    public RectF getLatLongRectangle() {
        RectF r = new RectF();
        double[] lat_lon0 = ChartLibrary.getLatLongFromXYscreen(screenRect, centerLatitude, centerLongitude, scaleDegreesPerPixel, heading, 0, 0);
        double[] lat_lon1 = ChartLibrary.getLatLongFromXYscreen(screenRect, centerLatitude, centerLongitude, scaleDegreesPerPixel, heading, screenRect.width(), screenRect.height());
        r.set((float)lat_lon0[1], (float)lat_lon0[0], (float)lat_lon1[1], (float)lat_lon1[0]);
        return r;
    }
    /**
     * Reloads options and flags but does not set chartDirty. Only a later full plot uses the new
     * chart options, while the overlays update on this frame.
     */
    public void reloadSettings() {
        loadSettings();
        requestRender();
    }
    /**
     * Switches the chart to land and water only and forces a full plot.
     */
    public void setGribMode(boolean isGribMode) {
        gribMode = isGribMode;
        chartSettings.setLandAndWaterOnly(isGribMode);
        chartDirty = true;
        requestRender();
    }
    /**
     * A new size resets viewRect to the full screen and scaleMatrix to identity. resetView then
     * forces a full plot at the current center and scale.
     */
    @Override
    protected void resize(int width, int height) {
        viewRect = new RectF(0, 0, width, height);
        screenRect = new Rect(0, 0, width, height);
        RalteRoApplication.getInstance().setMapRect(screenRect);
        scaleMatrix = new Matrix();
        scaleMatrix.setScale(1, 1, viewRect.centerX(), viewRect.centerY());
        resetView(scaleDegreesPerPixel, centerLatitude, centerLongitude);
    }
    /**
     * Either plots the chart again (chartDirty) or repaints the cached image scaled into
     * renderedRect. Overlays are drawn on both paths, and the scale bar and north arrow on every
     * frame.
     */
    @Override
    protected void drawFrame(GL10 gl) {
        Settings settings = RalteRoApplication.getInstance().getSettings();
        // Vector rendering should be skipped if we only redraw the cache
        if (chartDirty) {
            // A full plot uses the current view. The overlays are then drawn with the same values,
            // and the rendered fields record them for the cached path.
            ChartLibrary.plotChartLayer(chartSettings, screenRect.width(), screenRect.height(),
                centerLatitude, centerLongitude, scaleDegreesPerPixel, UiUtils.getDisplayScale(), heading);
            chartDirty = false;
            // Draw all rest of the stuff
            drawOverlays(scaleDegreesPerPixel, centerLatitude, centerLongitude);
            // The cached image now covers the screen exactly, so the next repaint starts unscaled.
            renderedRect.set(screenRect);
            renderedScale = scaleDegreesPerPixel;
            renderedLatitude = centerLatitude;
            renderedLongitude = centerLongitude;
            // Request tides if enabled
            if (settings.isChart_tides_enabled()) {
                RalteRoApplication.getInstance().getMainActivity().updateTides();
            }
        } else {
            // Repaint old cache and calculate scaling if necessary
            RectF rect = renderedRect;
            // The y center is flipped because renderedRect uses a top-left origin while the
            // repaint call takes a bottom-left one. On a 1000-pixel-high screen, a centerY of 400
            // becomes 600.
            float xp = rect.centerX();
            float yp = screenRect.height() - rect.centerY();
            ChartLibrary.repaintExistingChartImage(xp, yp, rect.width(), rect.height());
            // Overlays use the rendered view so they line up with the stretched cached image.
            drawOverlays(renderedScale, renderedLatitude, renderedLongitude);
        }
        // Anyway always draw whatever we're dragging
        if (longPressed) {
            // During a long press the route is drawn here with the drag point, and plotRoute moves
            // the active waypoint to it. drawOverlays skips its route pass in that case, so the
            // route is drawn only once.
            plotRoute(scaleDegreesPerPixel, centerLatitude, centerLongitude, dragX, dragY);
        }

        // The scale bar follows renderedScale, the scale of what is on screen. The north arrow
        // gets the heading negated.
        ChartLibrary.plotScaleBar(chartSettings, screenRect, renderedScale, UiUtils.getDisplayScale());
        ChartLibrary.plotNorthArrow(chartSettings, screenRect, -heading, UiUtils.getDisplayScale(), settings.isHeadUp());
    }
    
    /**
     * The view is passed in rather than read from fields, so drawFrame can draw with either the
     * current or the rendered view. The route is skipped during a long press because drawFrame
     * draws it with the drag point.
     */
    private void drawOverlays(double scaleDegreesPerPixel, double centerLatitude, double centerLongitude) {
        plotAis(scaleDegreesPerPixel, centerLatitude, centerLongitude);
        plotMarks(scaleDegreesPerPixel, centerLatitude, centerLongitude);
        plotTracks(scaleDegreesPerPixel, centerLatitude, centerLongitude);
        plotOwnShip(scaleDegreesPerPixel, centerLatitude, centerLongitude);
        plotFacebookFriends(scaleDegreesPerPixel, centerLatitude, centerLongitude);
        plotErblObjects(scaleDegreesPerPixel, centerLatitude, centerLongitude);
        if (!longPressed) {
            plotRoute(scaleDegreesPerPixel, centerLatitude, centerLongitude, 0, 0);
        }
        if (gribMode) {
            RalteRoApplication.getInstance().getMainActivity().drawGribOverlay();
        }
    }
   /**
    * Draws only when the own ship bit is set and a position is known. The man-overboard marker is
    * drawn only inside this branch.
    */
   private void plotOwnShip(double scaleDegreesPerPixel, double centerLatitude, double centerLongitude) {
        if ((layerFlags & SHOW_OWN_SHIP) == SHOW_OWN_SHIP && ownShipPosition != null) {
            Settings settings = RalteRoApplication.getInstance().getSettings();
            ChartLibrary.plotOwnShipSymbol(chartSettings, scaleDegreesPerPixel,
                heading, ownShipPosition, screenRect,
                panZoomInProgress, centerLatitude, centerLongitude,
                settings.isFollowLock(), settings.getSymbol_time_on_mark(),
                settings.getSymbol_number_of_marks(),
                settings.getRange_rings_range(),
                settings.getRange_rings_number_of_rings(),
                settings.getAntenna_position_bow(),
                settings.getAntenna_position_stern(),
                settings.getAntenna_position_port(),
                settings.getAntenna_position_starboard(),
                UiUtils.getDisplayScale(), settings.isUseNmeaForHeading());
            // Plot MOB position
            if (RalteRoApplication.getInstance().getSettings().isMob_enabled()) {
                // When MOB is enabled but no MOB location is stored, the Position is passed with
                // its default values.
                Position mobPosition = new Position();
                if (settings.getMobLocation() != null) {
                    mobPosition.setLat(settings.getMobLocation().getLatitude());
                    mobPosition.setLon(settings.getMobLocation().getLongitude());
                }
                ChartLibrary.plotMob(chartSettings, scaleDegreesPerPixel, mobPosition,
                    screenRect, centerLatitude, centerLongitude, UiUtils.getDisplayScale(), heading);
            }
        }
    }
   /**
    * The list is copied to an array for ChartLibrary, with the count passed alongside.
    */
   private void plotErblObjects(double scaleDegreesPerPixel, double centerLatitude, double centerLongitude) {
        if ((layerFlags & SHOW_ERBL) == SHOW_ERBL) {

            ErblObject[]
                erbls = erblObjects.toArray(new ErblObject[erblObjects.size()]);
            ChartLibrary.plotErblObjects(chartSettings, erbls,
                erblObjects.size(), centerLatitude, centerLongitude, scaleDegreesPerPixel,
                heading, screenRect, UiUtils.getDisplayScale());
        }
    }
   /**
    * Draws only when the bit is set and the friend list is present and not empty.
    */
   private void plotFacebookFriends(double scaleDegreesPerPixel, double centerLatitude, double centerLongitude) {
        if ((layerFlags & SHOW_FACEBOOK_FRIENDS) == SHOW_FACEBOOK_FRIENDS) {
            FacebookFriends fbfs = RalteRoApplication.getInstance().getFacebookFriends();
            if (fbfs != null && fbfs.getFriendList() != null) {
                FbFriend[] friends = fbfs.getFriendList().toArray(new FbFriend[fbfs.getFriendList().size()]);
                if (fbfs != null && fbfs.getFriendList() != null && fbfs.getFriendList().size() > 0) {
                    ChartLibrary.plotFacebookFriends(chartSettings, friends, fbfs.getFriendList().
                            size(), centerLatitude, centerLongitude, scaleDegreesPerPixel, heading, screenRect, UiUtils.getDisplayScale());
                }
            }
        }
    }
    /**
     * The selected track is drawn whatever the SHOW_TRACK bit says, and the current track only
     * when the bit is set. The boolean argument tells the two apart (true for selected).
     */
    private void plotTracks(double scaleDegreesPerPixel, double centerLatitude, double centerLongitude) {
        TrackList trackList = RalteRoApplication.getInstance().getTracks();
        // Plot selected track first
        if (trackList.getSelectedTrack() != null) {
            List<TrackPosition> positionList = trackList.getSelectedTrack().getTrackPositions();
            int positionListSize = positionList.size();
            if (positionList != null && positionListSize > 0) {
                TrackPosition[] startEnd = new TrackPosition[2];
                // Plot start and end positions
                startEnd[0] = positionList.get(0);
                startEnd[1] = positionList.get(positionListSize - 1);
                // The first pass sends only the start and end positions plus the full count.
                // result[0] equal to 0 means it did not draw from a cache, and the full position
                // list is sent instead.
                int[] result = ChartLibrary.plotTrackCached(chartSettings, startEnd, positionListSize, screenRect, centerLatitude,
                    centerLongitude, scaleDegreesPerPixel, UiUtils.getDisplayScale(), true,
                    trackList.getSelectedTrack().getDistance(), heading);
                if (result[0] == 0) {
                    // Not plotted from the cache, plot all positions explicitly
                    TrackPosition[] rawPositions = positionList.toArray(new TrackPosition[positionListSize]);
                    ChartLibrary.plotTrackExplicit(chartSettings, rawPositions, rawPositions.length, screenRect, centerLatitude,
                        centerLongitude, scaleDegreesPerPixel, UiUtils.getDisplayScale(), true,
                        trackList.getSelectedTrack().getDistance(), heading);
                }
            }
        }
        // Plot current track
        if ((layerFlags & SHOW_TRACK) == SHOW_TRACK) {
            // Same cached-then-explicit sequence as the selected track above, with false for the
            // current track.
            if (trackList.getCurrentTrack() != null) {
                List<TrackPosition> positionList = trackList.getCurrentTrack().getTrackPositions();
                int positionListSize = positionList.size();
                if (positionList != null && positionListSize > 0) {
                    TrackPosition[] startEnd = new TrackPosition[2];
                    // Plot start and end positions
                    startEnd[0] = positionList.get(0);
                    startEnd[1] = positionList.get(positionListSize - 1);
                    int[] result = ChartLibrary.plotTrackCached(chartSettings, startEnd, positionListSize, screenRect, centerLatitude,
                        centerLongitude, scaleDegreesPerPixel, UiUtils.getDisplayScale(), false,
                        trackList.getCurrentTrack().getDistance(), heading);
                    if (result[0] == 0) {
                        // Not plotted from the cache, plot all positions explicitly
                        TrackPosition[] rawPositions = positionList.toArray(new TrackPosition[positionListSize]);
                        ChartLibrary.plotTrackExplicit(chartSettings, rawPositions, rawPositions.length, screenRect, centerLatitude,
                            centerLongitude, scaleDegreesPerPixel, UiUtils.getDisplayScale(), false,
                            trackList.getCurrentTrack().getDistance(), heading);
                    }
                }
            }
        }
    }
    /**
     * Draws the marks only when the bit is set and the list is not empty.
     */
    private void plotMarks(double scaleDegreesPerPixel, double centerLatitude, double centerLongitude) {
        if ((layerFlags & SHOW_MARKS) == SHOW_MARKS) {
            List<Mark> markList = RalteRoApplication.getInstance().getMarks().getMarkList();
            if (markList != null && markList.size() > 0) {
                // Plot marks
                Mark[] marks = markList.toArray(new Mark[markList.size()]);
                ChartLibrary.plotMarks(chartSettings, marks, marks.length, screenRect, centerLatitude, centerLongitude,
                    scaleDegreesPerPixel,  UiUtils.getDisplayScale(), heading);
            }
        }
    }
    /**
     * The SHOW_AIS bit gates all three groups here: AIS targets, ATONs and AIS weather stations.
     */
    private void plotAis(double scaleDegreesPerPixel, double centerLatitude, double centerLongitude) {
        if ((layerFlags & SHOW_AIS) == SHOW_AIS) {
            Settings settings = RalteRoApplication.getInstance().getSettings();
            // AIS
            AISTarget[] aisTargets = RalteRoApplication.getInstance().getAisTargets();
            if (aisTargets != null && aisTargets.length > 0) {
                ChartLibrary.plotAisTargets(chartSettings, aisTargets, aisTargets.length,
                    settings.getActive_target_mmsi(), settings.getOwn_ship_mmsi(), centerLatitude, centerLongitude,
                    scaleDegreesPerPixel, heading, settings.getSymbol_time_on_mark(),
                    settings.getSymbol_number_of_marks(), screenRect, UiUtils.getDisplayScale(),
                    settings.isAis_target_name_enabled(), settings.isAis_target_vector_enabled(), settings.isUseNmeaForAis());
            } else if (settings.isUseNmeaForAis()){
                // With no targets but NMEA AIS on, the plot call still runs with an empty array
                // and the NMEA flag true.
                List<AISTarget> emptyAisList = new ArrayList<AISTarget>();
                AISTarget[] targets = emptyAisList.toArray(new AISTarget[emptyAisList.size()]);
                ChartLibrary.plotAisTargets(chartSettings, targets, targets.length,
                    settings.getActive_target_mmsi(), settings.getOwn_ship_mmsi(), centerLatitude, centerLongitude,
                    scaleDegreesPerPixel, heading, settings.getSymbol_time_on_mark(),
                    settings.getSymbol_number_of_marks(), screenRect, UiUtils.getDisplayScale(),
                    settings.isAis_target_name_enabled(), settings.isAis_target_vector_enabled(), true);
            }
            Aton[] atons = RalteRoApplication.getInstance().getAtons();
            if (atons != null && atons.length > 0) {
                ChartLibrary.plotAtons(chartSettings, atons, atons.length, centerLatitude,
                    centerLongitude, screenRect, scaleDegreesPerPixel, UiUtils.getDisplayScale(),
                    settings.isAis_station_name_enabled(), heading);
            }
            // Each group is drawn only when its array is present and not empty.
            WeatherStation[] weatherStions = RalteRoApplication.getInstance().getWeatherStations();
            if (weatherStions != null && weatherStions.length > 0) {
                ChartLibrary.plotAisWeatherStations(chartSettings, weatherStions, weatherStions.length, settings.getActive_ws_pos(),
                    centerLatitude, centerLongitude, screenRect, scaleDegreesPerPixel, UiUtils.getDisplayScale(),
                    settings.isAis_station_name_enabled(), heading);
            }
        }
    }
    /**
     * Derives a new center and scale from viewRect relative to the gesture baselines, and stores
     * them only when all of them are in range. It returns whether they were stored.
     */
    private boolean applyViewRect(RectF viewRect) {
        RectF currentRect = new RectF(screenRect);

        double lat = gestureLatitude;
        double lon = gestureLongitude;
        double newScale = gestureScale;

        // A wider viewRect means zooming in. For example, a viewRect 2000 wide on a 1000-pixel
        // screen halves gestureScale.
        newScale *= currentRect.width() / viewRect.width();
        // The pixel offset of viewRect's center from the screen center, converted to degrees with
        // the new scale.
        double deltaX = -(currentRect.centerX() - viewRect.centerX());
        deltaX *= newScale;
        double deltaY = -(currentRect.centerY() - viewRect.centerY());
        deltaY *= newScale;
        // The offset is rotated by the heading, so that screen directions map to north and east
        // when the chart is rotated.
        double deltaLon = deltaX * Math.cos(heading * Math.PI / 180D)
                - deltaY * Math.sin(heading * Math.PI / 180D);
        double deltaLat = deltaX * Math.sin(heading * Math.PI / 180D)
                + deltaY * Math.cos(heading * Math.PI / 180D);
        lat += deltaLat;
        // A degree of longitude is shorter by cos(latitude), so the east offset is divided by it,
        // at the new latitude. At 60° latitude, 0.1° of offset becomes 0.2° of longitude.
        deltaLon /= Math.cos(lat * Math.PI / 180D);
        lon -= deltaLon;
        // Wraps once across the antimeridian, so 181 becomes -179.
        if (lon > 180D) {
            lon = lon - 360;
        }
        if (lon < -180D) {
            lon = lon + 360;
        }
        // Uses the same limits as the setters' clamps, so a pan or pinch past them is refused
        // outright rather than clamped.
        if (lat < -80 || lat > 80 || lon < -180 || lon > 180
                || newScale > 20D * 10E-4D || newScale < 2D * 10E-7D) {
            return false;
        }
        setCenterLat(lat);
        setCenterLon(lon);
        setScaleInDegreesPerPixel(newScale);
        return true;
    }
    public double getHeading() {
        return heading;
    }
    public void resetFollowOffset() {
        followOffset.x = 0;
        followOffset.y = 0;
    }
    public Object[] getSimpleObjInfo(double x, double y) {
        return ChartLibrary.getSimpleObjInfo(centerLatitude, centerLongitude,
            x, y, scaleDegreesPerPixel, heading, screenRect, UiUtils.getDisplayScale(),
            RalteRoApplication.getInstance().getSettings().getSoundingsInFeet());
    }
    public ChartInfo getFullObjInfo(double x, double y) {
        return ChartLibrary.getFullObjInfo(centerLatitude, centerLongitude,
            x, y, scaleDegreesPerPixel, heading, screenRect, UiUtils.getDisplayScale());
    }
    /**
     * Draws the current route. During a long press with an active waypoint, that waypoint is first
     * moved to the screen point (x, y).
     */
    private void plotRoute(double scaleDegreesPerPixel, double centerLatitude, double centerLongitude, int x, int y) {
        Route route = RalteRoApplication.getInstance().getRoutes().getCurrentRoute();
        if (route != null) {
            List<RouteWayPoint> routeList = route.getWpts();
            // activeWaypoint of -1 passes this bound. An index left past the end of the list skips
            // drawing.
            if (routeList != null && routeList.size() > 0 && activeWaypoint <= RalteRoApplication.getInstance().getRoutes().getCurrentRoute().getWpts().size() - 1) {
                if (longPressed && activeWaypoint != -1) {
                    double[] currentLatLon = screenToLatLon(x, y);
                    RouteWayPoint rwPoint = routeList.get(activeWaypoint);
                    rwPoint.setLat(currentLatLon[0]);
                    rwPoint.setLon(currentLatLon[1]);
                    RalteRoApplication.getInstance().getRoutes().getCurrentRoute().getWpts().set(activeWaypoint, rwPoint);
                }
                // Now plot the route!
                RouteWayPoint[] routeArray = routeList.toArray(new RouteWayPoint[routeList.size()]);
                // The marker point is shifted up by the same 50 dp as screenToLatLon, so it
                // matches where the waypoint was placed.
                int dragYOffset = (int) UiUtils.dpToPx(50);
                Point centerPx = new Point(x, y - dragYOffset);
                Settings settings = RalteRoApplication.getInstance().getSettings();
                ChartLibrary.plotRoute(chartSettings, routeArray, routeArray.length,
                    screenRect, centerLatitude, centerLongitude, scaleDegreesPerPixel, UiUtils.getDisplayScale(),
                    heading, longPressed, centerPx,
                    settings.isEdit_route_chart_mode(),
                    settings.isRoute_activated() && route.getActiveWpt() != null ?  route.getActiveWpt(): new RouteWayPoint(),
                    activeWaypoint,
                    0.0,
                    settings.isGrib_chart_mode() && route.isAutoGenerated(),
                    RalteRoApplication.getInstance().getMainActivity().getGribTime());
            }
        }
    }
    /**
     * Turns the AIS layer on. The next loadSettings may clear the bit again.
     */
    public void showAis() {
        layerFlags |= SHOW_AIS;
        requestRender();
    }
    /**
     * Forces the next frame to plot the chart again instead of repainting the cache.
     */
    public void invalidateChart() {
        chartDirty = true;
        requestRender();
    }
    public void showMarks() {
        layerFlags |= SHOW_MARKS;
        requestRender();
    }
    /**
     * Asks for a frame without setting chartDirty, so the cached chart image is reused.
     */
    public void redraw() {
        requestRender();
    }
    /**
     * Like reloadSettings, but also forces a full plot so the new chart options take effect.
     */
    public void reloadAndRedraw() {
        loadSettings();
        chartDirty = true;
        requestRender();
    }
    public void addErblObject(ErblObject erblObject) {
        // Check that we don't have own ship ERBL
        for(ErblObject erbl: erblObjects) {
            // If any object is the own ship ERBL, the add is refused for every type, not only for
            // a second own ship.
            if (erbl.getType() == ErblObject.ErblType.OWN_SHIP) {
                return;
            }

        }
        // showErbl sets the layer bit even if loadSettings left it cleared.
        erblObjects.add(erblObject);
        showErbl();
    }

    /**
     * The object is matched with List.remove, which uses equals.
     */
    public void removeErblObject(ErblObject erblObject) {
        erblObjects.remove(erblObject);
        showErbl();
    }
    /**
     * Moves the outer point or the center of the indexed ERBL object to the screen point. It uses
     * screenToLatLon, so the point lands 50 dp above the finger.
     */
    public void moveErblObject(int x, int y, int index, boolean isOuter) {
        if (erblObjects != null) {
            if (erblObjects.size() >= 1) {
                double[] currentLatLon = screenToLatLon(x, y);
                if (isOuter) {
                    erblObjects.get(index).setOuterLatitude(currentLatLon[0]);
                    erblObjects.get(index).setOuterLongitude(currentLatLon[1]);
                } else {
                    erblObjects.get(index).setCenterLatitude(currentLatLon[0]);
                    erblObjects.get(index).setCenterLongitude(currentLatLon[1]);
                }
                showErbl();
            }
        }
    }
    public void showFacebookFriends() {
        layerFlags |= SHOW_FACEBOOK_FRIENDS;
        requestRender();
    }
    public void showErbl() {
        layerFlags |= SHOW_ERBL;
        requestRender();
    }
    /**
     * The rendered center takes the requested values and chartDirty forces a full plot, which
     * records the clamped values afterwards.
     */
    public void setCenter(double lat, double lon) {
        setCenterLat(lat);
        setCenterLon(lon);
        chartDirty = true;
        renderedLatitude = lat;
        renderedLongitude = lon;
        requestRender();
    }
    /**
     * Reads under the read lock.
     */
    public boolean isPanZoomInProgress() {
        Lock readLock = panZoomLock.readLock();
        readLock.lock();
        try {
            return panZoomInProgress;
        } finally {
            readLock.unlock();
        }
    }
    /**
     * Updates the center of each OWN_SHIP ERBL object. No render is requested here.
     */
    public void setOwnShipCenter(double lat, double lon) {
        // Update own ship position inside ERBL
        for (ErblObject obj: erblObjects) {
            if (obj.getType() == ErblObject.ErblType.OWN_SHIP) {
                obj.setCenterLatitude(lat);
                obj.setCenterLongitude(lon);
            }

        }
    }
    /**
     * In route edit mode this only stores the drag point; drawFrame then moves the active waypoint
     * there. Otherwise it moves the cursor and reports the soundings at the point.
     */
    private void selectPoint(int mouseX, int mouseY) {
        Settings settings = RalteRoApplication.getInstance().getSettings();
        if (settings.isEdit_route_chart_mode()) {
            // In route edit mode this only stores the point; plotRoute moves the waypoint on the
            // next frame.
            dragX = mouseX;
            dragY = mouseY;
            requestRender();
        } else {
            RalteRoApplication.getInstance().moveCursor(mouseX, mouseY);
            RalteRoApplication.getInstance().showCursorValues(screenToLatLon(mouseX, mouseY));
        }
    }

    /**
     * Builds a new Position from the fix, with speed converted to knots and the device's current
     * time as timestamp, and centers the view on it with a full plot. A null location keeps the
     * old position but still sets the bit and resets the view.
     */
    public void setOwnShipLocation(Location location) {
        if (location != null) {
            ownShipPosition = new Position();
            ownShipPosition.setLat(location.getLatitude());
            ownShipPosition.setLon(location.getLongitude());
            ownShipPosition.setAccuracy(location.getAccuracy());
            ownShipPosition.setCog(location.getBearing());
            ownShipPosition.setSog(UiUtils.metersPerSecToKnots(location.getSpeed()));
            ownShipPosition.setTimestamp(System.currentTimeMillis());
            // Center on own ship position
            setCenterLat(location.getLatitude());
            setCenterLon(location.getLongitude());
        }
        layerFlags |= SHOW_OWN_SHIP;
        resetView(scaleDegreesPerPixel, centerLatitude, centerLongitude);
    }

    /**
     * Same update as setOwnShipLocation, but without recentering and without a full plot; only the
     * overlays move.
     */
    public void updateOwnShipPosition(Location location) {
        if (location != null) {
            ownShipPosition = new Position();
            ownShipPosition.setLat(location.getLatitude());
            ownShipPosition.setLon(location.getLongitude());
            ownShipPosition.setAccuracy(location.getAccuracy());
            ownShipPosition.setCog(location.getBearing());
            ownShipPosition.setSog(UiUtils.metersPerSecToKnots(location.getSpeed()));
            ownShipPosition.setTimestamp(System.currentTimeMillis());
        }
        layerFlags |= SHOW_OWN_SHIP;
        requestRender();
    }

    /**
     * With follow lock on, moves the center so own ship sits at screen center plus followOffset.
     * This happens only when the ship has drifted outside a 10% box, or in head-up mode when its
     * bearing differs by more than 10°. It returns whether the center changed, and requests no
     * render itself.
     */
    public boolean recenterOnLocation(Location location) {
        Settings settings = RalteRoApplication.getInstance().getSettings();
        boolean isLocationOnScreen = true;
        if (settings.isFollowLock() && location != null && screenRect != null){
            int[] screenXY = ChartHitTester.toScreen(location.getLatitude(), location.getLongitude());
            // Offset of the ship from the screen center, minus the follow offset: its distance
            // from where it should be.
            int dx = screenXY[0] - screenRect.width() / 2;
            int dy = screenXY[1] - screenRect.height() / 2;
            if (settings.isFollowLock()) {
                dx -= followOffset.x;
                dy -= followOffset.y;
            }
            // For example, on a 1000-pixel-wide screen a dx of 80 is inside the box (below 100),
            // while 120 is not.
            isLocationOnScreen = Math.abs(dx) < 0.1 * screenRect.width() && Math.abs(dy) < 0.1 * screenRect.height();
            boolean headingCloseEnough = true;
            if (settings.isHeadUp()) {
                // Bearings 350 and 5 differ by 345, which folds to 15, so the heading is not close
                // enough.
                double diff = Math.abs(heading - location.getBearing());

                // Normalize the difference to the range [0, 180]
                if (diff > 180) {
                    diff = 360 - diff;
                }

                headingCloseEnough = diff <= 10;
            }
            if (!isLocationOnScreen || !headingCloseEnough) {
                double posLat;
                double posLon;
                double r;
                if (settings.isFollowLock()) {
                    r = 0;
                    if (settings.isHeadUp()) {
                        r = Math.PI * (location.getBearing() - heading) / 180D;
                    }
                    // In head-up mode the follow offset is rotated by the change in bearing r, so
                    // the ship keeps the same place on screen after the chart turns. With r = 0,
                    // an offset of (0, 200) and the ship at (500, 900), the new center point is
                    // (500, 700).
                    double dX = followOffset.x;
                    double dY = followOffset.y;
                    int posX = (int) (screenXY[0] - (dX * Math.cos(r) - dY * Math.sin(r)));
                    int posY = (int) (screenXY[1] - (dX * Math.sin(r) + dY * Math.cos(r)));
                    // Converted with the old heading, which matches the screen position in screenXY.
                    // The heading is only updated afterwards.
                    double[] posScreen = ChartLibrary.getLatLongFromXYscreen(screenRect, centerLatitude, centerLongitude, scaleDegreesPerPixel, heading, posX, posY);
                    posLat = posScreen[0];
                    posLon = posScreen[1];
                    // The heading is only assigned after the conversion above has used the old
                    // one.
                    if (settings.isHeadUp()) {
                        heading = location.getBearing();
                    }
                } else {
                    posLat = location.getLatitude();
                    posLon = location.getLongitude();
                }
                setCenterLat(posLat);
                setCenterLon(posLon);
                return true;
            }
        }
        return false;
    }
    public void clearOwnShip() {
        ownShipPosition = null;
        layerFlags = layerFlags & (~SHOW_OWN_SHIP);
        requestRender();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while a full plot is pending means the view does not handle this event.
        if (chartDirty) {
            return false;
        }
        // Both detectors see every event before the switch below, so on ACTION_MOVE onScroll has
        // already run with the baselines captured at ACTION_DOWN.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Baselines are captured only when no pan or zoom is running, so a new ACTION_DOWN
                // does not move them mid-gesture.
                if (!isPanZoomInProgress()) {
                    gestureLatitude = centerLatitude;
                    gestureLongitude = centerLongitude;
                    gestureScale = scaleDegreesPerPixel;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Drag the selected ERBL object or the long pressed point
                if (selectedIndex >= 0) {
                    // An ERBL drag and a long-press drag can run on the same event.
                    moveErblObject((int) event.getX(), (int) event.getY(), selectedIndex, draggingOuter);
                }
                if (longPressed) {
                    selectPoint((int) event.getX(), (int) event.getY());
                }
                break;
            // Cancel is handled like a finger lift, so gesture state is cleared in both cases.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onTouchUp(event);
                break;
        }
        return true;
    }

    /**
     * Hit-tests in priority order, and the first hit ends the search. An ATON hit stops without a
     * render. Tide stations are tried only when nothing else is hit and tides are enabled.
     */
    private void handleTap(float x, float y) {
        RalteRoApplication.getInstance().getMainActivity().hideCursor();
        if (ChartHitTester.hitAisTarget(x, y)) {
            requestRender();
        } else if (!ChartHitTester.hitAton(x, y)) {
            // Weather stations and marks are tried only when no AIS target or ATON was hit.
            if (ChartHitTester.hitWeatherStation(x, y)) {
                requestRender();
            } else if (ChartHitTester.hitMark(x, y)) {
                requestRender();
            } else if (!ChartHitTester.selectFacebookFriend(x, y) && !ChartHitTester.hitErblObject(x, y, erblObjects)
                    && RalteRoApplication.getInstance().getSettings().isChart_tides_enabled()) {
                // Nothing else was hit, look for a tide station
                int tideIndex = ChartHitTester.hitTideStation((int) x, (int) y);
                // -1 means no tide station was hit.
                if (tideIndex > -1) {
                    RalteRoApplication.getInstance().getMainActivity().showTideChart(tideIndex);
                }
            }
        }
    }

    /**
     * Ends the touch in one of three ways: a long press finishes, a simple tap is handled, or a
     * pan or zoom is committed.
     */
    private void onTouchUp(MotionEvent evt) {
       // Cleared on every lift, so the next drag starts on the center unless a long press picks
       // the outer point.
       draggingOuter = false;
       if (longPressed) {
            longPressed = false;
            Settings settings = RalteRoApplication.getInstance().getSettings();
            // In route edit mode, the waypoint moved or inserted by the drag is saved, and both
            // selections are cleared.
            if (settings.isEdit_route_chart_mode()) {
                RalteRoApplication.getInstance().saveRoutes();
                activeWaypoint = -1;
                selectedIndex = -1;
            } else {
                // Handle touch
                RalteRoApplication.getInstance().getMainActivity().onLongPressReleased();
                // Soundings are shown only outside GRIB chart mode and when no ERBL object was
                // selected. Otherwise the selection is cleared and the chart plotted again.
                if (!settings.isGrib_chart_mode() && selectedIndex < 0) {
                    selectedIndex = -1;
                    RalteRoApplication.getInstance().showSoundings(screenToLatLon(evt.getX(), evt.getY()));
                } else {
                    selectedIndex = -1;
                    invalidateChart();
                }
            }
       } else if (!isPanZoomInProgress()) {
            // Handle a simple tap
            handleTap(evt.getX(), evt.getY());
       } else {
            // Store the offset from own ship when following
            updateFollowOffset(viewRect);
            // After a pan or zoom, the gesture flags are cleared and viewRect snaps back to the
            // screen. resetView then plots the chart again at the center applyViewRect left
            // behind.
            scaleGestureActive = false;
            setPanZoomInProgress(false);
            viewRect.set(screenRect);
            resetView(scaleDegreesPerPixel, centerLatitude, centerLongitude);
        }
    }

    /**
     * Does nothing without follow lock. Otherwise it commits the final viewRect, then stores own
     * ship's pixel offset from the screen center so recenterOnLocation keeps the ship where the
     * user panned it.
     */
    private void updateFollowOffset(RectF viewRect) {
        Settings settings = RalteRoApplication.getInstance().getSettings();
        if (settings.isFollowLock()) {
            RectF thisRect = new RectF(screenRect);
            // Sets the center and scale from the final gesture rectangle before the ship's screen
            // position is measured.
            applyViewRect(viewRect);
            Location location = RalteRoApplication.getInstance().getMainActivity().getLocation();
            if (location != null) {
                // The ship's screen position is computed with the view just committed.
                int[] screenXY = ChartLibrary.getXYscreenFromLatLongWithGeoInit(
                    location.getLatitude(), location.getLongitude(), screenRect,
                    scaleDegreesPerPixel, heading, centerLatitude, centerLongitude);
                int xOffs = (int) (screenXY[0] - thisRect.width() / 2);
                int yOffs = (int) (screenXY[1] - thisRect.height() / 2);
                followOffset.x = xOffs;
                followOffset.y = yOffs;
                // Called with the offset just stored, so any recentering targets the new spot.
                recenterOnLocation(location);
            }
        }
    }

    /**
     * Converts a touch point to latitude and longitude in the current view. The point is taken 50
     * dp above the touch, so dragged or placed items sit above the finger.
     */
    private double[] screenToLatLon(float x, float y) {
        int dragYOffset = (int) UiUtils.dpToPx(50);
        return ChartLibrary.getLatLongFromXYscreen(
            screenRect, centerLatitude, centerLongitude,
            scaleDegreesPerPixel, heading, (int) x, (int) y - dragYOffset);
    }
    /**
     * Applies the given scale and center through the clamping setters and forces a full plot.
     * renderedRect is set to the screen, and the other rendered fields take the arguments as
     * passed.
     */
    private void resetView(double scaleDegreesPerPixel, double centerLatitude, double centerLongitude) {
        setScaleInDegreesPerPixel(scaleDegreesPerPixel);
        setCenterLat(centerLatitude);
        setCenterLon(centerLongitude);
        chartDirty = true;
        renderedRect.set(screenRect);
        renderedScale = scaleDegreesPerPixel;
        renderedLatitude = centerLatitude;
        renderedLongitude = centerLongitude;
        requestRender();
    }

}
