/*
 * Runs the route optimizer on a selected route off the UI thread and hands the route back to a
 * callback. It uses the boat speed from settings, the chosen wind and current gribs and a polar.
 * The outcome travels inside the route as an error code: it is reset to 0 before the run and set
 * from a RouteException's code when one is thrown. The static showMsg turns such a code into an
 * alert on the main activity, then switches the chart to route edit mode and closes the drawer.
 */
package com.raltero.android.util.executer;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.raltero.android.MainActivity;
import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Grib;
import com.raltero.android.model.Polar;
import com.raltero.android.model.Route;
import com.raltero.android.model.Settings;
import com.raltero.android.util.ResultCallback;
import com.raltero.android.util.UiUtils;
import com.raltero.android.util.RouteOptimizer;
import com.raltero.android.util.routing.RouteException;

public class CreateAutoRouteTask extends AsyncTask<Void, Void, Route> {
    private ProgressDialog dialog;
    private Route mSelectedRoute;
    private Grib mSelectedCurrentGrib;
    private Grib mSelectedWindGrib;
    private Polar mSelectedPolar;
    private Settings mSettings;

    private boolean useSpeedOnly;
    /**
     * Called on the UI thread with the route whether or not optimizing failed, so it must read the
     * route's error code to tell.
     */
    private ResultCallback<Route> mAutoRouteListener;

    public CreateAutoRouteTask(MainActivity context, Route route, Grib windGrib, Grib currentGrib, Polar polar, ResultCallback<Route> autoRouteListener) {
        // Settings are read at construction, so the boat speed used is the one set when the task
        // was created, not when it runs.
        mSettings = RalteRoApplication.getInstance().getSettings();
        mSelectedRoute = route;
        mSelectedWindGrib = windGrib;
        mSelectedCurrentGrib = currentGrib;
        mSelectedPolar = polar;
        dialog = new ProgressDialog(context);
        mAutoRouteListener = autoRouteListener;
    }


    /**
     * Can be called from a background thread, because the work is posted to the main activity's UI
     * thread.
     */
    public static void showMsg(final int errorId) {

        RalteRoApplication.getInstance().getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // errorId is the auto route error code; 0 means no error
                switch (errorId) {
                    case 0: {
                        break;
                    }
                    case 2: {
                        UiUtils.showTitledAlert(RalteRoApplication.getInstance().getMainActivity(), R.string.auto_route__lbl__notification_title, R.string.auto_route__lbl__notification_no_wind);
                        break;
                    }
                    case 3: {
                        UiUtils.showTitledAlert(RalteRoApplication.getInstance().getMainActivity(), R.string.auto_route__lbl__notification_title, R.string.auto_route__lbl__notification_unreleible_result);
                        break;
                    }
                    case 2001: {
                        UiUtils.showTitledAlert(RalteRoApplication.getInstance().getMainActivity(), R.string.auto_route__lbl__notification_title, R.string.auto_route__lbl__notification_no_polar);
                        break;
                    }
                    case 1: {
                        UiUtils.showTitledAlert(RalteRoApplication.getInstance().getMainActivity(), R.string.auto_route__lbl__notification_title, R.string.auto_route__lbl__notification_to_many_waypoints);
                        break;
                    }
                    case 99: {
                        UiUtils.showTitledAlert(RalteRoApplication.getInstance().getMainActivity(), R.string.auto_route__lbl__notification_title, R.string.auto_route__lbl__notification_no_boat_speed);
                        break;
                    }
                    case 1001: {
                        UiUtils.showTitledAlert(RalteRoApplication.getInstance().getMainActivity(), R.string.auto_route__lbl__notification_title, R.string.auto_route__lbl__notification_prepare_chart);
                        break;
                    }
                    case 6: {
                        UiUtils.showTitledAlert(RalteRoApplication.getInstance().getMainActivity(), R.string.auto_route__lbl__notification_title, R.string.auto_route__lbl__notification_unable_to_create);
                        break;
                    }
                    // Codes 3 and 4 show the same unreliable-result message.
                    case 4: {
                        UiUtils.showTitledAlert(RalteRoApplication.getInstance().getMainActivity(), R.string.auto_route__lbl__notification_title, R.string.auto_route__lbl__notification_unreleible_result);
                        break;
                    }
                    case 3001: {
                        UiUtils.showTitledAlert(RalteRoApplication.getInstance().getMainActivity(), R.string.auto_route__lbl__notification_title, R.string.auto_route__lbl__notification_no_grib);
                        break;
                    }
                    // Any code not listed, negative ones included, shows the unknown-error
                    // message.
                    default: {
                        UiUtils.showTitledAlert(RalteRoApplication.getInstance().getMainActivity(), R.string.auto_route__lbl__notification_title, R.string.auto_route__lbl__notification_unknown_error);

                    }
                }
                // Runs after every code, including 0: route edit mode is switched on and saved,
                // then the drawer is closed.
                Settings settings = RalteRoApplication.getInstance().getSettings();
                settings.setEdit_route_chart_mode(true);
                RalteRoApplication.getInstance().saveSettings(settings);
                RalteRoApplication.getInstance().getMainActivity().closeDrawer();
            }
        });
    }

    @Override
    protected void onPreExecute() {

        this.dialog.setMessage("Calculating auto route... Please wait");
        this.dialog.show();
    }

    @Override
    protected Route doInBackground(Void... params) {
        try {
            // Reset first so a code left from an earlier run does not survive a successful one.
            mSelectedRoute.setAutoRouteError(0);
            RouteOptimizer.getInstance().optimizeRoute(mSelectedRoute, mSettings.getBoat_setting_speed(), mSelectedWindGrib, mSelectedCurrentGrib, mSelectedPolar);
            mSelectedRoute.setAutoRouteError(mSelectedRoute.getAutoRouteError());
        } catch (RouteException e) {
            dialog.dismiss();
            // The exception's code replaces whatever the optimizer set, and the route is still
            // returned rather than null.
            mSelectedRoute.setAutoRouteError(e.getErrorCode());
        }

        return mSelectedRoute;
    }

    @Override
    protected void onPostExecute(final Route route) {

        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // The callback gets the same route object that was passed in, now optimized or carrying an
        // error code.
        mAutoRouteListener.onResult(route);
    }
}
