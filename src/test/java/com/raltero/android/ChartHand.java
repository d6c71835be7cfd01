/*
 * Drives the chart from tests: frame runs the chart renderer directly, tap and longPress send
 * MotionEvents to the chart layer, and the other helpers read and edit drawer screens and dialogs.
 * Gestures draw a frame before touching, so hit testing sees the current view. They then idle the
 * main looper so the handlers the gesture posted can run. The last renderer sized is kept in a
 * static field shared by all callers, so each renderer is sized only once.
 */
package com.raltero.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.raltero.android.model.Product;
import com.raltero.android.ui.chart.GLChartLayer;
import com.raltero.android.util.ChartHitTester;

import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * What the tests of marks, routes, tracks and the cursor do as the host and the user: the GL
 * thread's part (surface size, a frame) that Robolectric lacks, finger gestures on the chart
 * layer, the test's own opening of the licence check, and the screen shown in the drawer.
 */
final class ChartHand {
    /**
     * Renderer that last got onSurfaceChanged. A new activity brings a new renderer, which is then
     * sized on its first frame.
     */
    private static GLSurfaceView.Renderer sized;

    private ChartHand() {
    }

    /** The test's own call: an active premium product on the app's product list. */
    static void premium() {
        Product product = new Product();
        product.setProductId("com.raltero.premium");
        product.setPurchaseState("PURCHASED");
        // Inserted at index 0, ahead of any products already on the list.
        RalteRoApplication.getInstance().getProducts().getProducts().add(0, product);
    }

    /** Runs one frame of the chart layer as the GL thread does (sizing the surface once). */
    static void frame(MainActivity main) {
        GLChartLayer layer = main.getChartLayer();
        try {
            // GLSurfaceView offers no getter for its renderer, so the private mRenderer field is
            // read by reflection.
            Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
            field.setAccessible(true);
            GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(layer);
            if (renderer != sized) {
                // Uses the layer's view size; no GL10 object is passed.
                renderer.onSurfaceChanged(null, layer.getWidth(), layer.getHeight());
                sized = renderer;
            }
            renderer.onDrawFrame(null);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Screen pixel of a position on the chart as last drawn. */
    static int[] at(double lat, double lon) {
        return ChartHitTester.toScreen(lat, lon);
    }

    static void tap(MainActivity main, float x, float y) {
        frame(main);
        // Down and up share one down time and one position, so the layer receives a tap with no
        // movement.
        long down = SystemClock.uptimeMillis();
        touch(main, down, MotionEvent.ACTION_DOWN, x, y);
        touch(main, down, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** Presses at (x, y) until the long press fires, drags to (toX, toY) and lifts. */
    static void longPress(MainActivity main, float x, float y, float toX, float toY) {
        frame(main);
        long down = SystemClock.uptimeMillis();
        touch(main, down, MotionEvent.ACTION_DOWN, x, y);
        // Advances the looper past the long-press timeout plus the tap timeout plus 100 ms, so the
        // long-press callback has run before the finger moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100));
        touch(main, down, MotionEvent.ACTION_MOVE, toX, toY);
        // A frame between the move and the lift draws the dragged state before the gesture ends.
        frame(main);
        touch(main, down, MotionEvent.ACTION_UP, toX, toY);
        idle();
    }

    private static void touch(MainActivity main, long down, int action, float x, float y) {
        // Meta state 0. The event is recycled right after dispatch, so nothing may keep a
        // reference to it.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        main.getChartLayer().dispatchTouchEvent(event);
        event.recycle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A position fix as the fused location provider hands it to the app. */
    static Location fix(double lat, double lon) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lon);
        // A speed of 3 m/s and the current time make the fix look recent and moving.
        location.setSpeed(3);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        idle();
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** Types into a field of the screen and presses Done. */
    static void edit(Fragment f, int id, String value) {
        EditText field = f.getView().findViewById(id);
        field.setText(value);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** Waits for the message dialog, checks its text and closes it. */
    static void assertDialog(int message) {
        // A task's progress dialog shows until the task ends; the message comes after it.
        JobSteps.waitFor("dialog", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Compares with the string resource text; dismissing afterwards leaves no open dialog for
        // the next check.
        assertEquals(RalteRoApplication.getInstance().getString(message), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
    }

    /** The screen shown in the left drawer. */
    static Fragment drawer(MainActivity main) {
        // Idling first runs pending fragment transactions, so the drawer's current screen is
        // returned.
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.left_drawer);
    }
}
