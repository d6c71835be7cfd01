/*
 * Fetches a weather forecast for the latitude and longitude in the fragment arguments and shows it
 * as a list. onStart runs WeatherForecastTask, which fetches the forecast JSON over HTTPS and
 * turns it into a WeatherForecast with parseForecast. A non-null result goes to showForecast,
 * which puts the station name in the header and installs the adapter. The parser opens a daily
 * entry at each midnight reading and expands every reading into twelve hourly entries.
 */
package com.raltero.android.fragment;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.adapter.WeatherForecastAdapter;
import com.raltero.android.model.WeatherForecast;
import com.raltero.android.model.WeatherForecastDaily;
import com.raltero.android.model.WeatherForecastHourly;
import com.raltero.android.model.WeatherForecastInfo;
import com.raltero.android.model.WeatherForecastObs;
import com.raltero.android.util.HttpHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the weather forecast for the position passed in the arguments.
 */
public class WeatherForecastFragment extends ListFragment {
    /**
     * Assigned in onCreateView and read by showForecast, so a forecast can only be shown once the
     * view exists.
     */
    private TextView headerLabel;
    /**
     * Both formats are shared statics, and the parse helpers set the time zone right before each
     * parse, so every call applies its own zone.
     */
    private static SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    private static SimpleDateFormat secondFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private Date parseMinuteTime(String dateToParse, TimeZone timeZone) throws ParseException {
        minuteFormat.setTimeZone(timeZone);
        return minuteFormat.parse(dateToParse);
    }

    private Date parseSecondTime(String dateToParse, TimeZone timeZone) throws ParseException {
        secondFormat.setTimeZone(timeZone);
        return secondFormat.parse(dateToParse);
    }

    /**
     * Kept so onStop can cancel the fetch started in onStart.
     */
    private WeatherForecastTask task;

    private class WeatherForecastTask extends AsyncTask<String, Void, WeatherForecast> {

        private ProgressDialog progressDialog;

        /**
         * params[0] is the latitude and params[1] the longitude, appended to the configured base
         * URL. Any exception is printed and null is returned, so onPostExecute shows nothing.
         */
        @Override
        protected WeatherForecast doInBackground(String... params) {
            WeatherForecast result = null;
            try {

                String url = getString(R.string.weather_forecast_url) + "lat=" + params[0] + "&lon=" + params[1];

                HttpHelper httpHelper = new HttpHelper(getString(R.string.date_format_wf));
                byte[] body = httpHelper.httpsRequest(url, null, null, "GET");

                // Decodes the body with the platform default charset.
                String response = new String(body);
                result = parseForecast(response);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), null, "Fetching weather forecast...");
        }

