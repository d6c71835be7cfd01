/*
 * Runs the main chart screen: it builds the GL chart, cursor, grib and tide layers, the top bar
 * instruments, the tool bar and a left drawer that hosts fragments. Own-ship position arrives from
 * device GPS, from TCP or UDP NMEA connections, or from a replayed trace file; each source writes
 * ownLocation, and updateInstruments then passes it to the instruments, the current track and the
 * chart. Timers poll internet AIS targets, ping the account server, watch NMEA freshness and
 * replay the simulation, while a Handler loop queries friends' positions every ten seconds. A grib
 * and tide time slider shares the gribStartTime, gribEndTime and gribCurrentTime fields in epoch
 * seconds. onCreate wires views, login and billing, onStart starts sources, timers and the
 * receiver, and onStop stops them in mirror order.
 */
package com.raltero.android;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.raltero.android.fragment.CursorFragment;
import com.raltero.android.fragment.GpxExportFragment;
import com.raltero.android.fragment.MarkListFragment;
import com.raltero.android.fragment.MobInfoFragment;
import com.raltero.android.fragment.PremiumDetailsFragment;
import com.raltero.android.fragment.ProductInstallationFragment;
import com.raltero.android.fragment.ProductListFragment;
import com.raltero.android.fragment.RouteListFragment;
import com.raltero.android.fragment.SettingsFragment;
import com.raltero.android.fragment.VesselInfoFragment;
import com.raltero.android.fragment.WayPointInfoFragment;
import com.raltero.android.fragment.WeatherStationInfoFragment;
import com.raltero.android.model.AISTarget;
import com.raltero.android.model.AISTargetAndWeatherStationList;
import com.raltero.android.model.Aton;
import com.raltero.android.model.ErblObject;
import com.raltero.android.model.FacebookFriends;
import com.raltero.android.model.Grib;
import com.raltero.android.model.Mark;
import com.raltero.android.model.NmeaSetting;
import com.raltero.android.model.Product;
import com.raltero.android.model.Products;
import com.raltero.android.model.Settings;
import com.raltero.android.model.TideStation;
import com.raltero.android.model.TideValue;
import com.raltero.android.model.Track;
import com.raltero.android.model.WeatherStation;
import com.raltero.android.nmea.NmeaValue;
import com.raltero.android.service.TrackService;
import com.raltero.android.storage.DatabaseHelper;
import com.raltero.android.ui.chart.GLChartLayer;
import com.raltero.android.ui.chart.GLCursorLayer;
import com.raltero.android.ui.chart.GLGribLayer;
import com.raltero.android.ui.chart.GLTideLayer;
import com.raltero.android.ui.widgets.GribTideLayout;
import com.raltero.android.ui.widgets.ToolBarLayout;
import com.raltero.android.ui.widgets.TopBarLayout;
import com.raltero.android.util.ChartHitTester;
import com.raltero.android.util.DialogHelper;
import com.raltero.android.util.GpxImportHandler;
import com.raltero.android.util.GribImportHandler;
import com.raltero.android.util.HttpHelper;
import com.raltero.android.util.IDownloadNotifier;
import com.raltero.android.util.InstallStatus;
import com.raltero.android.util.LocationUtils;
import com.raltero.android.util.NmeaConnection;
import com.raltero.android.util.PolarImportHandler;
import com.raltero.android.util.ResourceManager;
import com.raltero.android.util.NmeaServerDiscoveryThread;
import com.raltero.android.util.ServiceStarter;
import com.raltero.android.util.TcpNmeaConnection;
import com.raltero.android.util.UdpNmeaConnection;
import com.raltero.android.util.UiUtils;
import com.raltero.android.util.executer.PingTask;
import com.raltero.android.util.executer.SigninUserTask;
import com.raltero.android.util.executer.SigninUserTaskFacebook;
import com.raltero.android.util.executer.VerifyPurchaseTask;

import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the Play Services location listener so device fixes reach onLocationChanged; the
 * public onNmea, onHeading and onDepth methods below feed the same ownLocation field from NMEA
 * data.
 */
public class MainActivity extends FragmentActivity implements LocationListener {

    /**
     * Hidden until showTideChart; its entries, axis ranges and x-axis formatter are rebuilt on
     * every showTideStation call.
     */
    private LineChart tideChart;
    /**
     * Last response parsed by fetchAisTargets; it is written and read only inside that method, on
     * the AIS timer thread.
     */
    private AISTargetAndWeatherStationList aisTargetAndWeatherStationList;
    /**
     * Last accepted heading; onNmeaLocationWithHeading keeps the previous value when 511 or a
     * negative number arrives, so the top bar and the NMEA status check show the older heading.
     */
    private double heading;
    private ToolBarLayout toolBarLayout;

    private BillingClient billingClient;
    /**
     * Receives results both from the billing library and from launchPurchase. Response code 0 is
     * OK; only then, and only with a non-null list, are purchases looked at. Any other result ends
     * the waiting purchase flow through the application's listener, when one is registered.
     */
    private PurchasesUpdatedListener purchaseListener = (billingResult, purchases) -> {
        Log.i("MainActivity", "BillingResult: " + billingResult);
        if (billingResult.getResponseCode() == 0
                && purchases != null) {
            for (Purchase purchase : purchases) {
                // State 1 is PURCHASED; a pending or unspecified purchase is not sent for
                // verification and instead completes the waiting flow, once per such purchase in
                // the list.
                if (purchase.getPurchaseState() == 1) {
                    String user_id = RalteRoApplication.getInstance().getProducts().getUserId();
                    String order_id = purchase.getOrderId();
                    // Only the first product id is sent, so a purchase that covers several
                    // products is verified under its first one.
                    String product_id = purchase.getProducts().get(0);
                    String purchase_token = purchase.getPurchaseToken();
                    String signature = purchase.getSignature();

                    // The verification task takes its arguments in this order: user, product,
                    // order, token, signature.
                    new VerifyPurchaseTask(this, null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user_id, product_id, order_id, purchase_token, signature);
                } else {
                    if (RalteRoApplication.getInstance().listener != null) {
                        RalteRoApplication.getInstance().listener.onCompleted();
                    }
                }
            }
        } else {
            if (RalteRoApplication.getInstance().listener != null) {
                RalteRoApplication.getInstance().listener.onCompleted();
            }
        }
    };

    /**
     * Product list last passed to queryBillingSubscriptions; the asynchronous details callback
     * reads this field when it fires, so a newer call changes which Product objects receive
     * prices.
     */
    private Products products;
    private FacebookFriends facebookFriends;
    /**
     * Built in onCreate from this activity and read here only for the Facebook id (friends query
     * and redraw); the rest of the class reads the application's settings, and onCreate's local
     * variable of the same name is that other object.
     */
    private Settings settings;

    private DrawerLayout drawerLayout;

    /**
     * Created in onCreate before any connection code runs. resetNmeaConnections stops entries but
     * keeps them, so connectNmeaSources later finds an equal entry through contains and indexOf
     * and restarts it instead of adding a duplicate.
     */
    private List<NmeaConnection> nmeaConnections;

    /**
     * Replaced on each startPing call, so repeated onStart calls leave one ping timer running.
     */
    private Timer pingTimer;
    /**
     * Non-null only while internet AIS polling runs; startAisUpdates uses null as the signal that
     * it may start a new timer.
     */
    private Timer aisTimer;
    /**
     * Non-null only while the NMEA freshness check runs; stopNmeaTimer cancels it and sets it back
     * to null so startNmeaStatusCheck can start it again.
     */
    private Timer nmeaStatusTimer;
    private TopBarLayout topBarLayout;
    private CallbackManager callbackManager;

    private LocationUtils gpsListenerHelper;
    /**
     * Current own position from whichever source is active; refreshLocationSources sets it to null
     * when sources are turned off, and several callers check for null before calling
     * updateInstruments.
     */
    private Location ownLocation;
    /**
     * Wall-clock milliseconds of the last accepted NMEA position; the status check treats more
     * than 4000 ms since then as a missing position.
     */
    private long lastPositionTime;
    /**
     * Wall-clock milliseconds of the last heading (also refreshed by onDepth), compared against
     * the same 4000 ms limit.
     */
    private long lastHeadingTime;

    private Grib currentGrib;
    private TideStation tideStation;

    private GribTideLayout gribTideLayout;
    /**
     * Start of the time window, in epoch seconds, that the seek bar and tide chart map onto; it
     * defaults to now in onCreate, enableGribMode and TideLoadTask without a grib.
     */
    private long gribStartTime;
    /**
     * End of that window in epoch seconds; without a grib it is start plus 432,000 s (five days).
     */
    private long gribEndTime;
    /**
     * Time selected on the slider, in epoch seconds; showTideStation centres its 24-hour view on
     * it, and clearTideChart sets it and both bounds to 0.
     */
    private long gribCurrentTime;
    private SeekBar gribSeekBar;

    private ActionBarDrawerToggle drawerToggle;

    private HttpHelper httpClient;

    /**
     * Static, so the AIS fetch rotation continues across activity instances; startAisUpdates keeps
     * it in the range 0 to 20.
     */
    private static int aisTargetIndex;

    /**
     * Static index into the simulation trace, so replay resumes where it stopped when the activity
     * is recreated.
     */
    private static int simulationIndex;

    private Timer simulationTimer;

    /**
     * Created and registered in onStart and unregistered in onStop, so each start pairs with
     * exactly one stop.
     */
    private ChartUpdateReceiver chartUpdateReceiver;

    private GLChartLayer chartLayer;
    private GLCursorLayer cursorLayer;
    private GLGribLayer gribLayer;
    private GLTideLayer tideLayer;

    private String socketHost;
    private int socketPort;
    /**
     * Ten seconds between friend position queries posted by refreshRunnable.
     */
    private int refreshIntervalMs = 1000 * 10;
    /**
     * Set once onResume starts TrackService, so later resumes of this activity instance do not
     * start the service again.
     */
    Intent backgroundGpsIntent;
    /**
     * Created in onCreate before startPeriodicRefresh, because refreshRunnable's finally block
     * posts through it and would fail on a null handler.
     */
    private Handler mainHandler;

