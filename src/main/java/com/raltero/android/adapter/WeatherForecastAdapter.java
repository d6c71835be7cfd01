/*
 * Shows a weather forecast's daily entries as rows with weekday, weather symbol, temperature
 * range, wind speed and a rotated wind arrow. The constructor keeps the whole forecast, its
 * station name and daily list, and one Calendar in the forecast's time zone that getView and
 * openDayDetail both reuse to turn dates into weekdays. Clicking a row looks up that day's entry
 * and adds a WeatherForecastFragment2 to the left drawer, pushed on the back stack, with the
 * forecast and chosen day as arguments.
 */
package com.raltero.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.fragment.WeatherForecastFragment2;
import com.raltero.android.model.Settings;
import com.raltero.android.model.WeatherForecast;
import com.raltero.android.model.WeatherForecastDaily;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WeatherForecastAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private WeatherRowHolder holder;
    private List<WeatherForecastDaily> dailyForecasts;
    private WeatherForecast forecast;
    private Settings settings;
    /**
     * Shared and mutated by setTime in getView and openDayDetail; each caller sets the time right
     * before reading a field from it.
     */
    private Calendar calendar;
    private String stationName;
    private Context context;

    public WeatherForecastAdapter(Activity activity, WeatherForecast f) {

        context = activity;

        if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            ContextThemeWrapper newContext = new ContextThemeWrapper(activity,
                    android.R.style.Theme_Holo);
            inflater = LayoutInflater.from(newContext);
        }else {
            inflater = LayoutInflater.from(activity);
        }

        stationName = f.getINFO().getStationname();
        dailyForecasts = f.getDaily();
        forecast = f;
        settings = RalteRoApplication.getInstance().getSettings();
        // The zone id is "GMT" followed by the forecast's timezone value, so weekdays follow that
        // zone rather than the device's; TimeZone.getTimeZone falls back to GMT for an id it
        // cannot parse.
        calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT" + f.getINFO().getTimezone()));

    }

    /**
     * Resolves a drawable by name in this app's package; Resources.getIdentifier returns 0 when no
     * such drawable exists.
     */
    private int getDrawableId(String drawableName){
        String pk = context.getPackageName();
        return context.getResources().getIdentifier(drawableName, "drawable", pk);
    }

    /**
     * Returns the number of items.
     */
    @Override
    public int getCount() {
        return (dailyForecasts != null) ? dailyForecasts.size() : 0;
    }

    /**
     * Returns the daily forecast at position.
     */
    @Override
    public Object getItem(int position) {
        return dailyForecasts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Get the daily forecast to show at the specified position.

        WeatherForecastDaily dailyForecast = dailyForecasts.get(position);
        View row = convertView;

        // Create and store the view holder.

        if (row == null) {

            // Uses its own row layout with five views, unlike the single name row of the other
            // adapters.
            row = inflater.inflate(R.layout.row_weather_forecast, null);

            holder = new WeatherRowHolder();
            holder.timeView = (TextView) row.findViewById(R.id.time);
            holder.temperatureView = (TextView) row.findViewById(R.id.temperature);
            holder.windSpeedView = (TextView) row.findViewById(R.id.wind_speed);
            holder.symbolView = (ImageView) row.findViewById(R.id.weather_symbol);
            holder.arrowView = (ImageView) row.findViewById(R.id.wind_arrow);

            row.setTag(holder);

        }
        else {

            holder = (WeatherRowHolder) row.getTag();

        }

        // A nonzero light state paints the row, its text views, the arrow and the list black;
        // light state 0 leaves them as inflated.
        if(RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            holder.timeView.setBackgroundColor(Color.BLACK);
            holder.temperatureView.setBackgroundColor(Color.BLACK);
            holder.windSpeedView.setBackgroundColor(Color.BLACK);
            holder.windSpeedView.setBackgroundColor(Color.BLACK);
            holder.arrowView.setBackgroundColor(Color.BLACK);
            parent.setBackgroundColor(Color.BLACK);
            row.setBackgroundColor(Color.BLACK);
        }

        // Bind the data to the table row views.

        // - time

        if (dailyForecast.getTime() != null) {
            calendar.setTime(dailyForecast.getTime());
            // Gives the short US English weekday, such as "Mon", whatever the device locale.
            holder.timeView.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK,
                    Calendar.SHORT, Locale.US));
        }

        // - icon

        if (dailyForecast.getWw12symbol() != null) {
            // A symbol of "3" looks up "wf_3"; a name with no drawable yields id 0, which clears
            // the background.
            holder.symbolView.setBackgroundResource(getDrawableId("wf_" +dailyForecast.getWw12symbol()));
        }

        // - temperature

        if (dailyForecast.getTx() != null && dailyForecast.getTn() != null) {

            // The minimum comes first, so Tn 12 and Tx 18 read "12-18" followed by the degree
            // label string.
            holder.temperatureView.setText(dailyForecast.getTn() + "-" + dailyForecast.getTx()
                    + context.getString(R.string.weather_forecast__lbl__temperature_in_degree_celcius));
        }

        // - wind and arrow direction

        if (dailyForecast.getDd12() != null) {

            int directionAngle;
            int arrowResId;

            try {

                // A direction that is not an integer throws here, and the catch below clears the
                // arrow.
                directionAngle = Integer.parseInt(dailyForecast.getDd12());

            // Light state 0 picks the regular arrow; any other value picks the dusk variant.
            if (settings.getSelected_light_state()==0)
            {
                arrowResId = R.drawable.wind_arrow_31_90;
            }
            else
            {
                arrowResId = R.drawable.wind_arrow_31_90_dusk;
            }
            holder.arrowView.setBackgroundResource(arrowResId);

            // Adds 90 to the parsed direction, so "180" rotates the drawable to 270 degrees and
            // "0" to 90.
            holder.arrowView.setRotation(directionAngle + 90);

        }

            catch(Exception e) {
                // No arrow for a direction that is not an integer, not the one of a recycled row.
                holder.arrowView.setBackgroundResource(0);
        }
}

        // Runs even when the direction is absent, converting the km/h value with the model's
        // speedInMSFromKmh.
        holder.windSpeedView.setText(dailyForecast.speedInMSFromKmh(dailyForecast.getFf12kmh()));

        // Advise the daily forecast views to open the detailed view if they are clicked.

        row.setOnClickListener(new DayClickListener(position));

        return row;

        }

     /**
      * Inner rather than static so it can call getItem and openDayDetail; it keeps the row
      * position and resolves the entry only when clicked, reading the list as it is at that
      * moment.
      */
     private class DayClickListener implements View.OnClickListener {

        private int dayIndex;

        DayClickListener(int dayIndex) {
            this.dayIndex = dayIndex;
        }

        @Override
        public void onClick(View view) {
            openDayDetail((WeatherForecastDaily) getItem(dayIndex));
        }
     }

    /**
     * View holder for the different UI elements.
     */
    static class WeatherRowHolder {
        public TextView timeView;
        public TextView temperatureView;
        public TextView windSpeedView;
        public ImageView symbolView;
        public ImageView arrowView;
    }

    /**
     * Rebuilds the weekday from the shared calendar, packs station, day and whole forecast into
     * the fragment's arguments, then shows it.
     */
    public void openDayDetail(WeatherForecastDaily dailyForecast){
        // Get day of week for the selected day.
        calendar.setTime(dailyForecast.getTime());

        String dayOfWeek = calendar.getDisplayName(Calendar.DAY_OF_WEEK,
                Calendar.SHORT, Locale.US);

        // Create and setup the forecast fragment.

        Fragment fragment = new WeatherForecastFragment2();
        Bundle bundle = new Bundle();
        bundle.putString("station_name", stationName);
        // The day of year in the calendar's zone is autoboxed to an Integer before being stored as
        // a Serializable.
        bundle.putSerializable("selected_object", calendar.get(Calendar.DAY_OF_YEAR));
        bundle.putSerializable("forecast_data", forecast);
        bundle.putSerializable("day_of_week", dayOfWeek);

        fragment.setArguments(bundle);

        // Show the forecast fragment in the left drawer.

        FragmentTransaction ft;
        ft = RalteRoApplication.getInstance().getMainActivity().getSupportFragmentManager().beginTransaction();
        // add keeps any fragment already in the drawer beneath the new one, and addToBackStack
        // lets back remove the detail view again.
        ft.add(R.id.left_drawer, fragment);
        ft.addToBackStack(null);
        // commit schedules the transaction to run later on the main thread rather than right away.
        ft.commit();
    }
}
