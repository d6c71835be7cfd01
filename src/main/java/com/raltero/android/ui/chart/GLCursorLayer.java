/*
 * Draws a cursor on a transparent surface above the chart: moveCursor and hideCursor update
 * volatile fields on the caller's thread and request a frame, which drawFrame renders on the GL
 * thread.
 */
package com.raltero.android.ui.chart;

import android.content.Context;
import android.util.AttributeSet;

import com.raltero.android.ChartLibrary;
import com.raltero.android.model.ChartSettings;
import com.raltero.android.util.UiUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * Overlay layer above the chart that draws the cursor at a screen point.
 */
public class GLCursorLayer extends GLAbstractChart {

    /**
     * This layer's own copy of the chart settings, refreshed only by the constructor and by reset.
     */
    private final ChartSettings chartSettings = new ChartSettings();
    private volatile boolean cursorVisible;
    private volatile int cursorX;
    private volatile int cursorY;

    public GLCursorLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Places this surface above the chart's surface.
        setZOrderMediaOverlay(true);
        GLChartLayer.setChartSettingsFromApplicationSettings(chartSettings);
    }

    /**
     * Shows the cursor at screen pixel (x, y).
     */
    public void moveCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
        // Visibility is written after the coordinates, so a frame that sees the cursor as visible
        // already sees this position or a newer one.
        cursorVisible = true;
        requestRender();
    }

    public void hideCursor() {
        cursorVisible = false;
        requestRender();
    }

    /**
     * Hides the cursor and takes the chart settings (colour table) again.
     */
    public void reset() {
        GLChartLayer.setChartSettingsFromApplicationSettings(chartSettings);
        hideCursor();
    }

    @Override
    protected void drawFrame(GL10 gl) {
        // Clears to fully transparent, so a hidden cursor leaves the layer empty.
        gl.glClearColor(0, 0, 0, 0);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        if (cursorVisible) {
            ChartLibrary.plotCursor(chartSettings, cursorX, cursorY, UiUtils.getDisplayScale());
        }
    }
}
