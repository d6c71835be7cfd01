/*
 * Shows a splash screen and, 800 ms later, opens MainActivity and finishes. A non-zero saved light
 * state switches the splash to a black background and the night icon. When the splash was started
 * by a VIEW intent, that intent's data URI is forwarded to MainActivity as an extra. initEngine
 * prepares resources and passes their paths and the installed chart ids to the native chart
 * library. It runs both when the launch is scheduled and in onStart.
 */
package com.raltero.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.raltero.android.util.ResourceManager;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
    private Timer launchTimer;


    private void launchAfterDelay(int delayMillis) {
        initEngine();
        launchTimer = new Timer();
        // The task runs on the Timer's own thread, so starting the next activity is posted to the
        // UI thread.
        launchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // onNewIntent does not call setIntent, so this is always the intent that
                        // first started the splash.
                        Intent requestIntent = getIntent();

                        String action = requestIntent.getAction();
                        Intent newIntent = new Intent(SplashActivity.this, MainActivity.class);

                        if (Intent.ACTION_VIEW.equals(action)) {
                            newIntent.putExtra("com.raltero.android.importedfileuri", requestIntent.getData());
                        }
                        startActivity(newIntent);
                        // Finishing removes the splash from the back stack, so pressing back in
                        // MainActivity does not return here.
                        finish();
                    }
                });
            }
        }, delayMillis);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);

        if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0)
        {
            findViewById(R.id.splashBackground).setBackgroundColor(Color.BLACK);
            ImageView i = (ImageView) findViewById(R.id.mainImageView);
            i.setImageResource(R.drawable.launch_icon_night);
        }

        // launchAfterDelay calls initEngine, and onStart calls it again, so a normal launch
        // initializes the native library twice.
        launchAfterDelay(800);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash screen made again (e.g. on rotation) has its own timer: this one starts nothing.
        launchTimer.cancel();
    }

    @Override
    public void onBackPressed() {
        // do not allow back press.
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("SplashActivity", "New Intent received");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("SplashActivity", "#### onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("SplashActivity", "#### onStart Reinit native");
        initEngine();
    }

    public void initEngine() {
        try {
            ResourceManager.getInstance().initialize();
        } catch (IllegalStateException e) {
            // If resource setup throws IllegalStateException, the native library is left
            // uninitialized and nothing is logged.
            return;
        }

        ChartLibrary.initLibrary(ResourceManager.getInstance().getBasePath(),
                ResourceManager.getInstance().getObjNamesFile(),
                ResourceManager.getInstance().getAttrNamesFile(),
                ResourceManager.getInstance().getEncObjNamesFile(),
                ResourceManager.getInstance().getEncAttrNamesFile(),
                ResourceManager.getInstance().getLookupTablesFile(),
                ResourceManager.getInstance().getAttrListFile(),
                ResourceManager.getInstance().getPslDataFile(),
                ResourceManager.getInstance().getDayColorTableFile(),
                ResourceManager.getInstance().getDuskColorTableFile(),
                ResourceManager.getInstance().getNightColorTableFile());

        String[] ids = ResourceManager.getInstance().getInstalledChartIds();
        // Reached only after initLibrary has run, so charts are registered with an engine that has
        // its resource files set.
        ChartLibrary.updateChartEngine(ids, ids.length);

    }

}
