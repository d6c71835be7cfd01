/*
 * Stand-in for the device (not the app's code): plays Android's part when the app runs under
 * Robolectric. It starts the backend stand-in (stubs/server), installs the content provider that
 * the manifest declares (Android does so before the app runs; Robolectric does not), and starts
 * the app from its launcher intent as the launcher does. Each test runs in a new process (NewProcess
 * empties the app's static singletons before Robolectric creates the Application; Robolectric keeps
 * static fields from test to test), and restart() ends the process and starts a new one on the same
 * storage.
 */
package com.raltero.android.stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;
import com.raltero.android.MainActivity;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.SplashActivity;
import com.raltero.android.storage.DatabaseHelper;
import com.raltero.android.stub.server.StubServer;
import com.raltero.android.util.AesHelper;
import com.raltero.android.util.ChartInstaller;
import com.raltero.android.util.DialogHelper;
import com.raltero.android.util.ResourceManager;
import com.raltero.android.util.RouteOptimizer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ThreadPoolExecutor;

public final class Device {
    private Device() {
    }

    /** A new process: the app's static singletons are empty (the old installer thread ends). */
    static void freshProcess() {
        DatabaseHelper db = ReflectionHelpers.getStaticField(DatabaseHelper.class, "instance");
        if (db != null) {
            db.close();
        }
        ChartInstaller installer = ReflectionHelpers.getStaticField(ChartInstaller.class, "installer");
        if (installer != null) {
            installer.stopInstaller();
        }
        // Only these fields are reset; any other static field of the app keeps its value, where a
        // new Android process starts with every static field at its initial value.
        for (Class<?> c : new Class<?>[] {DatabaseHelper.class, DialogHelper.class, ResourceManager.class, RouteOptimizer.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(ChartInstaller.class, "installer", null);
        ReflectionHelpers.setStaticField(AesHelper.class, "aesKey", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "aisTargetIndex", 0);
        ReflectionHelpers.setStaticField(MainActivity.class, "simulationIndex", 0);
    }

    /** The MainActivities started in this process (their timers end with it). */
    private static final List<MainActivity> started = new ArrayList<>();

    /** Waits (at most 5 s) until no AsyncTask runs; runResults runs what they post meanwhile. */
    private static void awaitTasks(boolean runResults) {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0, calm = 0; i < 100 && calm < 2; i++) {
            if (runResults) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            calm = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? calm + 1 : 0;
            sleep(50);
        }
    }

    /** The process ends: its timers stop and its running tasks finish (what they post is not run). */
    static void endProcess() {
        for (MainActivity activity : started) {
            for (Field field : MainActivity.class.getDeclaredFields()) {
                Object timer = field.getType() == Timer.class ? ReflectionHelpers.getField(activity, field.getName()) : null;
                if (timer != null) {
                    ((Timer) timer).cancel();
                }
            }
        }
        started.clear();
        awaitTasks(false);
    }

    /**
     * The user leaves the app once its tasks are done (pause, stop, destroy) and its process ends,
     * with its timers and windows; a new process (a new Application, empty static singletons)
     * starts on the same storage.
     */
    public static void restart(ActivityController<MainActivity> main) {
        awaitTasks(true);
        main.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        endProcess();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        ShadowDialog.reset();
        Application old = RuntimeEnvironment.getApplication();
        Application app = new RalteRoApplication();
        // The new Application is attached to the previous one's base context object, where Android
        // gives a new process a new context.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach", ClassParameter.from(Context.class, old.getBaseContext()));
        ReflectionHelpers.setField(ReflectionHelpers.getField(app, "mLoadedApk"), "mApplication", app);
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mInitialApplication", app);
        RuntimeEnvironment.application = app;
        freshProcess();
        app.onCreate();
    }

    /** Starts the backend stand-in in this JVM unless one already listens on this machine. */
    public static void startServer() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return;
        } catch (IOException e) {
            // none yet
        }
        try {
            StubServer.main(new String[0]);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    /** The launcher intent of the manifest, through SplashActivity and its timer, to MainActivity. */
    public static ActivityController<MainActivity> launch() {
        return launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** Starts SplashActivity with the given intent (launcher or VIEW) and follows it to MainActivity. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        startServer();
        // Android installs every provider in the manifest before Application.onCreate; here only
        // FirebaseInitProvider is set up, and only now, after the Application was created.
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                RuntimeEnvironment.getApplication().getPackageName() + ".firebaseinitprovider");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric records the intent that SplashActivity starts instead of starting that
            // activity, so the loop polls for it and MainActivity is built by hand below.
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) {
            throw new IllegalStateException("SplashActivity started nothing");
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        started.add(main.get());
        return main;
    }

    /** Lets background threads (timers, downloads, server calls) run, then runs what they posted. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
