/*
 * Picks the start call by SDK level, so a background service can still be started on Android 8 and
 * later.
 */
package com.raltero.android.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts a service that keeps running while the app is in the background: from Android 8 on it
 * has to be started as a foreground service. Callers stop it with stopService.
 */
public class ServiceStarter {

    public static void startService(Context context, Intent intent) {
        // A service started with startForegroundService must call startForeground soon after, or
        // the platform stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
