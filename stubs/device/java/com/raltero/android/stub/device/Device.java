/*
 * Stand-in for the device (not the app's code): plays Android's part when the app runs under
 * Robolectric. It starts the backend stand-in (stubs/server), installs the content provider that
 * the manifest declares (Android does so before the app runs; Robolectric does not), and starts
 * the app from its launcher intent as the launcher does.
 */
package com.raltero.android.stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;
import com.raltero.android.MainActivity;
import com.raltero.android.SplashActivity;
import com.raltero.android.stub.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.Socket;

public final class Device {
    private Device() {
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
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                RuntimeEnvironment.getApplication().getPackageName() + ".firebaseinitprovider");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) {
            throw new IllegalStateException("SplashActivity started nothing");
        }
        return Robolectric.buildActivity(MainActivity.class, next).setup();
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
