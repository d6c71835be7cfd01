/*
 * Sets up a GLSurfaceView for chart layers: 8-bit RGBA with a depth buffer, a translucent surface,
 * rendering only on request, and a renderer that calls ChartLibrary.init for each new surface and
 * passes the size and frames to subclass hooks. Other threads read a volatile flag to learn
 * whether a frame is in progress.
 */
package com.raltero.android.ui.chart;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.raltero.android.ChartLibrary;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base of the chart's OpenGL layers. The surface is translucent, so the layers stacked in
 * activity_main show through each other, and it renders only when requestRender is called. The
 * renderer runs on the GL thread: it sets up the chart engine for the new surface, hands the
 * surface size to resize and each frame to drawFrame.
 */
public abstract class GLAbstractChart extends GLSurfaceView {

    /**
     * True while drawFrame runs, that is while the engine plots on the GL thread.
     */
    private volatile boolean drawing;

    public GLAbstractChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The 8-bit alpha channel lets the translucent format show the lower layers; the depth
        // buffer is 16 bits, with no stencil.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // The renderer is set here, before any caller can reach requestRender.
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // Runs again each time the surface and its GL context are recreated, so the engine
                // is set up for every new context.
                ChartLibrary.init();
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                resize(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                drawing = true;
                try {
                    drawFrame(gl);
                } finally {
                    // Cleared in finally, so an exception from drawFrame cannot leave the layer
                    // reported as drawing.
                    drawing = false;
                }
            }
        });
        // GLSurfaceView accepts a render mode only after setRenderer has been called.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Called on the GL thread with the new surface size in pixels. The overlay layers plot in the
     * chart layer's view (RalteRoApplication.getMapRect) or in screen pixels, so nothing depends on it.
     */
    protected void resize(int width, int height) {
    }

    /**
     * Called on the GL thread for each requested frame.
     */
    protected abstract void drawFrame(GL10 gl);

    /**
     * True while a frame is being plotted. The chart installer waits for false before it updates
     * the engine.
     */
    public boolean isDrawing() {
        return drawing;
    }
}
