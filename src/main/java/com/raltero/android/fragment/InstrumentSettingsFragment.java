/*
 * Shows a settings page of switches that choose which instrument data the app displays.
 * initSwitches binds every switch, sets its checked state from Settings and registers the fragment
 * as its click listener. Each click writes the switch's new state into the matching Settings flag
 * and saves the settings. For every switch except the cursor data one, the main activity's top bar
 * is then refreshed. When the light state setting is non-zero, the page is inflated with the Holo
 * theme on black backgrounds.
 */
package com.raltero.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Settings;

public class InstrumentSettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Settings shared from the application and read once when the fragment is constructed; clicks
     * change it and then persist it.
     */
    private Settings settings = RalteRoApplication.getInstance().getSettings();

    private Switch courseSwitch;
    private Switch speedSwitch;
    private Switch currentTrackSwitch;
    private Switch routeDataSwitch;
    private Switch markDataSwitch;
    private Switch cursorDataSwitch;
    private Switch headingSwitch;
    private Switch dbtSwitch;
    private Switch awsSwitch;
    private Switch widSwitch;

    private void initSwitches(View view) {
        courseSwitch = (Switch) view.findViewById(R.id.instruments_course_cog);
        speedSwitch = (Switch) view.findViewById(R.id.instruments_speed_sog);
        currentTrackSwitch = (Switch) view.findViewById(R.id.instruments_current_track);
        routeDataSwitch = (Switch) view.findViewById(R.id.instruments_route_data);
        markDataSwitch = (Switch) view.findViewById(R.id.instruments_mark_data);
        cursorDataSwitch = (Switch) view.findViewById(R.id.instruments_cursor_data);
        headingSwitch = (Switch) view.findViewById(R.id.instruments_heading_data);
        dbtSwitch = (Switch) view.findViewById(R.id.instruments_dbt_data);
        awsSwitch = (Switch) view.findViewById(R.id.instruments_aws_data);
        widSwitch = (Switch) view.findViewById(R.id.instruments_wid_data);


        // A click listener is used instead of a checked-change listener, so the setChecked calls
        // below do not reach onClick and do not save anything.
        courseSwitch.setOnClickListener(this);
        speedSwitch.setOnClickListener(this);
        currentTrackSwitch.setOnClickListener(this);
        routeDataSwitch.setOnClickListener(this);
        markDataSwitch.setOnClickListener(this);
        cursorDataSwitch.setOnClickListener(this);
        headingSwitch.setOnClickListener(this);
        dbtSwitch.setOnClickListener(this);
        awsSwitch.setOnClickListener(this);
        widSwitch.setOnClickListener(this);

        // Every switch takes its state from the settings.
        courseSwitch.setChecked(settings.isInstruments_course_enabled());
        speedSwitch.setChecked(settings.isInstruments_speed_enabled());
        currentTrackSwitch.setChecked(settings.isInstruments_current_track_enabled());
        routeDataSwitch.setChecked(settings.isInstruments_route_data_enabled());
        markDataSwitch.setChecked(settings.isInstruments_mark_data_enabled());
        cursorDataSwitch.setChecked(settings.isInstruments_cursor_data_enabled());
        headingSwitch.setChecked(settings.isInstruments_heading_enabled());
        dbtSwitch.setChecked(settings.isInstruments_dbt_enabled());
        awsSwitch.setChecked(settings.isInstruments_weatherstation_aws_data_enabled());
        widSwitch.setChecked(settings.isInstruments_weatherstation_wid_data_enabled());

        // A non-zero light state means dark mode; the switches get black backgrounds to match the
        // black root view set in onCreateView.
        if (0 != settings.getSelected_light_state()) {
            courseSwitch.setBackgroundColor(Color.BLACK);
            speedSwitch.setBackgroundColor(Color.BLACK);
            currentTrackSwitch.setBackgroundColor(Color.BLACK);
            routeDataSwitch.setBackgroundColor(Color.BLACK);
            markDataSwitch.setBackgroundColor(Color.BLACK);
            cursorDataSwitch.setBackgroundColor(Color.BLACK);
            headingSwitch.setBackgroundColor(Color.BLACK);
            dbtSwitch.setBackgroundColor(Color.BLACK);
            awsSwitch.setBackgroundColor(Color.BLACK);
            widSwitch.setBackgroundColor(Color.BLACK);
        }
    }

    @Override
    public void onClick(View view) {
        // Stays false unless the matched case sets it, which every case except cursor data does.
        boolean refreshTopBar = false;
        // Defaults to false for a view that is not a Switch, so such a view with a matching id
        // would store false.
        boolean checked =false;
        if ((view instanceof Switch)) {
            // By the time onClick runs the Switch has already toggled, so isChecked returns the
            // new state the user chose.
            checked = ((Switch)view).isChecked();
        }
        // Each case maps one switch id to one Settings flag; an id that matches no case changes
        // nothing but still leads to a save.
        switch (view.getId()) {

            case R.id.instruments_course_cog:
                settings.setInstruments_course_enabled(checked);
                refreshTopBar = true;
                break;
            case R.id.instruments_speed_sog:
                settings.setInstruments_speed_enabled(checked);
                refreshTopBar = true;
                break;
            case R.id.instruments_current_track:
                settings.setInstruments_current_track_enabled(checked);
                refreshTopBar = true;
                break;
            case R.id.instruments_route_data:
                settings.setInstruments_route_data_enabled(checked);
                refreshTopBar = true;
                break;
            case R.id.instruments_mark_data:
                settings.setInstruments_mark_data_enabled(checked);
                refreshTopBar = true;
                break;
            // Cursor data is stored without a top bar refresh. Every other toggle triggers
            // one.
            case R.id.instruments_cursor_data:
                settings.setInstruments_cursor_data_enabled(checked);
                break;
            case R.id.instruments_heading_data:
                settings.setInstruments_heading_enabled(checked);
                refreshTopBar = true;
                break;
            case R.id.instruments_dbt_data:
                settings.setInstruments_dbt_enabled(checked);
                refreshTopBar = true;
                break;
            case R.id.instruments_aws_data:
                settings.setInstruments_weatherstation_aws_data_enabled(checked);
                refreshTopBar = true;
                break;
            case R.id.instruments_wid_data:
                settings.setInstruments_weatherstation_wid_data_enabled(checked);
                refreshTopBar = true;
                break;

        }
        // Settings are saved after every click, before any top bar refresh, so the refreshed bar
        // reads the new values.
        RalteRoApplication.getInstance().saveSettings(settings);
        if (refreshTopBar) {
            // Goes through the application's main activity, so one must be available whenever this
            // fragment receives clicks.
            RalteRoApplication.getInstance().getMainActivity().refreshTopBar();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Dark mode clones the inflater with the Holo theme and paints the root view black.
        if (0 != settings.getSelected_light_state()) {
            LayoutInflater darkInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo));
            view = darkInflater.inflate(R.layout.settings_submenu_instrument_layout, container, false);
            view.setBackgroundColor(Color.BLACK);

        } else {
            view = inflater.inflate(R.layout.settings_submenu_instrument_layout, container, false);
        }

        // The switches can only be bound once the layout is inflated, so this runs after it.
        initSwitches(view);
        return view;
    }
}
