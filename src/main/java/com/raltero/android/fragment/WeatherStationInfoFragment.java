/*
 * Shows one weather station's readings as label/value rows and rebuilds them when an
 * "intent_data_ais_updated" broadcast arrives. The receiver is registered in onAttach and
 * unregistered in onDetach. onCreateView inflates the layout and keeps an inflater with the view's
 * theme. onStart clears the row container and fills it from the station in the arguments. The
 * receiver swaps in the station whose position matches the active station position in the settings
 * and rebuilds the rows. addRow skips empty values, so only readings that have text appear.
 */
package com.raltero.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Settings;
import com.raltero.android.model.WeatherStation;

/**
 * Fragment for showing the known info about a weather station.
 */
public class WeatherStationInfoFragment extends Fragment {

    private TextView nameView;
    /**
     * Row container. It must be emptied before each rebuild because updateStationInfo only
     * appends.
     */
    private LinearLayout parentLayout;

    private WeatherStation station;

    /**
     * Built from the root view's context, so rows added later get the same theme as the layout,
     * including the Holo theme in night mode.
     */
    private LayoutInflater inflater;

    //Used for tracking updates on the fly.
    private Settings settings;
    /**
     * Kept so onDetach unregisters the same instance that onAttach registered.
     */
    private StationUpdateReceiver receiver;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        settings = RalteRoApplication.getInstance().getSettings();
        //Register receiver for keeping updating station info on the fly
        receiver = new StationUpdateReceiver();
        // Registered on the activity from attach onward, so a broadcast can arrive before
        // onCreateView has bound the views; onReceive checks for that.
        activity.registerReceiver(receiver, new IntentFilter("intent_data_ais_updated"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            LayoutInflater localInflater =
                    inflater.cloneInContext(new ContextThemeWrapper(getActivity(),
                            android.R.style.Theme_Holo));
            root = localInflater.inflate(R.layout.dialog_aton_or_ws_info, container, false);
            root.setBackgroundColor(Color.BLACK);
        } else {
            root = inflater.inflate(R.layout.dialog_aton_or_ws_info, container, false);
        }

        // The view's own (in night mode themed) inflater is kept for addRow.
        this.inflater = LayoutInflater.from(root.getContext());

        if (savedInstanceState != null) {
            // A station restored here is replaced in onStart whenever arguments are present.
            station = savedInstanceState.getParcelable("selected_object");
        }
        initViews(root);
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle arguments = getArguments();
        if (arguments != null) {
            station = arguments.getParcelable("selected_object");
            // Rows from an earlier start are removed first, so they are not added twice.
            parentLayout.removeAllViews();
            updateStationInfo();
        }
    }

