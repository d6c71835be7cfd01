/*
 * Shows one forecast entry from a WeatherForecast as a list, with a header naming the station, day
 * and time zone. onCreateView inflates the shared list layout, themes it dark when the light state
 * setting is nonzero and hides its add button. onStart reads the station name, forecast index,
 * forecast data and day string from the arguments and passes them to showForecast. showForecast
 * sets the header and a new WeatherForecastAdapter2.
 */
package com.raltero.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.adapter.WeatherForecastAdapter2;
import com.raltero.android.model.WeatherForecast;

/**
 * Fragment that shows a weather forecast.
 */
public class WeatherForecastFragment2 extends ListFragment {
    private TextView headerLabel;

    /**
     * Set in onStart before showForecast reads it for the header.
     */
    private String stationName;

    /**
     * Shows forecast information in this screen.
     *
     * @param forecastIndex Index of forecast to be shown
     * @param forecasts     Forecast data
     * @param dayOfWeek     Day shown in the header
     */
    private void showForecast(int forecastIndex, WeatherForecast forecasts, String dayOfWeek) {
        // The time zone text is appended to "UTC". If it were "+2", the header would read "Station
        // - Monday (UTC+2)".
        String timeZone = "UTC" + forecasts.getINFO().getTimezone();
        headerLabel.setText(stationName + " - " + dayOfWeek + " (" + timeZone + ")");
        setListAdapter(new WeatherForecastAdapter2(getActivity(), forecastIndex, forecasts));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Use a dark theme in night mode
        View root;
        if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            LayoutInflater localInflater =
                    inflater.cloneInContext(new ContextThemeWrapper(getActivity(),
                            android.R.style.Theme_Holo));
            root = localInflater.inflate(R.layout.activity_list, container, false);
            root.setBackgroundColor(Color.BLACK);
        } else {
            root = inflater.inflate(R.layout.activity_list, container, false);
        }

        // Kept in a field because the header is only filled later, in onStart.
        headerLabel = (TextView) root.findViewById(R.id.header_lbl);

        //Hide 'add' button
        root.findViewById(R.id.add_button).setVisibility(View.GONE);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle arguments = getArguments();
        if (arguments != null) {
            stationName = arguments.getString("station_name");
            // The index is unboxed into an int, so "selected_object" must hold an Integer; a
            // missing entry yields null and a NullPointerException.
            showForecast((Integer) arguments.getSerializable("selected_object"),
                    (WeatherForecast) arguments.getSerializable("forecast_data"),
                    (String) arguments.getSerializable("day_of_week"));
        }
    }
}
