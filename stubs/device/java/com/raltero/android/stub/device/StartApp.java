/*
 * Device stand-in (not the app's code): the README start command. It plays the phone and its
 * user under Robolectric: the backend stand-in up, the app started from its launcher intent, the
 * first start walked through as a user does (terms -> I agree -> login -> Create account -> signed
 * in -> world charts offered and installed), then the app's process restarted on the same storage
 * for a second start. It prints the texts on the screen at each step and writes a PNG of each
 * (under <build.dir>/start-app/, target/start-app/ by default). Not run by `mvn test` (its name
 * matches none of Surefire's test patterns): mvn -B -q test -Dtest=StartApp
 */
package com.raltero.android.stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.raltero.android.MainActivity;
import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Product;
import com.raltero.android.model.Products;
import com.raltero.android.ui.chart.GLChartLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w731dp-h411dp-land-mdpi")
public class StartApp {
    private final File out = new File(System.getProperty("build.dir", "target"), "start-app");
    private static Object sized;
    private ActivityController<MainActivity> main;
    private int shot;

    @Test
    public void start() throws Exception {
        System.out.println("\n=== First start (fresh install): launcher -> SplashActivity -> MainActivity");
        main = Device.launch();
        waitFor("the terms dialog", () -> shown(R.id.agree_btn));
        show("terms");

        System.out.println("--- user taps \"I agree\"");
        tap(R.id.agree_btn);
        waitFor("the login dialog", () -> shown(R.id.create_account_btn));
        show("login");

        System.out.println("--- user taps \"Create account\"");
        tap(R.id.create_account_btn);
        waitFor("the create-account dialog", () -> shown(R.id.create_account));
        String email = "skipper" + System.currentTimeMillis() + "@example.com";
        type(R.id.email, email);
        type(R.id.pwd, "harbour");
        show("create-account");

        System.out.println("--- user taps \"Create account\" (the stand-in creates the account, the app signs in)");
        tap(R.id.create_account);
        waitFor("the world chart offer", () -> shown(R.id.download_progress));
        waitFor("the world chart installed", () -> shown(R.id.download_progress)
                && Screen.find(main.get(), R.id.agree_btn).isEnabled());
        System.out.println(products());
        show("signed-in-world-chart");

        System.out.println("--- user taps \"OK\" (the drawer shows the chart products)");
        tap(R.id.agree_btn);
        run(500);
        show("charts");
        main.get().closeDrawer();
        run(500);
        show("main-screen");
        System.out.println(chartView());

        System.out.println("--- user drags the chart and spreads two fingers on it");
        GLChartLayer layer = main.get().getChartLayer();
        float x = layer.getWidth() / 2f;
        float y = layer.getHeight() / 2f;
        gesture(layer, x, y, x - 120, y + 60);
        gesture(layer, x - 40, y, x - 120, y, x + 40, y, x + 120, y);
        String view = chartView();
        System.out.println(view);

        System.out.println("\n=== Second start: the user leaves the app, its process ends; launcher again on the same storage");
        Device.restart(main);
        Products stored = RalteRoApplication.getInstance().getProducts();
        main = Device.launch();
        waitFor("the stored account signed in", () -> RalteRoApplication.getInstance().getProducts() != stored);
        run(1000);
        show("second-start");
        String again = chartView();
        System.out.println(again);
        check(Screen.dialogs().isEmpty(), "the second start shows no dialog");
        check(again.equals(view), "the second start reopens at the saved chart centre and scale");

        System.out.println("--- user opens Settings -> Account");
        tap(R.id.toolbar_setting);
        run(500);
        show("settings");
        tap(R.id.produtcs_account);
        run(500);
        show("account");
        main.pause().stop().destroy();
    }

