/*
 * Overlays a grib field on a transparent surface: setGrib, hideGrib and refresh update volatile
 * state and request a frame, and drawFrame plots on the GL thread with the chart's current view,
 * taken from the application. The Grib object only switches the plot on or off, because plotGrib
 * receives the time and view but not the grib itself.
 */
package com.raltero.android.ui.chart;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.raltero.android.ChartLibrary;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.ChartSettings;
import com.raltero.android.model.Grib;
import com.raltero.android.util.UiUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * Overlay layer above the chart that draws the grib field (the grib the engine loaded last) at a
 * time, in the view the chart layer shows.
 */
public class GLGribLayer extends GLAbstractChart {

    private final ChartSettings chartSettings = new ChartSettings();
    // The grib shown, null when none is.
    private volatile Grib grib;
    // Time of the field shown, epoch milliseconds.
    private volatile long timeMs;

    public GLGribLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setZOrderMediaOverlay(true);
        GLChartLayer.setChartSettingsFromApplicationSettings(chartSettings);
    }

    /**
     * Shows the grib field at timeMs (epoch milliseconds).
     */
    public void setGrib(Grib grib, long timeMs) {
        // timeMs is written before grib, and drawFrame reads grib before timeMs, so a frame that
        // sees the new grib also sees its time.
        this.timeMs = timeMs;
        this.grib = grib;
        requestRender();
    }

    public void hideGrib() {
        grib = null;
        requestRender();
    }

    /**
     * Ends the grib display when grib mode is left.
     */
    public void stop() {
        hideGrib();
    }

    /**
     * Non-zero while a grib is shown.
     */
    public int getState() {
        // 1 while a grib is set, 0 after hideGrib or stop.
        return grib != null ? 1 : 0;
    }

    /**
     * Plots the shown grib again with the current settings.
     */
    public void refresh() {
        GLChartLayer.setChartSettingsFromApplicationSettings(chartSettings);
        requestRender();
    }

    @Override
    protected void drawFrame(GL10 gl) {
        gl.glClearColor(0, 0, 0, 0);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        RalteRoApplication app = RalteRoApplication.getInstance();
        Rect mapRect = app.getMapRect();
        // Skips plotting while the chart layer has no view rectangle, which leaves the cleared
        // transparent frame.
        if (grib != null && mapRect != null) {
            // Wind unit, centre, scale and heading are read at draw time, so each frame uses their
            // current values.
            ChartLibrary.plotGrib(chartSettings, mapRect, timeMs, app.getSettings().getSelected_unit_wind(),
                app.getLatitude(), app.getLongitude(), app.getScaleInDegreesPerPixel(), UiUtils.getDisplayScale(),
                app.getMainActivity().getChartLayer().getHeading());
        }
    }
}