    /**
     * Updates info in this fragment.
     */
    private void updateStationInfo() {
        // Rows are appended in this fixed order; callers clear parentLayout first, otherwise every
        // row would appear twice.
        nameView.setText(station.nameString());

        // Unit conversions come from the WeatherStation helpers. A null or empty result drops that
        // row in addRow rather than showing a blank value.
        addRow(R.string.ais_ws_info__lbl__aws, station
                .speedInMSFromKn(station.getAws()));
        addRow(R.string.ais_ws_info__lbl__wid,
                station.directionInDegrees(station.getWid()));

        addRow(R.string.ais_ws_info__lbl__wgs, station
                .speedInMSFromKn(station.getWig()));
        addRow(R.string.ais_ws_info__lbl__wgd,
                station.directionInDegrees(station.getWgd()));

        addRow(R.string.ais_ws_info__lbl__at,
                station.temperatureInCelcius(station.getAt()));
        addRow(R.string.ais_ws_info__lbl__ap,
                station.pressureInHPa(station.getAp()));
        addRow(R.string.ais_ws_info__lbl__apt,
                station.tendency(station.getApt()));

        addRow(R.string.ais_ws_info__lbl__rh, station.getRh());
        addRow(R.string.ais_ws_info__lbl__swh, station.getSwh());
        addRow(R.string.ais_ws_info__lbl__wap, station.getWap());
        addRow(R.string.ais_ws_info__lbl__wad,
                station.directionInDegrees(station.getWad()));
        addRow(R.string.ais_ws_info__lbl__wt,
                station.temperatureInCelcius(station.getWt()));
        addRow(R.string.ais_ws_info__lbl__wl, station.metersInt(station
                .getWl()));
        addRow(R.string.ais_ws_info__lbl__wlt,
                station.tendency(station.getWlt()));
        addRow(R.string.ais_ws_info__lbl__scs,
                station.speedInMSFromKn(station.getScs()));
        addRow(R.string.ais_ws_info__lbl__scd,
                station.directionInDegrees(station.getScd()));
        addRow(R.string.ais_ws_info__lbl__cs2,
                station.speedInMSFromKn(station.getCs2()));
        addRow(R.string.ais_ws_info__lbl__cd2,
                station.directionInDegrees(station.getCd2()));
        addRow(R.string.ais_ws_info__lbl__cml2, station.getCml2());
        addRow(R.string.ais_ws_info__lbl__cs3,
                station.speedInMSFromKn(station.getCs3()));
        addRow(R.string.ais_ws_info__lbl__cd3,
                station.directionInDegrees(station.getCd3()));
        addRow(R.string.ais_ws_info__lbl__cml3, station.getCml3());

        // A null visibility stays null and its row is skipped. Otherwise ">" is prefixed when
        // getHvMax is true: a formatted "5 nm" would show as ">5 nm".
        String hv = station.getHv();

        if (hv != null) {
            hv = (station.getHvMax() ? ">" : "")
                    + station.nauticalMilesInt(station.getHv());
        }
        addRow(R.string.ais_ws_info__lbl__hv, hv);
        addRow(R.string.ais_ws_info__lbl__sal, station.getSal());
        addRow(R.string.ais_ws_info__lbl__ice, station.ice(station.getIce()));
        addRow(R.string.ais_ws_info__lbl__prec,
                station.precipitation(station.getPrec()));
        addRow(R.string.ais_ws_info__lbl__ss,
                station.seaState(station.getSs()));
        addRow(R.string.ais_ws_info__lbl__sh,
                station.getSh());
        addRow(R.string.ais_ws_info__lbl__sp,
                station.getSp());
        addRow(R.string.ais_ws_info__lbl__sd,
                station.directionInDegrees(station.getSd()));
        addRow(R.string.ais_ws_info__lbl__dp, station.getDp());
    }

    /**
     * Initializes the views in this fragment.
     *
     * @param root This fragment's root view
     */
    private void initViews(View root) {
        parentLayout = (LinearLayout) root.findViewById(R.id.parent_layout);
        nameView = (TextView) root.findViewById(R.id.name);

        if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            parentLayout.setBackgroundColor(Color.BLACK);
            nameView.setBackgroundColor(Color.BLACK);
        }
    }


    /**
     * Adds the specified value as a row to the info layout.
     *
     * @param key   Key to use for row
     * @param value Value to show
     */
    private void addRow(int key, String value) {
        if (!TextUtils.isEmpty(value)) {
            // With a null parent, the layout_* attributes on the row layout's root element are
            // ignored; the row takes the container's default layout params when added.
            View row = inflater.inflate(R.layout.row_aton_or_ws_info, null);
            ((TextView) row.findViewById(R.id.key)).setText(key);
            ((TextView) row.findViewById(R.id.value)).setText(value);
            parentLayout.addView(row);
        }
    }

    /**
     * Custom receiver that retrieves updated info for the weather station that is selected
     * to be displayed. This is needed in order to keep showing the information with its latest values.
     */
    private class StationUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //Check if the views are initialized.
            if (parentLayout != null) {
                // Only the first station whose position equals the active position is used; the
                // loop stops there.
                WeatherStation[] stations = RalteRoApplication.getInstance().getWeatherStations();
                //Null when no weather stations are available
                if (stations != null) {
                    for (WeatherStation wst : stations) {
                        // Each station's position must be non-null, since equals is called on it.
                        if (wst.getPos().equals(settings.getActive_ws_pos())) {
                            //Update station
                            station = wst;
                            //Remove all views in layout.
                            parentLayout.removeAllViewsInLayout();
                            //Update details from the updated station
                            updateStationInfo();
                            break;
                        }
                    }
                }
            }
        }
    }
}