    /**
     * Friends are drawn only when a Facebook id is stored; otherwise a finished query updates the
     * stored list without redrawing.
     */
    private void refreshFriends() {
        if (settings.getFbId() != null)
            chartLayer.showFacebookFriends();
    }

    /**
     * Turns chart download progress into toasts, throttled so one is shown at the start and then
     * after every gain of more than five percentage points.
     */
    private class DownloadProgressNotifier implements IDownloadNotifier {

        private double lastProgress = 0.0;

        @Override
        public void onProgress(final String key, double progress) {
            // Progress is a fraction: 0.03 gives 3%, shown because lastProgress is 0; 0.07 gives
            // 7%, skipped since 7 - 3 is not above 5; 0.09 gives 9%, shown and stored.
            final double percent = progress * 100.0;
            if ((lastProgress == 0 || percent - lastProgress > 5) && percent < 100){
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        showDownloadProgress(percent);
                    }
                };
                // The toast is posted through the registered main activity's runOnUiThread, so
                // this callback may be called from any thread.
                RalteRoApplication.getInstance().getMainActivity().runOnUiThread(runnable);
                lastProgress = percent;
            }else if(percent > 100){
                lastProgress = 100.0;
            }

        }

        @Override
        public void onResult(String key, InstallStatus status) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    showInstallingCharts();
                }
            };
            RalteRoApplication.getInstance().getMainActivity().runOnUiThread(runnable);
        }
    }


    /**
     * Created with the activity, on the main thread, and used by startPing to move pingServer from
     * the timer thread onto the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Self-rescheduling loop: each run sends one friends query and posts itself again after
     * refreshIntervalMs, until stopPeriodicRefresh removes it.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {

            try {
                sendFriendsQuery();
            }
            finally {
                // 100% guarantee that this always happens, even if
                // your update method throws an exception
                mainHandler.postDelayed(refreshRunnable, refreshIntervalMs);
            }

        }
    };

    /**
     * Gathers the query values and starts SendFriendsTask; nothing is sent when no Facebook id is
     * stored.
     */
    private void sendFriendsQuery(){

        String deviceID = UiUtils.getDeviceId(MainActivity.this);
        // The request hash is the SHA-1 digest of a fixed prefix joined with this device's id; the
        // raw device id is sent alongside it.
        String key = "SEND_FRIENDS_API_KEY" + deviceID;
        String encodedKey = UiUtils.digest(key, "SHA-1");
        // The application's latitude and longitude are the chart position that onStop saves and
        // that new marks use; they are sent as the query position.
        String cLat = "" + RalteRoApplication.getInstance().getLatitude();
        String cLon = "" + RalteRoApplication.getInstance().getLongitude();
        String lon = "";
        String lat = "";

        // Own position strings stay empty without a fix, which makes SendFriendsTask switch to the
        // URL template without lat and lon.
        if (RalteRoApplication.getInstance().getMainActivity().getLocation() != null) {
            lon = "" + RalteRoApplication.getInstance().getMainActivity().getLocation().getLongitude();
            lat = "" + RalteRoApplication.getInstance().getMainActivity().getLocation().getLatitude();
        }

        if (settings.getFbId() != null) {
            // Argument order matters to SendFriendsTask: Facebook id, query lat, query lon, own
            // lat, own lon, hash, device id, query type.
            new SendFriendsTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    settings.getFbId(), cLat, cLon, lat, lon, "" + encodedKey, "" + deviceID, "2");
        }
    }


    /**
     * Fetches friend positions on the thread pool and stores the result in both the application
     * and this activity on the main thread.
     */
    public class SendFriendsTask extends AsyncTask<String, Void, FacebookFriends> {

        private Context context;

        public SendFriendsTask(Context context) {
            this.context = context;
        }

        @Override
        protected FacebookFriends doInBackground(String... params) {

            // Starts as an empty list, so a failed request still yields a non-null result.
            FacebookFriends facebookFriendsList = new FacebookFriends();

            try {
                // Each value is URL-encoded before substitution; index 3 is own latitude and index
                // 4 own longitude, matching sendFriendsQuery's order.
                String encodedFbId = URLEncoder.encode(params[0], "UTF-8");
                String qLat = URLEncoder.encode(params[1], "UTF-8");
                String qLon = URLEncoder.encode(params[2], "UTF-8");
                String myLon = URLEncoder.encode(params[4], "UTF-8");
                String myLat = URLEncoder.encode(params[3], "UTF-8");
                String key = URLEncoder.encode(params[5], "UTF-8");
                String deviceId = URLEncoder.encode(params[6], "UTF-8");
                String qType = URLEncoder.encode(params[7], "UTF-8");

                String fileUrl;
                String tmpUrl = RalteRoApplication.getInstance().getString(R.string.send_fb_friend_url);
                // An empty own position selects the optional template, which has no lat or lon
                // placeholders to fill.
                if (myLat.equals("") || myLon.equals("")) {
                    tmpUrl = RalteRoApplication.getInstance().getString(R.string.send_fb_friend_url_optional);
                    fileUrl = tmpUrl.replace("{fbId}", encodedFbId)
                            .replace("{qLat}", qLat)
                            .replace("{qLon}", qLon)
                            .replace("{hash}", key)
                            .replace("{rndKey}", deviceId)
                            .replace("{queryType}", qType);
                } else {
                    fileUrl = tmpUrl.replace("{fbId}", encodedFbId)
                            .replace("{qLat}", qLat)
                            .replace("{qLon}", qLon)
                            .replace("{lat}", myLat)
                            .replace("{lon}", myLon)
                            .replace("{hash}", key)
                            .replace("{rndKey}", deviceId)
                            .replace("{queryType}", qType);
                }
                Log.i("SendFriendsTask", "SendFriendsTask url=" + tmpUrl);

                // The response is parsed into FacebookFriends using the date format from
                // resources.
                facebookFriendsList = new HttpHelper(context.getString(R.string.date_format)).request(fileUrl, null, "GET", FacebookFriends.class);

            } catch (Exception e) {
                // Any failure leaves the empty list from above, which onPostExecute still stores,
                // replacing friends loaded earlier.
                e.printStackTrace();
            }

            return facebookFriendsList;
        }

        @Override
        public void onPostExecute(FacebookFriends facebookFriendsList) {
            super.onPostExecute(facebookFriendsList);

            RalteRoApplication.getInstance().setFacebookFriends(facebookFriendsList);
            facebookFriends = facebookFriendsList;


            refreshFriends();
        }
    }

    /**
     * Shows or hides the chart-update notice from broadcasts sent with the matching action.
     */
    private class ChartUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A missing extra defaults to GONE, so such a broadcast hides the notice.
                int visibility = intent.getIntExtra("intent_data_extra_chart_updated", View.GONE);
                setChartUpdateVisibility(visibility);
            }
        }
    }

    /**
     * Hides the system bars; onResume calls this after onStart has set low-profile mode, so these
     * flags replace those.
     */
    private void applyImmersiveMode(){
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            // Non-sticky immersive mode: both bars are hidden and the layout stays stable, and a
            // swipe from the edge brings the bars back.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Finds and configures every view the rest of the class uses; onCreate reaches it through
     * initDrawer before any other step needs the views.
     */
    private void initViews(){

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setFocusableInTouchMode(false);
        // A transparent scrim keeps the chart fully visible while the drawer is open.
        drawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.settings__switch__on, R.string.settings__switch__off) {

            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Opening the drawer refreshes a product fragment shown in it and hides the chart
                // cursor.
                refreshDrawerFragment();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }

        };

        drawerLayout.setDrawerListener(drawerToggle);

        // refreshLocationSources and onStop start and stop device location updates through this
        // helper.
        gpsListenerHelper = new LocationUtils(this, this);

        chartLayer = (GLChartLayer) findViewById(R.id.layer_chart);
        cursorLayer = (GLCursorLayer) findViewById(R.id.layer_cursor);
        gribLayer = (GLGribLayer) findViewById(R.id.layer_grib);
        tideLayer = (GLTideLayer) findViewById(R.id.layer_tides);
        tideChart = (LineChart) findViewById(R.id.tideChart);
        // The tide chart starts hidden, and taps and drags do not move the highlight, so the point
        // highlighted by showTideStation stays.
        tideChart.setVisibility(View.GONE);
        tideChart.setPinchZoom(false);
        tideChart.setHighlightPerTapEnabled(false);
        tideChart.setHighlightPerDragEnabled(false);

        Description tideChartDescription = new Description();
        tideChartDescription.setEnabled(false);
        tideChart.setDescription(tideChartDescription);

        XAxis xAxis = tideChart.getXAxis();
        xAxis.setTypeface(Typeface.DEFAULT);
        xAxis.setTextColor(Color.DKGRAY);
        xAxis.setTextSize(12f);
        xAxis.setLabelCount(7);
        // Placeholder formatter; showTideStation replaces it with TideTimeFormatter before any
        // tide data is drawn.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return new SimpleDateFormat("HH:mm").format(new Date((int) value));
            }
        });

        YAxis leftAxis = tideChart.getAxisLeft();
        leftAxis.setTextSize(12f);
        leftAxis.setTypeface(Typeface.DEFAULT);
        leftAxis.setTextColor(Color.DKGRAY);
        leftAxis.setLabelCount(6);
        leftAxis.setGranularityEnabled(true);
        // Granularity 0.1 keeps neighbouring left-axis labels at least 0.1 units apart.
        leftAxis.setGranularity(0.1f);

        YAxis rightAxis = tideChart.getAxisRight();
        rightAxis.setTextSize(12f);
        rightAxis.setTypeface(Typeface.DEFAULT);
        rightAxis.setTextColor(Color.DKGRAY);
        rightAxis.setLabelCount(6);
        rightAxis.setGranularity(0.1f);
        rightAxis.setEnabled(true);
        tideChart.setBackgroundColor(Color.WHITE);

        topBarLayout = (TopBarLayout) findViewById(R.id.top_bar);
        topBarLayout.bindViews();

        gribTideLayout = (GribTideLayout) findViewById(R.id.grib_view_group);
        gribTideLayout.initViews();
        toolBarLayout = (ToolBarLayout) findViewById(R.id.tool_bar);
        gribSeekBar = (SeekBar) findViewById(R.id.seekBarGrib);
        // Invisible until showGrib or enableGribMode shows it.
        gribSeekBar.setVisibility(View.INVISIBLE);
        // Seekbar listener
        gribSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled; setProgress from updateGribProgress does not reach
                // this branch, so it does not move the grib again.
                if(fromUser) {
                    long progressValue;

                    if (currentGrib != null) {

                        // The grib span is split into 100 steps with integer division: a span of
                        // 360,000 s gives steps of 3,600 s, and progress 25 selects start plus
                        // 90,000 s.
                        progressValue = ((currentGrib.getEndDate() - currentGrib.getStartDate()) / 100) * progress;
                        gribCurrentTime = gribStartTime + progressValue;
                        long time = currentGrib.getStartDate() + progressValue;
                        gribTideLayout.setInstrumentGribTime(time);
                        // The grib layer takes milliseconds, hence the factor of 1000 on the
                        // seconds value.
                        gribLayer.setGrib(currentGrib, time * 1000);
                        chartLayer.requestRender();

                    } else {
                        // Without a grib the window comes from enableGribMode or TideLoadTask, and
                        // only the displayed time changes.
                        progressValue = ((gribEndTime - gribStartTime) / 100) * progress;
                        long time = gribStartTime + progressValue;
                        gribTideLayout.setInstrumentGribTime(time);
                        gribCurrentTime = time;
                    }

                    // The tide chart re-centres on the new slider time when a station is loaded.
                    if (tideStation != null) {
                        updateTideChart();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        toolBarLayout.initButtons();
        refreshDrawerFragment();
    }

    /**
     * Turns on time mode without a grib file: the slider drives the tide layer over a five-day
     * window starting now, and currentGrib is left unchanged.
     */
    public void enableGribMode(){

        RalteRoApplication.getInstance().getSettings().setGrib_chart_mode(true);//enable grib chart mode
        RalteRoApplication.getInstance().getSettings().setChart_tides_enabled(true);//enable tide chart
        resetTideLayer();
        toolBarLayout.showTimeResetTools();

        topBarLayout.setGribInstrumentVisibility(true);//init in grib mode
        gribTideLayout.setGribViewVisible(true);//init in grib mode
        gribTideLayout.setInstrumentGribTime(new Date().getTime() / 1000);

        long localInitTime = new Date().getTime() / 1000;//current time in seconds as the start
        gribStartTime = localInitTime;
        // 24 × 60 × 60 × 5 = 432,000 seconds.
        gribEndTime = localInitTime + (24L * 60L * 60L * 5L);//create an artificial end - 5 days from now
        gribCurrentTime = localInitTime;//save local time as current

        gribSeekBar.setVisibility(View.VISIBLE);//render seek bar after creating

    }

    /**
     * Acts on the account status saved with the product list; with no saved list or no user id,
     * the login dialog is shown.
     */
    private void checkAccountStatus(){

        Products savedProducts = DatabaseHelper.getInstance()
                .readObject("product_list", Products.class);
        if (savedProducts != null && savedProducts.getUserId() != null) {
            // 0 signs in silently; 1 and 2 show login with a reason; 3 and 5 show a message and
            // still sign in; 4 and any other code do nothing.
            switch (savedProducts.getStatus()) {
                case 0:
                    signIn(savedProducts.getUserId(), savedProducts.getUsername(), savedProducts.getPassword());
                    break;
                case 1:
                    DialogHelper.getInstance(MainActivity.this).showLogin();
                    Toast.makeText(MainActivity.this, getString(R.string.signin__lbl__invalid_email_or_pswd), Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    DialogHelper.getInstance(MainActivity.this).showLogin();
                    Toast.makeText(MainActivity.this, getString(R.string.signin__lbl__no_license), Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    DialogHelper.getInstance(MainActivity.this).showMessage("Device not active", "This account is currently used from another device. Please sign in to navapp.example and change your active device.");
                    signIn(savedProducts.getUserId(), savedProducts.getUsername(), savedProducts.getPassword());
                    break;
                case 4:
                    break;
                case 5:
                    DialogHelper.getInstance(MainActivity.this).showMessage("Account not verified", "Use the link in the registration email to verify your account");
                    signIn(savedProducts.getUserId(), savedProducts.getUsername(), savedProducts.getPassword());
                    break;
                default:
                    break;
            }
        } else {
            DialogHelper.getInstance(MainActivity.this).showLogin();
        }
    }

    private void showInstallingCharts(){
        Toast.makeText(this, "Installing world charts ", Toast.LENGTH_LONG).show();
    }

    private void showDownloadProgress(double progress){

        Toast.makeText(this, "Downloading world charts " + (int)progress + "%", Toast.LENGTH_LONG).show();
    }

    /**
     * Loads tide values for a station on a worker thread; it is started with the station id and
     * the current slider progress.
     */
    private class TideLoadTask extends AsyncTask<Integer, Void, TideStation> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected TideStation doInBackground(Integer... params) {

            long currentTide = new Date().getTime() / 1000;
            if(currentGrib != null){
                gribStartTime = currentGrib.getStartDate();
                gribEndTime = currentGrib.getEndDate();
                // Maps progress onto the grib window: a window of 360,000 s with progress 50 gives
                // start plus 180,000 s. These fields are written here from the worker thread.
                gribCurrentTime = (((gribEndTime - gribStartTime) / 100) * params[1]) + gribStartTime;
            }else {
                gribStartTime = new Date().getTime() / 1000;
                gribEndTime = gribStartTime + (24L * 60L * 60L * 5L);
                gribCurrentTime = gribStartTime;
            }

            // Tide values are requested for the whole window in one call; the boolean comes from
            // the depth unit setting being 1.
            TideStation result_tide = ChartLibrary.GetTideStationData(
                    params[0],
                    gribStartTime,
                    gribEndTime,
                    RalteRoApplication.getInstance().getSettings().getSelected_unit_depth() == 1);

            return result_tide;
        }

        @Override
        protected void onPostExecute(final TideStation tideStation) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    showTideStation(tideStation);
                }
            };
            RalteRoApplication.getInstance().getMainActivity().runOnUiThread(runnable);
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }
    }

    /**
     * Pings only when a saved product list holds a user id.
     */
    private void pingServer() {
        Products savedProducts = DatabaseHelper.getInstance()
                .readObject("product_list", Products.class);
        if (savedProducts != null && savedProducts.getUserId() != null) {
            // PingTask is executed on the main thread, because startPing posts this method through
            // the handler.
            new PingTask(this).execute(savedProducts.getUserId(), null);
        }
    }

    /**
     * The package restriction keeps these broadcasts inside the app.
     */
    private void broadcastAisUpdated() {
        Intent intent = new Intent();
        intent.setPackage("com.raltero.android");
        intent.setAction("intent_data_ais_updated");
        sendBroadcast(intent);
    }

    private void broadcastLocationChanged() {
        Intent intent = new Intent();
        intent.setPackage("com.raltero.android");
        intent.setAction("intent_data_location_changed");
        sendBroadcast(intent);
    }

    private void hideDownloadNotification() {
        DialogHelper.getInstance(this).hideMessage();
    }

    /**
     * Replays a trace file in place of GPS; a second call does nothing while the timer runs.
     */
    private void startSimulation() {
        if (simulationTimer == null) {
            String content = RalteRoApplication.getInstance().readTraceFile();
            final String[] positions = content.split("\n");
            // The starting location is overwritten by the first trace line.
            ownLocation = LocationUtils.createLocation(59.32136, 18.16705);

            TimerTask task = new TimerTask() {

                @Override
                public void run() {

                    // The index wraps when it reaches the last line, so with four lines the replay
                    // order is 0, 1, 2, 0, 1, 2.
                    if (simulationIndex == positions.length - 1) {
                        simulationIndex = 0;
                    }

                    String pos = positions[simulationIndex++];
                    String[] posSpl = pos.split(";");

                    // Each line is lat;lon;bearing;speed separated by semicolons.
                    ownLocation.setLatitude(Double.parseDouble(posSpl[0]));
                    ownLocation.setLongitude(Double.parseDouble(posSpl[1]));
                    ownLocation.setBearing(Float.parseFloat(posSpl[2]));
                    ownLocation.setSpeed(Float.parseFloat(posSpl[3]));

                    // The timer runs off the main thread, so the views are updated on the UI
                    // thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateInstruments();
                        }
                    });
                }
            };

            simulationTimer = new Timer();
            // The first position is replayed after 5 s, then at the period held in resources.
            simulationTimer.schedule(task, 5000L, Long.parseLong(getString(R.string.simulation__period)));
        }
    }

    private void stopSimulation() {
        if (simulationTimer != null) {
            simulationTimer.cancel();
            simulationTimer = null;
        }
    }

    /**
     * Only a product list or installation fragment is refreshed; the cursor is hidden whenever any
     * fragment is in the drawer.
     */
    private void refreshDrawerFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.left_drawer);
        if (fragment != null) {
            if (fragment instanceof ProductListFragment) {
                ((ProductListFragment) fragment).refresh();
            } else if (fragment instanceof ProductInstallationFragment) {
                ((ProductInstallationFragment) fragment).refresh();
            }
            hideCursor();
        }
    }

    /**
     * Pushes ownLocation to the instruments, the current track and the chart; every caller must
     * pass a non-null location.
     */
    private void updateInstruments() {

        broadcastLocationChanged();
        Settings settings = RalteRoApplication.getInstance().getSettings();
        topBarLayout.setInstrumentPosition(ownLocation);
        topBarLayout.setInstrumentCOG(ownLocation);
        topBarLayout.setInstrumentSOG(ownLocation);

        if (settings.isMob_enabled()) {
            topBarLayout.setInstrumentMobData(ownLocation);
        }
        topBarLayout.updateMark(RalteRoApplication.getInstance().getMarks().getSelectedMark(), ownLocation);
        topBarLayout.setInstrumentRouteData(ownLocation);

        RalteRoApplication.getInstance().addTrackPoint(ownLocation);

        Track track = RalteRoApplication.getInstance().getTracks().getCurrentTrack();
        if (track != null) {
            topBarLayout.setInstrumentCurrentTrack(track.getDistance());
        }

        // On the first fix after installation, the chart is centred on the vessel and the fix is
        // stored as the chart position; later fixes only move the own-ship symbol.
        if (!settings.isApp_initiated()) {
            RalteRoApplication.getInstance().setLatitude(ownLocation.getLatitude());
            RalteRoApplication.getInstance().setLongitude(ownLocation.getLongitude());

            centerOnOwnPosition();
            settings.setApp_initiated(true);
            RalteRoApplication.getInstance().saveSettings(settings);
        } else {
            chartLayer.updateOwnShipPosition(ownLocation);
        }
        if (settings.isRoute_activated()) {
            // With a route active, each fix is checked for arrival at the waypoint.
            ChartHitTester.checkWaypointArrival(ownLocation);
        }

        if(settings.isErbl_activated()){
            // keep the ERBL origin on the own ship position
            chartLayer.setOwnShipCenter(ownLocation.getLatitude(), ownLocation.getLongitude());
        }

        // Follow lock re-centres only when no pan or zoom is in progress, and redraws only when
        // recenterOnLocation reports a change.
        if (settings.isFollowLock() && !chartLayer.isPanZoomInProgress() && chartLayer.recenterOnLocation(ownLocation)) {
            chartLayer.invalidateChart();
        }
    }

    /**
     * 0 is the same value getGribTime returns when no grib is loaded.
     */
    public void resetTideLayer(){
        tideLayer.setTideTime(0L);
    }

    /**
     * Redraws the tide stations at the time shown: the grib time, or 0 (now) without a grib.
     */
    public void updateTides() {
        tideLayer.setTideTime(getGribTime());
    }

    /**
     * Starts a freshness watchdog for NMEA sources; when NMEA is off or the watchdog already runs,
     * only the chart settings are reloaded.
     */
    public void startNmeaStatusCheck() {
        if (RalteRoApplication.getInstance().getSettings() != null &&
                RalteRoApplication.getInstance().getSettings().isNmeaOnOff() &&
                nmeaStatusTimer == null) {

            // Both timestamps are set to now, so every source gets 4 s of grace before its first
            // check.
            lastPositionTime = new Date().getTime();
            lastHeadingTime = new Date().getTime();

            TimerTask task = new TimerTask() {

                @Override
                public void run() {

                    // Runs on the timer thread and checks each NMEA setting on its own, against
                    // the shared timestamps.
                    for (final NmeaSetting setting : RalteRoApplication.getInstance().getSettings().getNmeaSettingList()) {

                        boolean isPositionProblem = false;
                        boolean isHeadingProblem = false;
                        boolean isSocketInactive = true;

                        long time = new Date().getTime();

                        // A position problem is any of: setting disconnected, position use off, or
                        // more than 4000 ms since the last position.
                        if (!(setting.isConnected() && setting.isUsePositionData() &&
                                time - lastPositionTime <= 4000L))
                            isPositionProblem = true;


                        if (!(setting.isConnected() && setting.isUseHeadingData() &&
                                time - lastHeadingTime <= 4000L))
                            isHeadingProblem = true;

                        // The AIS socket counts as inactive unless a matching connected TCP worker
                        // has fresh data or a matching UDP worker is receiving; settings without
                        // AIS use stay inactive.
                        if (setting.isConnected() && setting.isUseAisData()) {
                            isSocketInactive = true;
                            for (NmeaConnection nmeaConnection : nmeaConnections) {
                                if (nmeaConnection.getId() == setting.getId() && nmeaConnection.getSetting().isConnected()) {
                                    if (nmeaConnection instanceof TcpNmeaConnection) {
                                        isSocketInactive = !((TcpNmeaConnection) nmeaConnection).getWorker().isDataFresh();
                                    } else if (nmeaConnection instanceof UdpNmeaConnection) {
                                        isSocketInactive = !((UdpNmeaConnection) nmeaConnection).getWorker().isReceiving();
                                    }
                                }
                            }
                        }
                        final int connectionId = setting.getId();
                        // A restart needs all three problems together: a connected source whose
                        // position is 6 s old but whose heading is 2 s old is left running.
                        if (isPositionProblem && isHeadingProblem && isSocketInactive && setting.isConnected()) {

                            final boolean missingHeading = isHeadingProblem;
                            final boolean missingPosition = isPositionProblem;

                            RalteRoApplication.getInstance().getMainActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // The instrument updates and the restart run on the main
                                    // thread.
                                    if (missingHeading) topBarLayout.updateHeading(heading, true);

                                    if (ownLocation != null && missingPosition){
                                        ownLocation.setAccuracy(40);
                                        topBarLayout.setInstrumentPosition(ownLocation);
                                    }else if(ownLocation == null && missingPosition)
                                        topBarLayout.setInstrumentPosition(ownLocation);

                                    Log.i("MainActivity", "############### Restarting NMEA Connection");
                                    restartNmeaConnection(connectionId);
                                }
                            });
                        }

                    }
                }
            };
            nmeaStatusTimer = new Timer();
            // The first check runs at once, then at the period held in resources.
            nmeaStatusTimer.schedule(task, 0L, Long.parseLong(getString(R.string.check_nmea_status__period)));
        } else {
            chartLayer.reloadSettings();
        }

    }

    /**
     * Starts a new discovery thread on each call.
     */
    public void startSendToSlave(){
        new NmeaServerDiscoveryThread().start();
    }

    /**
     * Creates a NmeaConnection for every connected NMEA setting and starts it. The result is stored in the list.
     * If a connection is already stored, this is used.
     */
    public void connectNmeaSources() {
        // Entries already in the list are reused, so calling this again restarts existing
        // connections.
        final Settings settings = RalteRoApplication.getInstance().getSettings();

        // Device GPS is started or stopped first, based on whether any connected NMEA setting
        // supplies position.
        refreshLocationSources();

        for (NmeaSetting nmeaSetting : settings.getNmeaSettingList()) {
            if (nmeaSetting.isConnected()) {
                switch (nmeaSetting.getType()) {
                    case TCP:
                        TcpNmeaConnection tcpConnection = new TcpNmeaConnection();
                        tcpConnection.setSetting(nmeaSetting);

                        int position;
                        // contains and indexOf use the connection's equals, so an equal stored
                        // connection is reused and started instead of the new one.
                        if (!nmeaConnections.contains(tcpConnection)) {
                            nmeaConnections.add(tcpConnection);
                        } else {
                            position = nmeaConnections.indexOf(tcpConnection);
                            tcpConnection = (TcpNmeaConnection) nmeaConnections.get(position);
                        }
                        tcpConnection.start();
                        break;

                    case UDP:

                        UdpNmeaConnection udpConnection = new UdpNmeaConnection();
                        udpConnection.setSetting(nmeaSetting);

                        if (!nmeaConnections.contains(udpConnection)) {
                            nmeaConnections.add(udpConnection);
                        } else {
                            int pos = nmeaConnections.indexOf(udpConnection);
                            udpConnection = (UdpNmeaConnection) nmeaConnections.get(pos);
                        }
                        udpConnection.start();
                        break;

                    default:
                        break;
                }

                // This only ever turns NMEA AIS use on; it is not reset here when no setting uses
                // AIS.
                if (nmeaSetting.isUseAisData()) {
                    settings.setUseNmeaForAis(true);
                }
            }
        }
    }

    /**
     * Pings the server every 60 s; the timer thread posts each ping to the main-thread handler.
     */
    public void startPing() {
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        pingServer();
                    }
                });
            }
        };

        // A running ping timer is cancelled first, so repeated calls do not stack timers.
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }

        pingTimer = new Timer();
        pingTimer.schedule(task, 0L, 60000L);
    }

    void startPeriodicRefresh() {
        // The first run happens synchronously, and then it reschedules itself.
        refreshRunnable.run();
    }

    /**
     * Stops the NMEA status timer and all existing connections, then refreshes the location sources.
     */
    public void resetNmeaConnections() {
        // Forced, so the watchdog stops even while connections are still marked connected.
        stopNmeaTimer(true);

        // Connections are stopped but kept in the list for connectNmeaSources to reuse.
        for (NmeaConnection nmeaConnection : nmeaConnections) {
            nmeaConnection.stop();
        }

        refreshLocationSources();
    }

    /**
     * Stops the polling of the Internet AIS targets and removes the previously loaded ones from the app.
     */
    public void stopAisUpdates() {
        if (aisTimer != null) {
            aisTimer.cancel();
            aisTimer = null;
        }

        // TODO: The weather stations are only loaded in the "normal" AIS targets, but removed here separately
        RalteRoApplication.getInstance().setAisTargets(null);
        RalteRoApplication.getInstance().setWeatherStations(new WeatherStation[0]);
        RalteRoApplication.getInstance().setAtons(null);

        // Redraws the chart so the removed targets disappear.
        chartLayer.reloadAndRedraw();
    }

    void stopPeriodicRefresh() {
        // Removes the pending post; a run already in progress posts itself again afterwards.
        mainHandler.removeCallbacks(refreshRunnable);
    }

    public void checkAccountStatusNow(){
        checkAccountStatus();
    }

    public void onTermsAccepted() {
        checkAccountStatusNow();
    }

    public GLChartLayer getChartLayer() {

        return chartLayer;
    }

    public GLGribLayer getGribLayer() {
        return gribLayer;
    }

    /**
     * Clears the layers drawn above the base chart.
     */
    public void clearOverlays() {
        chartLayer.reloadAndRedraw();

        cursorLayer.hideCursor();

        gribLayer.hideGrib();
    }

    /**
     * Returns the slider time in epoch seconds inside the grib: a start of 1,000,000, a span of
     * 360,000 s and progress 10 give 1,036,000. Without a grib it returns 0.
     */
    public long getGribTime() {
        long time = 0;
        if (currentGrib != null) {

            long step = (((currentGrib.getEndDate() - currentGrib.getStartDate()) / 100));
            long offset = step * (gribSeekBar.getProgress());
            long gribDate = currentGrib.getStartDate();
            gribDate += offset;
            time = gribDate;

        }
        return time;
    }

    /**
     * Returns the first connection with that id, or null when none matches.
     */
    public NmeaConnection getConnectionById(int connectionId) {
        for (NmeaConnection nmeaConnection : nmeaConnections) {
            if (nmeaConnection.getId() == connectionId) {
                return nmeaConnection;
            }
        }
        return null;
    }

    /**
     * Restarts every stored connection with this id whose setting is still connected.
     */
    public void restartNmeaConnection(int connectionId) {
        for (NmeaConnection nmeaConnection : nmeaConnections) {
            if (nmeaConnection.getId() == connectionId && nmeaConnection.getSetting().isConnected()) {
                if (nmeaConnection instanceof TcpNmeaConnection) {
                    ((TcpNmeaConnection) nmeaConnection).restart();
                } else if (nmeaConnection instanceof UdpNmeaConnection) {
                    ((UdpNmeaConnection) nmeaConnection).restart();
                }
            }
        }
    }

    public void refreshTopBar() {
        topBarLayout.updateInstrumentVisibility();
    }


    public void refreshRouteInstrument() {
        if (RalteRoApplication.getInstance().getSettings().isInstruments_route_data_enabled()) {
            topBarLayout.setInstrumentRouteData(ownLocation);
        }
    }

    /**
     * Chooses between simulation, device GPS and external NMEA position; when GPS use is off or
     * the GPS provider is disabled, it stops them and clears own position.
     */
    public void refreshLocationSources() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Settings settings = RalteRoApplication.getInstance().getSettings();
        if (settings.isUse_gps_enabled() && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (UiUtils.isSimulation()) {
                startSimulation();
            } else {
                if (settings.isNmeaOnOff()) {
                    boolean forceExternalLocation = false;
                    for (NmeaSetting nmeaSetting : settings.getNmeaSettingList()) {
                        // Any connected setting that supplies position or VDO data makes NMEA the
                        // only position source, and device updates are stopped.
                        if ((nmeaSetting.isUsePositionData() || nmeaSetting.isUseVDOData()) && nmeaSetting.isConnected()) {
                            forceExternalLocation = true;
                        }
                    }

                    if (forceExternalLocation) {
                        gpsListenerHelper.stopLocationUpdates();
                    } else {
                        gpsListenerHelper.startLocationUpdates();
                    }
                } else {
                    gpsListenerHelper.startLocationUpdates();
                }
            }
        } else {
            if (UiUtils.isSimulation()) {
                stopSimulation();
            } else {
                gpsListenerHelper.stopLocationUpdates();
            }

            // Clearing own position also blanks the position, mark and route instruments and
            // removes the own-ship symbol.
            ownLocation = null;
            chartLayer.clearOwnShip();
            topBarLayout.setInstrumentPosition(ownLocation);
            topBarLayout.updateMark(null, ownLocation);
            topBarLayout.setInstrumentRouteData(ownLocation);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result to the Facebook callback manager, so the login callback registered
        // in onCreate receives it.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClickCancelGrib(View view) {
        RalteRoApplication.getInstance().getMainActivity().disableGribMode();
    }

    /**
     * Marks need the premium bundle; without it the premium details fragment opens instead.
     */
    public void onClickMark(View view) {
        if (RalteRoApplication.getInstance().hasPremiumBundle()) {
            // A new mark at the chart centre, numbered and named as the mark list's add button does.
            Mark mark = new Mark();
            mark.setId(RalteRoApplication.getInstance().nextMarkId());
            mark.setLat(RalteRoApplication.getInstance().getLatitude());
            mark.setLon(RalteRoApplication.getInstance().getLongitude());
            // Id 7 is named "007 Mark".
            mark.setName(String.format("%03d", mark.getId()) + " Mark");
            RalteRoApplication.getInstance().addMark(mark);
        } else {
            RalteRoApplication.getInstance().openFragment(new PremiumDetailsFragment());
        }
    }

    public void onClickMob(View view) {
        RalteRoApplication.getInstance().toggleManOverboard();
    }

    /**
     * Centres on the vessel only when a fix exists, but turns following on in both cases.
     */
    public void onClickOwnVessel(View view) {
        if (ownLocation != null) {
            RalteRoApplication.getInstance().centerMap(ownLocation.getLatitude(), ownLocation.getLongitude());
        }
        RalteRoApplication.getInstance().followOwnVessel();
    }

    public void onClickRoute(View view) {
        // Routes need either the premium bundle or the navtools entitlement.
        if (RalteRoApplication.getInstance().hasPremiumBundle() || RalteRoApplication.getInstance().hasNavtools1()) {
            RalteRoApplication.getInstance().showRoutes();
        } else {
            RalteRoApplication.getInstance().openFragment(new PremiumDetailsFragment());
        }
    }

    public void onClickSearch(View view) {
        RalteRoApplication.getInstance().showSeaMarks();
    }

    public void onClickSetting(View view) {
        RalteRoApplication.getInstance().showAisList();
    }

    /**
     * Only opens the drawer, since toggleDrawer never closes it.
     */
    public void onClickSuffle(View view) {
        toggleDrawer();
    }

    /**
     * Moves the slider and grib back to the current time.
     */
    public void onClickTimeReset(View view) {
        RalteRoApplication.getInstance().getMainActivity().updateGribProgress();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialised before the callback manager and login manager are used
        // below.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Registering this activity lets other code and the download notifier reach it through the
        // application.
        RalteRoApplication.getInstance().setMainActivity(this);
        RalteRoApplication.getInstance().setInBackground(false);
        this.settings = new Settings(this);
        setContentView(R.layout.activity_main);
        // API 30 and later hide the status bar through the insets controller; older versions use
        // the fullscreen window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars());
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        tideStation = null;
        backgroundGpsIntent = null;
        FirebaseAnalytics.getInstance(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 293 is matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 293);
        }
        nmeaConnections = new ArrayList<>();
        // The default five-day slider window starts now, in epoch seconds.
        long localInitTime = new Date().getTime() / 1000;
        gribStartTime = localInitTime;
        gribEndTime = localInitTime + (24L * 60L * 60L * 5L);
        gribCurrentTime = localInitTime;
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The names are the public profile's, when the SDK has it.
                Profile profile = Profile.getCurrentProfile();
                // Without a current profile the name is null; the Facebook user id is passed
                // first, and the same name is passed twice.
                String name = profile == null ? null : profile.getName();
                new SigninUserTaskFacebook(MainActivity.this, DialogHelper.getInstance(MainActivity.this).getLoginDialog(), true)
                        .execute(loginResult.getAccessToken().getUserId(), name, name);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
        // Views must exist before the GPX import below opens the drawer and before later code
        // touches the layers.
        initDrawer();
        Settings settings = RalteRoApplication.getInstance().getSettings();
        // Grib mode is turned off on each creation, so the chart starts without a grib.
        settings.setGrib_chart_mode(false);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // An imported file is tried as GPX, then as GRIB, then as a polar file; a successful
            // GPX import opens the export fragment in the drawer.
            Uri fileUri = extras.getParcelable("com.raltero.android.importedfileuri");
            GpxImportHandler gpxImportHandler = new GpxImportHandler(getApplicationContext());
            if (fileUri != null) {
                if (gpxImportHandler.importGpx(fileUri)) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    Log.i("MainActivity", "Import of files");
                    GpxExportFragment gpxFragment = new GpxExportFragment();
                    gpxFragment.setImportData(gpxImportHandler);
                    fragmentTransaction.replace(R.id.left_drawer, gpxFragment);
                    fragmentTransaction.commit();
                    toggleDrawer();
                } else if (!new GribImportHandler(getApplicationContext()).importGrib(fileUri)) {
                    new PolarImportHandler(getApplicationContext()).importPolar(fileUri);
                }
            }
        }
        // The main handler must exist before startPeriodicRefresh, whose first run schedules the
        // next through it.
        mainHandler = new Handler();
        startPeriodicRefresh();
        sendFriendsQuery();
        if (settings.isRalteroSendToSlave()) {
            startSendToSlave();
        }
        // The messaging token is fetched only to log success or failure.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("MainActivity", "getInstanceId failed", task.getException());
                            return;
                        }
                        Log.d("MainActivity", "New message token received");
                    }
                });
        BillingClient.Builder builder = BillingClient.newBuilder(getApplicationContext());
        builder.setListener(purchaseListener);
        // Pending purchases reach purchaseListener in a non-purchased state and only end the
        // waiting flow there.
        builder.enablePendingPurchases();
        billingClient = builder.build();
        // The connection is opened asynchronously; setup and disconnect are only logged.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    Log.i("MainActivity", "onBillingSetupFinished");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i("MainActivity", "onBillingServiceDisconnected");
            }
        });
        // First-run chain: terms, then the account check (at once when accepted in the last 24 h).
        DialogHelper.getInstance(this).showTerms();
    }

    @Override
    protected void onDestroy() {
        // Releases the chart library loaded by initChartLibrary and stops the friends loop.
        ChartLibrary.release();
        stopPeriodicRefresh();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key closes the drawer when it is open and opens it otherwise.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    closeDrawer();
                } else {
                    toggleDrawer();
                }
            }
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.left_drawer);
            // Back closes the drawer only for these detail and list fragments; any other fragment
            // falls through to the default back handling.
            if (fragment != null && drawerLayout.isDrawerOpen(Gravity.START) && (fragment instanceof SettingsFragment
                    || fragment instanceof CursorFragment || fragment instanceof MarkListFragment
                    || fragment instanceof RouteListFragment || fragment instanceof MobInfoFragment
                    || fragment instanceof VesselInfoFragment || fragment instanceof WayPointInfoFragment
                    || fragment instanceof WeatherStationInfoFragment)) {
                closeDrawer();
                // Returning false without calling super keeps the activity from also handling this
                // back press.
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("MainActivity", "New Intent received");
        Bundle extras = intent.getExtras();
        // The file URI comes from the import extra when extras exist, otherwise from the intent
        // data.
        if (extras != null || intent.getData() != null) {
            Uri data;
            if (extras == null) {
                data = intent.getData();
            } else {
                data = extras.getParcelable("com.raltero.android.importedfileuri");
            }
            GpxImportHandler gpxImportHandler = new GpxImportHandler(getApplicationContext());
            if (data != null) {
                if (gpxImportHandler.importGpx(data)) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    Log.i("MainActivity", "Import of files");
                    GpxExportFragment gpxFragment = new GpxExportFragment();
                    gpxFragment.setImportData(gpxImportHandler);
                    fragmentTransaction.replace(R.id.left_drawer, gpxFragment);
                    // commitAllowingStateLoss avoids the exception that commit throws when the
                    // activity state has already been saved, which can happen when a new intent
                    // arrives.
                    fragmentTransaction.commitAllowingStateLoss();
                    toggleDrawer();
                } else if (!new GribImportHandler(getApplicationContext()).importGrib(data)) {
                    new PolarImportHandler(getApplicationContext()).importPolar(data);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // State is saved on each pause.
        RalteRoApplication.getInstance().saveState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 293) {
            // Location sources are refreshed once permission is granted, so GPS can start without
            // a restart.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Location Permission Granted!", Toast.LENGTH_SHORT).show();
                refreshLocationSources();
            } else {
                Toast.makeText(this,
                        "Location Permission Denied! No boat location can be showned and the application will not function as expected.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onRestart() {
        Log.i("MainActivity", "### Restarting app");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyImmersiveMode();
        // Background tracking starts once per activity instance, when the setting is on.
        if (RalteRoApplication.getInstance().getSettings().isUse_gps_in_background_enabled() && backgroundGpsIntent == null) {
            Log.i("MainActivity", "###### STARTING BACKGROUND GPS");
            backgroundGpsIntent = new Intent(this, TrackService.class);
            ServiceStarter.startService(this, backgroundGpsIntent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("MainActivity", "##### MainActivity onStart()");
        RalteRoApplication.getInstance().setInBackground(false);
        // The chart library is initialised on every start and released in onDestroy.
        initChartLibrary();
        // Zeroed timestamps make NMEA data look stale until fresh values arrive;
        // startNmeaStatusCheck resets them to now when it starts.
        lastHeadingTime = 0L;
        lastPositionTime = 0L;
        refreshLocationSources();
        if (RalteRoApplication.getInstance().getSettings().isNmeaOnOff()) {
            connectNmeaSources();
        }
        // Low-profile mode here is replaced by the immersive flags that onResume applies next.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        // The HTTP client must exist before startAisUpdates, whose timer fetches at once on its
        // own thread.
        httpClient = new HttpHelper(getString(R.string.date_format));
        chartUpdateReceiver = new ChartUpdateReceiver();
        registerReceiver(chartUpdateReceiver, new IntentFilter("intent_data_chart_updated"));
        hideDownloadNotification();
        startAisUpdates();
        startPing();
    }

    @Override
    protected void onStop() {
        Settings settings = RalteRoApplication.getInstance().getSettings();
        // Unregisters the receiver registered in onStart.
        unregisterReceiver(chartUpdateReceiver);
        if (UiUtils.isSimulation()) {
            stopSimulation();
        } else {
            gpsListenerHelper.stopLocationUpdates();
        }
        // Device GPS or simulation, the NMEA watchdog and AIS polling all stop while the activity
        // is not visible.
        stopNmeaTimer(true);
        stopAisUpdates();
        // The chart position and scale are saved so the next start restores the same view.
        settings.setLocation(LocationUtils.createLocation(RalteRoApplication.getInstance().getLatitude(), RalteRoApplication.getInstance().getLongitude()));
        settings.setApp_initiated(true);
        settings.setScale_in_degrees_per_pixel(RalteRoApplication.getInstance().getScaleInDegreesPerPixel());
        RalteRoApplication.getInstance().saveSettings(settings);
        RalteRoApplication.getInstance().setInBackground(true);
        super.onStop();
    }

    /**
     * Leaves time mode: it stops the grib and tide layers, drops the grib and the loaded tide
     * station, turns grib and tide settings off and restores the normal tools.
     */
    public void disableGribMode() {
        tideLayer.stop();
        gribLayer.stop();
        gribSeekBar.setVisibility(View.GONE);
        currentGrib = null;
        if (tideStation != null) {
            clearTideChart();
            tideStation = null;
        }
        chartLayer.setGribMode(false);
        RalteRoApplication.getInstance().getSettings().setGrib_chart_mode(false);
        RalteRoApplication.getInstance().getSettings().setChart_tides_enabled(false);
        toolBarLayout.showNormalTools();
        topBarLayout.setGribInstrumentVisibility(false);
        gribTideLayout.setGribViewVisible(false);
        gribTideLayout.setTideChartVisible(false);
        chartLayer.requestRender();
    }

    public void closeDrawerAndRefresh() {
        closeDrawer();
        chartLayer.showMarks();
    }

    public void lockFollowing() {
        chartLayer.invalidateChart();
    }

    public void closeDrawerAndFollow() {
        closeDrawer();
        chartLayer.invalidateChart();
    }

    /**
     * Closes the drawer and pops the top back-stack entry, so the next opening starts from the
     * fragment beneath it.
     */
    public void closeDrawer() {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        drawerLayout.closeDrawer(Gravity.START);
        int StackCount = getSupportFragmentManager().getBackStackEntryCount();
        if (StackCount > 0) {
            // The top entry's id with the inclusive flag removes that entry itself.
            int backEntry = getSupportFragmentManager().getBackStackEntryAt(StackCount - 1).getId();
            // pop back to the top entry, inclusive
            getSupportFragmentManager().popBackStack(backEntry, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // The transaction begun above has no operations, so this commit changes nothing.
        fragmentTransaction.commit();
    }

    /**
     * Internet AIS polling needs the entitlement; without it, polling is stopped and old targets
     * are cleared.
     */
    public void startAisUpdates() {
        if (RalteRoApplication.getInstance().hasInternetAis()) {

            final Settings current = RalteRoApplication.getInstance().getSettings();

            if (current != null && current.isAis_internet_ais_enabled()
                    && aisTimer == null) {

                TimerTask task = new TimerTask() {

                    @Override
                    public void run() {

                        fetchAisTargets(aisTargetIndex);
                        // The index cycles 0 to 20: 0 fetches targets and weather stations, 1
                        // fetches aids to navigation, 2 to 20 fetch targets only. That is 21
                        // fetches per cycle, or 20 when aids are hidden and index 1 is skipped.
                        aisTargetIndex = aisTargetIndex == 20 ? 0 : aisTargetIndex + 1;
                        if (!current.isAis_show_aton_enabled() && aisTargetIndex == 1) {
                            aisTargetIndex = 2;
                        }
                    }
                };
                aisTimer = new Timer();
                aisTimer.schedule(task, 0L, Long.parseLong(getString(R.string.pull_ais_target__period)));
            } else {
                chartLayer.reloadSettings();
            }
        } else {
            stopAisUpdates();
        }
    }

    public Location getLocation() {

        return ownLocation;
    }

    public void centerOnVessel(){
        chartLayer.invalidateChart();
    }

    public RectF getVisibleRect() {

        return chartLayer.getLatLongRectangle();
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Opens a new blocking socket to the stored address on each call; it returns null when the
     * host is empty, the port is not positive or the connection fails.
     */
    public Socket getSocket(){
        Socket socket = null;
        if (socketHost != null && socketHost.length() > 0 && socketPort > 0) {
            try {
                socket = new Socket(socketHost, socketPort);

            } catch (IOException e) {
                return socket;
            }
        }
        return socket;
    }

    public void setSocketAddress(String host, int port){
        this.socketPort = port;
        this.socketHost = host;
    }

    private void setChartUpdateVisibility(final int visibility){
        findViewById(R.id.chart_update_notification).setVisibility(visibility);
    }

    /**
     * Zeroes the time window as well as the chart, so a later showTideStation is clamped against 0
     * until TideLoadTask sets the window again.
     */
    public void clearTideChart(){
        tideChart.clear();
        tideChart.setVisibility(View.GONE);
        gribStartTime = 0;
        gribEndTime = 0;
        gribCurrentTime = 0;

        tideStation = null;
        gribTideLayout.setTideChartVisible(false);
    }
    public void updateTideChart(){
        showTideStation(tideStation);

    }

    protected void initDrawer(){
        initViews();
    }

    /**
     * Initialises the chart library with the resource files and then passes it the installed chart
     * ids with their count.
     */
    public void initChartLibrary() {

        ResourceManager.getInstance().initialize();
        ChartLibrary.initLibrary(
                ResourceManager.getInstance().getBasePath(),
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

        String [] chartIds = ResourceManager.getInstance().getInstalledChartIds();
        ChartLibrary.updateChartEngine(chartIds, chartIds.length);
    }

    public void resetInstrumentsValues(){
        topBarLayout.updateCursorData(View.GONE, null);
        gribTideLayout.updateGribWind(View.GONE, null);
    }

    public void resetViews(){
        topBarLayout.updateInstrumentVisibility();
        topBarLayout.applyInstrumentColors();
        gribTideLayout.applyTextColors();
        toolBarLayout.applyColorFilters();
    }

    public void centerOnOwnPosition() {
        if (ownLocation != null) {
            chartLayer.setOwnShipLocation(ownLocation);
        }
    }

    /**
     * Only opens the drawer; closeDrawer is the closing path.
     */
    public void toggleDrawer() {
        drawerLayout.openDrawer(Gravity.START);
    }

    public void drawGribOverlay(){
        gribLayer.requestRender();
    }

    public void hideCursor() {
        cursorLayer.reset();
    }

    /** A long press on the chart ends: the cursor stays where it was moved, drawn there. */
    public void onLongPressReleased() {
        cursorLayer.requestRender();
    }

    /**
     * The same direction array feeds the cursor instrument and the grib wind display.
     */
    public void setCurrentData(double[] direction) {
        topBarLayout.updateCursorData(View.VISIBLE, direction);
        gribTideLayout.updateGribWind(View.VISIBLE, direction);
    }

    /**
     * The chart is shown at once and filled when the load task finishes; the current slider
     * progress fixes the time window.
     */
    public void showTideChart(int stationId) {
        tideChart.setVisibility(View.VISIBLE);
        gribTideLayout.setTideChartVisible(true);
        new TideLoadTask().execute(stationId, gribSeekBar.getProgress());
    }

    public void stopTideLayer(){
        tideLayer.stop();
    }

    /**
     * Collects the store ids of products tagged both IN-APP-PURCHASE and SUBSCRIPTION and queries
     * their details; ids of ONETIME products are gathered but not queried.
     */
    public void queryBillingSubscriptions(Products products) {
        ArrayList<String> inAppPurchaseIds = new ArrayList<>();
        ArrayList<String> isSubscription = new ArrayList<>();
        for (Product product : products.getProducts()) {
            if (product.getInAppPurchaseId() != null && product.getTags().contains("IN-APP-PURCHASE")) {
                if (product.getTags().contains("SUBSCRIPTION")) {
                    inAppPurchaseIds.add(product.getInAppPurchaseId());
                }else if (product.getTags().contains("ONETIME")) {
                    isSubscription.add(product.getInAppPurchaseId());
                }
            }
        }
        this.products = products;
        queryBillingSubscriptions(inAppPurchaseIds);
    }

    private void queryBillingSubscriptions(ArrayList<String> inAppPurchaseIds) {

        // An empty id list makes no store request, so no prices are filled.
        if (inAppPurchaseIds.size() == 0) {
            return;
        }

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        for (String inAppPurchase : inAppPurchaseIds) {

            QueryProductDetailsParams.Product.Builder product = QueryProductDetailsParams.Product.newBuilder();
            product.setProductId(inAppPurchase);
            // Every id is queried as a subscription.
            product.setProductType(BillingClient.ProductType.SUBS);
            productList.add(product.build());
        }

        QueryProductDetailsParams.Builder prams = QueryProductDetailsParams.newBuilder();
        prams.setProductList(productList);
        QueryProductDetailsParams queryProductDetailsParams = prams.build();

        // For each product with a store id, the first matching details supply the first offer's
        // first pricing phase price and the offer token. If reading them fails, the error is
        // logged and the product keeps its earlier details.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, list) -> {
                    for (com.raltero.android.model.Product product : this.products.getProducts()) {
                        if (product.getInAppPurchaseId() != null) {
                            for (ProductDetails productDetails : list) {
                                if (product.getInAppPurchaseId().equals(productDetails.getProductId())) {
                                    try {
                                        String price = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                                        product.setProductDetails(productDetails);
                                        product.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
                                        product.setPrice(price);
                                    } catch (Exception e) {
                                        Log.e("MainActivity", "Error:" + e);
                                    }

                                    break;
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Starts the store purchase flow for a product whose details and offer token were filled by
     * the billing query; the result arrives in purchaseListener.
     */
    public void launchPurchase(Product product){
        MainActivity mainActivity = RalteRoApplication.getInstance().getMainActivity();
        if (product.getProductDetails() == null) {
            // The store has not described this product, so it cannot be offered: the flow ends unpaid.
            purchaseListener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE).build(), null);
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

        BillingFlowParams.ProductDetailsParams.Builder prams = BillingFlowParams.ProductDetailsParams.newBuilder();
        prams.setProductDetails(product.getProductDetails());
        prams.setOfferToken(product.getOfferToken());
        productDetailsParamsList.add(prams.build());

        BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
        params.setProductDetailsParamsList(productDetailsParamsList);

        BillingFlowParams billingFlowParams = params.build();
        // The flow is launched from the activity registered in the application.
        billingClient.launchBillingFlow(mainActivity, billingFlowParams);
    }

    /**
     * Runs sign-in on the thread pool with the user id, username and password.
     */
    public void signIn(String userId, String username, String password) {
        new SigninUserTask(MainActivity.this, null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                userId, username, password);
    }

    /**
     * Runs on the AIS timer thread and blocks on the HTTP request; on any error the stack trace is
     * printed and the previously stored targets stay.
     */
    private void fetchAisTargets(int index) {
        // Index 0 requests targets with weather, 1 aids to navigation, any other index targets
        // only.
        String level = index == 0 ? getString(R.string.mtd__target_and_weather) :
                index == 1 ? getString(R.string.mtd__aton) :
                        getString(R.string.mtd__target);

        String url = getString(R.string.base_url__tracking) + level +
                "lat=" + RalteRoApplication.getInstance().getLatitude() +
                "&lon=" + RalteRoApplication.getInstance().getLongitude();

        try {
            aisTargetAndWeatherStationList = httpClient.request(url, null, "GET", AISTargetAndWeatherStationList.class);

            // Index 1 leaves the stored targets unchanged; weather stations are replaced only at
            // index 0 and aids only at index 1.
            if (index != 1) {
                List<AISTarget> aisTargetList = aisTargetAndWeatherStationList.getTargetList();
                for (AISTarget aisTarget : aisTargetList) {
                    // Empty names become a single space before the targets are stored.
                    if (aisTarget.getName().equals("")) {
                        aisTarget.setName(" ");
                    }
                }
                AISTarget[] aisTargets = aisTargetList.toArray(new AISTarget[aisTargetList.size()]);
                RalteRoApplication.getInstance().setAisTargets(aisTargets);
            }

            if (index == 0) {
                List<WeatherStation> weatherStationList = aisTargetAndWeatherStationList.getWeatherStationList();
                WeatherStation[] weatherStations = weatherStationList.toArray(new WeatherStation[weatherStationList.size()]);
                RalteRoApplication.getInstance().setWeatherStations(weatherStations);
            } else if(index == 1){
                List<Aton> atonList = aisTargetAndWeatherStationList.getAtonList();
                Aton[] atons = atonList.toArray(new Aton[atonList.size()]);
                RalteRoApplication.getInstance().setAtons(atons);
            }

            chartLayer.showAis();
            broadcastAisUpdated();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes an NMEA fix with heading and is ignored when NMEA is off.
     */
    public void onNmeaLocationWithHeading(Location location, double headingValue) {
        Settings settings = RalteRoApplication.getInstance().getSettings();
        if (settings.isNmeaOnOff()) {
            long time = new Date().getTime();
            // 511 means heading not available
            if (headingValue != 511 && headingValue >= 0) heading = headingValue;
            if (settings.isInstruments_heading_enabled())
                topBarLayout.updateHeading(heading, false);

            // A fix is taken only when there is none yet or the wall clock has moved past the
            // stored time: two fixes in the same millisecond keep the first. The fix is then
            // restamped with now.
            if (ownLocation == null || (ownLocation != null && time > ownLocation.getTime())) {
                ownLocation = location;
                ownLocation.setTime(time);
                lastPositionTime = time;
                if (ownLocation != null) updateInstruments();
            }
        }
    }

    /**
     * Same acceptance and restamping as onNmeaLocationWithHeading, but without heading.
     */
    public void onNmeaPosition(Location location) {
        if (RalteRoApplication.getInstance().getSettings().isNmeaOnOff()) {
            long time = new Date().getTime();
            if (ownLocation == null || (ownLocation != null && time > ownLocation.getTime())) {
                ownLocation = location;
                ownLocation.setTime(time);
                lastPositionTime = time;
                if (ownLocation != null) updateInstruments();
            }
        }
    }

    /**
     * Each heading updates the freshness timestamp; instruments refresh only when a position
     * exists.
     */
    public void onHeading(double headingValue) {
        heading = headingValue;
        if (RalteRoApplication.getInstance().getSettings().isInstruments_heading_enabled())
            topBarLayout.updateHeading(heading, false);

        lastHeadingTime = new Date().getTime();
        if (ownLocation != null) updateInstruments();
    }

    /**
     * With NMEA on, device fixes are dropped whenever a connected setting supplies position; with
     * NMEA off, every fix is taken.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (RalteRoApplication.getInstance().getSettings().isNmeaOnOff()) {
            boolean isGpsLocation = true;
            for (NmeaSetting nmeaSetting : RalteRoApplication.getInstance().getSettings().getNmeaSettingList()) {
                if (nmeaSetting.isUsePositionData() && nmeaSetting.isConnected()) {
                    isGpsLocation = false;
                    break;
                }
            }

            if (isGpsLocation) {
                ownLocation = location;
                updateInstruments();
            }
        } else {
            ownLocation = location;
            updateInstruments();
        }
    }

    /**
     * The depth shows only when its instrument is enabled; instruments refresh only when a
     * position exists.
     */
    public void onDepth(NmeaValue nmeaValue) {
        if (RalteRoApplication.getInstance().getSettings().isInstruments_dbt_enabled())
            topBarLayout.updateDepth(nmeaValue, false);

        lastHeadingTime = new Date().getTime();
        if (ownLocation != null) updateInstruments();
    }

    /**
     * Posts to the UI thread, so callers may call it from any thread.
     */
    public void showWeatherStation(final WeatherStation station) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                topBarLayout.setWeatherStation(station);
            }
        };
        runOnUiThread(runnable);
    }

    /**
     * Removes the setting, pops the drawer back stack and saves the settings.
     */
    public void removeNmeaSetting(NmeaSetting nmeaSetting) {
        RalteRoApplication.getInstance().getSettings().getNmeaSettingList().remove(nmeaSetting);
        getSupportFragmentManager().popBackStack();
        RalteRoApplication.getInstance().saveSettings(RalteRoApplication.getInstance().getSettings());
    }

    /**
     * Without force, it returns early while any stored connection is still marked connected,
     * leaving the watchdog and the chart as they were.
     */
    public void stopNmeaTimer(boolean force) {
        if (!force) {
            for (NmeaConnection nmeaConnection : nmeaConnections) {
                if (nmeaConnection.getSetting().isConnected()) {
                    return;
                }
            }
        }

        if (nmeaStatusTimer != null) {
            nmeaStatusTimer.cancel();
            nmeaStatusTimer = null;
            // The position instrument is refreshed with accuracy 40 set on the current fix, the
            // same value the watchdog sets when position is missing.
            if (ownLocation != null)
                ownLocation.setAccuracy(40);
            topBarLayout.setInstrumentPosition(ownLocation);
        }

        chartLayer.reloadAndRedraw();
    }

    /**
     * The ERBL object is removed only after the user confirms in the dialog.
     */
    public void confirmDeleteErbl(final ErblObject object) {
        DialogInterface.OnClickListener onDelete = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                    chartLayer.removeErblObject(object);
            }
        };

        UiUtils.showConfirmDialog(MainActivity.this, R.string.erbl_dialog_delete, R.string.erbl_dialog_delete_confirm, onDelete);
    }

    /**
     * geoPos holds latitude at index 0 and longitude at index 1; the cursor fragment opens in the
     * drawer with them.
     */
    public void showCursorInfo(double[] geoPos) {
        Fragment fragment = new CursorFragment();
        Bundle bundle = new Bundle();
        bundle.putDouble("cursor_position_lat", geoPos[0]);
        bundle.putDouble("cursor_position_lon", geoPos[1]);
        fragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.left_drawer, fragment);
        fragmentTransaction.commit();
        toggleDrawer();//open drawer
    }

    /**
     * Parameters come as lon, lat, while setCenter takes lat, lon.
     */
    public void moveChartTo(double lon, double lat) {

        chartLayer.setCenter(lat, lon);
    }

    public void updateMarkInstrument(Mark mark) {
        if (RalteRoApplication.getInstance().getSettings().isInstruments_mark_data_enabled()) {
            topBarLayout.updateMark(mark, ownLocation);
        }
    }

    public void moveCursor(int newx, int newy) {
        cursorLayer.moveCursor(newx,newy);
    }

    /**
     * The grib is drawn at its start time (seconds × 1000 for milliseconds), and then
     * updateGribProgress moves it and the slider to now.
     */
    public void showGrib(Grib grib) {

        gribLayer.setGrib(grib, grib.getStartDate() * 1000);
        chartLayer.setGribMode(true);
        RalteRoApplication.getInstance().getSettings().setGrib_chart_mode(true); //enable grib chart

        gribSeekBar.setVisibility(View.VISIBLE);
        currentGrib = grib;

        toolBarLayout.showTimeResetTools();
        topBarLayout.setGribInstrumentVisibility(true);
        gribTideLayout.setGribViewVisible(true);
        gribTideLayout.setInstrumentGribTime(new Date().getTime() / 1000);

        updateGribProgress();

    }

    /**
     * Moves the slider to now as a percentage of the window: 108,000 s into a 432,000 s window
     * gives 25. Out-of-range values are clamped by the SeekBar.
     */
    public void updateGribProgress() {

        double percentage = 0.0;

        long localCurrentTime = new Date().getTime() / 1000;

        if (currentGrib != null) {
            long gribProgress = localCurrentTime - currentGrib.getStartDate();
            long gribTotal = currentGrib.getEndDate() - currentGrib.getStartDate();
            percentage = ((double)gribProgress / (double)gribTotal) * 100;

            gribLayer.setGrib(currentGrib, localCurrentTime * 1000);

        } else {

            long gribTotal = gribEndTime - gribStartTime;
            long gribProgress = localCurrentTime - gribStartTime;
            percentage = ((double) gribProgress / (double)gribTotal) * 100;

        }

        if (tideStation != null){
            gribCurrentTime = localCurrentTime;//save current time as grib
            // gribCurrentTime is set to now before the tide chart is redrawn, so the chart centres
            // on the present.
            updateTideChart();//this will show 12 hours with current time offset by middle
        }

        gribSeekBar.setProgress((int)percentage);
        gribTideLayout.setInstrumentGribTime(localCurrentTime);


    }

    /**
     * Draws a 24-hour slice of the station's tide values around gribCurrentTime, shows the water
     * level next to that time and keeps the station for later redraws.
     */
    public void showTideStation(TideStation tideStation) {
        Log.i("MainActivity","StationName="+tideStation.getStationName());
        tideChart.clear();


        List<Entry> entries = new ArrayList<>();
        // 43,200 s, so the slice starts 12 hours before the current time.
        long offset = 12 * 60 * 60;

        long tideCurrentTime = gribCurrentTime - offset;//move tides back this many seconds

        // With start 1,000,000, end 1,432,000 and current 1,010,000, the start 966,800 is clamped
        // to 1,000,000 and the slice ends at 1,086,400.
        if(tideCurrentTime < gribStartTime){//tide grid intersects start of time
            tideCurrentTime = gribStartTime;
        }else if(tideCurrentTime > (gribEndTime - (60*60*24))){//tide grid intersects end of grid
            tideCurrentTime = (gribEndTime - (60*60*24));
        }

        long tideEndTime = tideCurrentTime + (60*60*24);//show 24 hours of tide
        int i = 0;
        int nextTide = 0;
        // Both bounds start at 0, so the y axis always includes 0: levels from 0.4 to 1.8 give an
        // axis from 0 to 1.8.
        float maxHigh = 0, minHigh = 0, nextTideVal = 0;
        for(TideValue tideVal : tideStation.getTideValues()){

            if(tideVal.getTimestamp() < tideCurrentTime || tideVal.getTimestamp() > tideEndTime){
                continue;
            }

            if(tideVal.getWaterLevel() > maxHigh){
                maxHigh = (float)tideVal.getWaterLevel();
            }

            if(tideVal.getWaterLevel() < minHigh){
                minHigh = (float)tideVal.getWaterLevel();
            }

            // With timestamps in ascending order, after the loop nextTideVal holds the last time
            // before the current time and nextTide the index of the first entry at or after it.
            if (tideVal.getTimestamp() < gribCurrentTime) {
                if(entries.size() > 0) {
                    nextTideVal = entries.get(i - 1).getX();
                    if (nextTideVal >= tideVal.getTimestamp()) { //we do not need update, just to increment
                        nextTide = i;
                    }else{
                        nextTideVal = tideVal.getTimestamp();
                        nextTide = i+1;
                    }
                } else {
                    nextTideVal = tideVal.getTimestamp();
                    nextTide = i+1;
                }
            }

            entries.add(new Entry(tideVal.getTimestamp(), (float) tideVal.getWaterLevel()));
            i++;
        }

        // With no values in the slice, the chart is left cleared and the station is not stored.
        if(entries.size() < 1){//no tide information for this interval
            return;
        }


        // When every value lies before the current time, nextTide equals the entry count and the
        // water level display is left unchanged.
        if(nextTide < entries.size()) {
            gribTideLayout.setTideWaterLevel(entries.get(nextTide).getY());
        }
        // create a dataset and give it a type
        LineDataSet dataSet = new LineDataSet(entries, "Tides");
        dataSet.setDrawCircles(false);
        dataSet.setLineWidth(2f);
        dataSet.setCircleRadius(3f);
        dataSet.setFillAlpha(200);
        dataSet.setDrawFilled(true);
        dataSet.setFillColor(Color.argb(200, 255, 92, 124));
        dataSet.setDrawCircleHole(false);
        dataSet.setColor(Color.argb(200, 255, 92, 124));
        dataSet.setCircleColor(Color.BLACK);
        dataSet.setDrawHighlightIndicators(true);
        dataSet.setHighlightLineWidth(2f);
        dataSet.setHighLightColor(Color.DKGRAY);
        dataSet.setDrawValues(false);

        XAxis xAxis = tideChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        tideChart.getLegend().setEnabled(false);
        xAxis.setLabelCount(7, true);

        YAxis leftAxis = tideChart.getAxisLeft();

        YAxis rightAxis = tideChart.getAxisRight();

        // Both y axes share the same range, so their labels line up.
        leftAxis.setAxisMinimum(minHigh);
        leftAxis.setAxisMaximum(maxHigh);
        rightAxis.setAxisMinimum(minHigh);
        rightAxis.setAxisMaximum(maxHigh);

        xAxis.setValueFormatter(new TideTimeFormatter(tideStation.getTideValues()));

        // create a data object with the data sets
        LineData lineData = new LineData( dataSet );

        tideChart.setData(lineData);
        // The highlight marks the last value before the current time.
        tideChart.highlightValue(nextTideVal, 0);
        tideChart.invalidate();
        this.tideStation = tideStation;
    }

    /**
     * Tide timestamps on the x axis are epoch seconds; they are turned into milliseconds and shown
     * as hours and minutes.
     */
    private class TideTimeFormatter implements IAxisValueFormatter {

        final SimpleDateFormat dateFormat;
        public TideTimeFormatter(List<TideValue> tides) {
            dateFormat = new SimpleDateFormat("HH:mm");

        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {

            Date date = new Date((long)value * 1000);
            return dateFormat.format(date);

        }
    }
}