    /** The phone's time goes on: background threads run, and the main looper's clock follows. */
    private static void run(long millis) {
        for (long t = 0; t < millis; t += 20) {
            Device.settle(20);
            // Under Robolectric the main looper's clock stands still unless advanced, unlike a
            // device's; each 20 ms step moves it so that delayed posts come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The GL thread's part, which Robolectric lacks: the surface size, once, and a frame. */
    private static void frame(GLChartLayer layer) {
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(layer, "mRenderer");
        if (!layer.equals(sized)) {
            // On a device the GL thread calls these with its GL10 and EGLConfig and draws frames
            // at its own pace; here they run on the test thread with null arguments, and a frame
            // is drawn only when frame() is called.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, layer.getWidth(), layer.getHeight());
            sized = layer;
        }
        renderer.onDrawFrame(null);
    }

    /** Fingers (x, y pairs) go down on the chart, move in steps from the first pairs to the second, and lift. */
    private static void gesture(GLChartLayer layer, float... from) {
        int n = from.length / 4;
        long down = SystemClock.uptimeMillis();
        frame(layer);
        touch(layer, down, MotionEvent.ACTION_DOWN, 1, 0, from);
        if (n == 2) {
            touch(layer, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 0, from);
        }
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            touch(layer, down, MotionEvent.ACTION_MOVE, n, step / 10f, from);
            frame(layer);
        }
        if (n == 2) {
            touch(layer, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 1, from);
        }
        touch(layer, down, MotionEvent.ACTION_UP, 1, 1, from);
        frame(layer);
        run(200);
    }

    private static void touch(GLChartLayer layer, long down, int action, int fingers, float part, float[] xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[4 * i] + (xy[4 * i + 2] - xy[4 * i]) * part;
            coords[i].y = xy[4 * i + 1] + (xy[4 * i + 3] - xy[4 * i + 1]) * part;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // The event goes straight to the layer, skipping the activity, window and parent views
        // that a device's touch input passes through, so none of them can intercept it.
        layer.dispatchTouchEvent(event);
        event.recycle();
    }

    private boolean shown(int id) {
        View v = Screen.find(main.get(), id);
        return v != null && v.isShown();
    }

    private void tap(int id) {
        View v = Screen.find(main.get(), id);
        check(v != null && v.isShown(), "the button is on the screen");
        // performClick runs the click handling directly, without the press and touch events that a
        // finger tap produces.
        v.performClick();
        run(200);
    }

    /**
     * setText puts the whole text in at once, with none of the key events or keyboard input that
     * typing would give.
     */
    private void type(int id, String text) {
        ((EditText) Screen.find(main.get(), id)).setText(text);
    }

    private void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                System.out.print("Screen:\n" + Screen.text(main.get()));
                check(false, "in 30 s: " + what);
            }
            run(100);
        }
    }

    private static void check(boolean ok, String what) {
        if (!ok) {
            throw new AssertionError("not seen: " + what);
        }
    }

    private void show(String name) throws Exception {
        File png = new File(out, String.format(Locale.ROOT, "%02d-%s.png", ++shot, name));
        Screen.png(main.get(), png);
        System.out.print("Screen (" + png + "):\n" + Screen.text(main.get()));
    }

    /** What the app stored of the account and its chart products. */
    private static String products() {
        Products p = RalteRoApplication.getInstance().getProducts();
        StringBuilder b = new StringBuilder("Stored products of " + p.getUsername() + " (status " + p.getStatus() + "):");
        for (Product product : p.getProducts()) {
            b.append("\n    ").append(product.getProductId()).append(product.isInstalled() ? " installed" : "");
        }
        return b.toString();
    }

    /** The chart view the GL layer plots (Robolectric has no OpenGL, so the screen does not show it). */
    private static String chartView() {
        RalteRoApplication app = RalteRoApplication.getInstance();
        return String.format(Locale.ROOT, "Chart view (GL layer, not drawn here): centre %.5f, %.5f, scale %.3g degrees per pixel",
                app.getLatitude(), app.getLongitude(), app.getScaleInDegreesPerPixel());
    }
}
