/*
 * Runs location updates in a foreground service. onCreate builds a LocationUtils that reports back
 * to this service, onStartCommand shows the ongoing notification and starts updates, and onDestroy
 * stops the updates before saving the tracks. Fixes reach the application only while it reports
 * being in the background, and the service cannot be bound.
 */
package com.raltero.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;

import com.google.android.gms.location.LocationListener;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.util.LocationUtils;

/**
 * Background GPS: a foreground service that keeps adding position fixes to the current track
 * while the app is not in front. The track is saved when the service stops.
 */
public class TrackService extends Service implements LocationListener {

    /**
     * startForeground needs a non-zero id.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Id of the notification channel created on Android 8 and later.
     */
    private static final String CHANNEL_ID = "track";

    private LocationUtils locationUtils;

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is both the context and the listener, so fixes arrive in onLocationChanged.
        locationUtils = new LocationUtils(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must go to the foreground at once.
        startForeground(NOTIFICATION_ID, buildNotification());
        locationUtils.startLocationUpdates();
        // Asks the system to recreate the service after it is killed; the restart intent may then
        // be null, which is harmless because this method never reads it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stopping first means no fix can be added after the save.
        locationUtils.stopLocationUpdates();
        RalteRoApplication.getInstance().saveTracks();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // In front, MainActivity adds the fix itself.
        if (RalteRoApplication.getInstance().isInBackground())
            RalteRoApplication.getInstance().addTrackPoint(location);
    }

    private Notification buildNotification() {
        CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists does no harm, so this can run on every start;
            // the app label names the channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Ongoing, so the user cannot swipe the notification away while recording runs.
        return builder.setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(appName)
                .setContentText("Recording track")
                .setOngoing(true)
                .build();
    }
}