        @Override
        protected void onCancelled() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(WeatherForecast result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On a null result the dialog closes and the list stays empty.
            if (result != null) {
                showForecast(result);
            }
        }
    }

    /**
     * Returns null for null input or when a JSONException or ParseException occurs, which includes
     * any missing key.
     */
    private WeatherForecast parseForecast(String jsonStr) {
        WeatherForecast result = null;
        if (jsonStr != null) {
            try {
                JSONObject jo = new JSONObject(jsonStr);

                JSONObject jsonINFO = jo.getJSONObject("INFO");
                WeatherForecastInfo info = new WeatherForecastInfo();
                info.setCityname(jsonINFO.getString("cityname"));
                info.setStationname(jsonINFO.getString("stationname"));
                info.setTimezone(jsonINFO.getString("timezone"));

                // Getting json array node
                JSONArray jsonOBS = jo.getJSONArray("OBS");
                List<WeatherForecastObs> obsList = new ArrayList<>();
                for (int i = 0; i < jsonOBS.length(); i++) {
                    JSONObject o = jsonOBS.getJSONObject(i);
                    WeatherForecastObs obs = new WeatherForecastObs();
                    obs.setDdrose(o.getString("ddrose"));
                    obsList.add(obs);
                }

                JSONArray jsonMOS = jo.getJSONArray("MOS");
                List<WeatherForecastDaily> dailyList = new ArrayList<>();
                List<WeatherForecastHourly> hourlyList = new ArrayList<>();
                // Readings before the first kept midnight write into this placeholder, which is
                // never added to dailyList.
                WeatherForecastDaily daily = new WeatherForecastDaily();
                for (int i = 0; i < jsonMOS.length(); i++) {
                    JSONObject o = jsonMOS.getJSONObject(i);
                    String timezoneId = o.getString("timezone");
                    TimeZone timeZone = TimeZone.getTimeZone(timezoneId);
                    Date time = parseSecondTime(o.getString("time"), timeZone);
                    Calendar calTime = Calendar.getInstance(timeZone);
                    calTime.setTime(time);
                    if (calTime.get(Calendar.HOUR_OF_DAY) == 0) {
                        //checking if future
                        Calendar calendar = Calendar.getInstance(timeZone);
                        calendar.setTime(time);
                        // A midnight reading is skipped, together with its hourly entries, when
                        // midnight plus 28 hours is already past. For example, a midnight 30 hours
                        // ago ends 2 hours ago and is skipped, while one 20 hours ago ends 8 hours
                        // ahead and is kept.
                        calendar.add(Calendar.HOUR_OF_DAY, 28);
                        if (calendar.getTime().before(new Date())) {
                            continue;
                        }
                        daily = new WeatherForecastDaily();
                        daily.setTime(time);
                        dailyList.add(daily);
                    }
                    Date sunrise = parseMinuteTime(o.getString("sunrise"), timeZone);
                    Date sunset = parseMinuteTime(o.getString("sunset"), timeZone);

                    // Only a reading strictly between sunrise and sunset fills the current day; a
                    // later daytime reading for the same day overwrites these values.
                    if (time.after(sunrise) && time.before(sunset)) {
                        daily.setTx(o.getString("tx"));
                        daily.setTn(o.getString("tn"));
                        daily.setDd12(o.getString("dd12"));
                        daily.setFf12kmh(o.getString("ff12kmh"));
                        daily.setWw12(o.getString("ww12"));
                        daily.setWw12symbol(o.getString("ww12symbol"));
                        daily.setRr12(o.getString("rr12"));
                        daily.setPrr12(o.getInt("prr12"));
                    }

                    // we parse for every hour 12 hours
                    String[] tt = o.getString("tt").split(";", -1);
                    // The limit of -1 keeps trailing empty fields, so "1;2;;" gives four entries.
                    // An array with fewer than 12 fields throws an index exception, which escapes
                    // this method's catches and is caught in doInBackground, giving null.
                    String[] dd = o.getString("dd").split(";", -1);
                    String[] ffkmh = o.getString("ffkmh").split(";", -1);
                    String[] wwsymbol = o.getString("wwsymbol").split(";", -1);
                    for (int j = 0; j < 12; j++) {
                        WeatherForecastHourly hourly = new WeatherForecastHourly();
                        hourlyList.add(hourly);
                        hourly.setTime(calTime.getTime());
                        hourly.setTt(tt[j]);
                        hourly.setDd(dd[j]);
                        hourly.setFfkmh(ffkmh[j]);
                        hourly.setWwsymbol(wwsymbol[j]);
                        // Moves one hour per entry from the reading time, so a 06:00 reading
                        // yields entries for 06:00 through 17:00.
                        calTime.add(Calendar.HOUR_OF_DAY, 1);
                    }
                }

                result = new WeatherForecast();
                result.setINFO(info);
                result.setOBS(obsList);
                result.setDaily(dailyList);
                result.setHourly(hourlyList);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * In dark mode the layout is inflated with the Holo theme and the root, weather area and
     * header are painted black. The add button is hidden because this list has no add action.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
            view = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo)).inflate(R.layout.activity_list, container, false);
            view.setBackgroundColor(Color.BLACK);
            view.findViewById(R.id.layout_weather).setBackgroundColor(Color.BLACK);
            view.findViewById(R.id.header).setBackgroundColor(Color.BLACK);
        } else {
            view = inflater.inflate(R.layout.activity_list, container, false);
        }

        headerLabel = (TextView) view.findViewById(R.id.header_lbl);
        view.findViewById(R.id.add_button).setVisibility(View.GONE);

        return view;
    }

    /**
     * Missing coordinate keys read as 0.0. The doubles are sent as strings, for example 54.3
     * becomes "54.3".
     */
    @Override
    public void onStart() {
        super.onStart();

        Bundle arguments = getArguments();

        if (arguments != null) {
            double lat = arguments.getDouble("cursor_position_lat");
            double lon = arguments.getDouble("cursor_position_lon");

            task = new WeatherForecastTask();
            task.execute("" + lat, "" + lon);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A fetch still running ends with the screen; the next start fetches again.
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Sets the header to the station name and replaces the list adapter with one built from the
     * whole forecast.
     */
    private void showForecast(WeatherForecast weather) {
        headerLabel.setText(weather.getINFO().getStationname());
        setListAdapter(new WeatherForecastAdapter(getActivity(), weather));
    }
}
