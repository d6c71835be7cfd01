/*
 * Draws the tide stations on a transparent GL surface stacked over the chart, and redraws only on
 * request. Callers use setTideTime to show the stations and stop to hide them. Both methods only
 * set a flag and ask for a frame. drawFrame then reads that flag every frame, together with the
 * application's map rect, position, scale and tide setting and the chart layer's heading.
 */
package com.raltero.android.ui.chart;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.raltero.android.ChartLibrary;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.ChartSettings;
import com.raltero.android.util.UiUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * Overlay layer above the chart that draws the tide stations, while tides are enabled, in the
 * view the chart layer shows.
 */
public class GLTideLayer extends GLAbstractChart {

    /**
     * Filled from the application settings in the constructor and again on each setTideTime, so
     * later frames use any settings changed since.
     */
    private final ChartSettings chartSettings = new ChartSettings();
    /**
     * Volatile because stop and setTideTime write it while drawFrame reads it on the rendering
     * side.
     */
    private volatile boolean stopped;

    public GLTideLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Puts this surface above the chart layer's surface, so the stations appear on top of the
        // chart.
        setZOrderMediaOverlay(true);
        GLChartLayer.setChartSettingsFromApplicationSettings(chartSettings);
    }

    /**
     * Shows the tide stations again. The engine plots the stations without a time, so time (0 for
     * now) does not change the plot.
     */
    public void setTideTime(long time) {
        GLChartLayer.setChartSettingsFromApplicationSettings(chartSettings);
        stopped = false;
        requestRender();
    }

    public void stop() {
        stopped = true;
        requestRender();
    }

    @Override
    protected void drawFrame(GL10 gl) {
        // Clearing to fully transparent lets the chart show through, and it removes the last
        // stations once stop is called or tides are turned off.
        gl.glClearColor(0, 0, 0, 0);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        RalteRoApplication app = RalteRoApplication.getInstance();
        Rect mapRect = app.getMapRect();
        // Nothing is plotted until the application has a map rect.
        if (!stopped && mapRect != null && app.getSettings().isChart_tides_enabled()) {
            ChartLibrary.plotTideStations(chartSettings, app.getLatitude(), app.getLongitude(), mapRect,
                app.getScaleInDegreesPerPixel(), UiUtils.getDisplayScale(),
                app.getMainActivity().getChartLayer().getHeading());
        }
    }
}
