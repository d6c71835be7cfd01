/*
 * Lists one day's hourly weather forecasts as rows. The constructor keeps only the hourly entries
 * whose day of year, in the forecast's own time zone, equals the requested day. getView builds or
 * reuses a row and fills in the time, weather symbol, temperature, wind arrow and wind speed. The
 * calendar field is shared by the constructor and getView, so its time zone governs both which
 * entries are kept and the times shown.
 */
package com.raltero.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.model.Settings;
import com.raltero.android.model.WeatherForecast;
import com.raltero.android.model.WeatherForecastHourly;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WeatherForecastAdapter2 extends BaseAdapter {
	private LayoutInflater inflater;
	private List<WeatherForecastHourly> hourlyForecasts;
	/**
	 * Reassigned on every getView call, so it only ever points at the holder of the row being
	 * bound.
	 */
	private ForecastRowHolder holder;
	private Context context;
	private Calendar calendar;
	private Settings settings;

	public WeatherForecastAdapter2(Activity activity, int dayOfYear, WeatherForecast forecast) {
		this.context = activity;
		inflater = LayoutInflater.from(activity);
		settings = RalteRoApplication.getInstance().getSettings();
		hourlyForecasts = new ArrayList<WeatherForecastHourly>();

		// The zone ID is "GMT" followed by the forecast's timezone string; TimeZone.getTimeZone
		// falls back to GMT when it cannot parse the ID.
		calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT" + forecast.getINFO().getTimezone()));

		for (WeatherForecastHourly hourly : forecast.getHourly()) {

			calendar.setTime(hourly.getTime());
			int day = calendar.get(Calendar.DAY_OF_YEAR);

			// Matching compares only DAY_OF_YEAR from the calendar set just above, so each entry
			// is judged in the forecast's zone rather than the device's zone.
			if (day == dayOfYear) {
				hourlyForecasts.add(hourly);

			}
		}
	}

	/**
	 * Holds a row's child views and is stored as the row's tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	static class ForecastRowHolder {
		public TextView timeView;
		public TextView temperatureView;
		public TextView windSpeedView;
		public ImageView weatherSymbolView;
		public ImageView windArrowView;

	}

	// Here we get a reference to the icon drawable in android resource system
	private int getDrawableId(String drawableName) {

		String packageName = context.getPackageName();
		// getIdentifier returns 0 when no drawable of that name exists in this package.
		return context.getResources().getIdentifier(drawableName, "drawable", packageName);
	}

	@Override
	public int getCount() {
		return hourlyForecasts.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means there is no row to recycle, so a new row is inflated and its
		// holder is attached as the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_weather_forecast, null);

			holder = new ForecastRowHolder();
			holder.timeView = (TextView) convertView.findViewById(R.id.time);
			holder.temperatureView = (TextView) convertView.findViewById(R.id.temperature);
			holder.windSpeedView = (TextView) convertView.findViewById(R.id.wind_speed);
			holder.weatherSymbolView = (ImageView) convertView.findViewById(R.id.weather_symbol);
			holder.windArrowView = (ImageView) convertView.findViewById(R.id.wind_arrow);
			convertView.setTag(holder);
		} else {
			holder = (ForecastRowHolder) convertView.getTag();
		}

		// Dark backgrounds are applied only when the light state is nonzero; the same state
		// selects the dusk arrow below.
		if (RalteRoApplication.getInstance().getSettings().getSelected_light_state() != 0) {
			holder.timeView.setBackgroundColor(Color.BLACK);
			holder.temperatureView.setBackgroundColor(Color.BLACK);
			holder.windSpeedView.setBackgroundColor(Color.BLACK);
			holder.windSpeedView.setBackgroundColor(Color.BLACK);
			holder.windArrowView.setBackgroundColor(Color.BLACK);
			parent.setBackgroundColor(Color.BLACK);
			convertView.setBackgroundColor(Color.BLACK);
		}

		final WeatherForecastHourly forecast = hourlyForecasts.get(position);

		calendar.setTime(forecast.getTime());
		// Hour and minute are zero-padded, so 7:05 is shown as "07:05".
		holder.timeView.setText(String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":"
				+ String.format("%02d", calendar.get(Calendar.MINUTE)));
		// A symbol value of "3" looks up the drawable "wf_3"; an unknown name gives id 0, which
		// clears the background.
		holder.weatherSymbolView.setBackgroundResource(getDrawableId("wf_" + forecast.getWwsymbol()));

		holder.temperatureView
				.setText(forecast.getTtRoudedWithUnit(context.getString(
						R.string.weather_forecast__lbl__temperature_in_degree_celcius)));

		int windDegreeImage = R.drawable.wind_arrow_31_90;
		// This uses the settings instance captured in the constructor, while the check above
		// fetches the settings again.
		if (settings.getSelected_light_state() != 0) {
			windDegreeImage = R.drawable.wind_arrow_31_90_dusk;
		}

		try {
			int windDegree = Integer.parseInt(forecast.getDd());
			holder.windArrowView.setBackgroundResource(windDegreeImage);
			// The arrow is rotated by the direction plus 90, so a direction of 180 gives a
			// rotation of 270 degrees.
			holder.windArrowView.setRotation(windDegree + 90);
			// The arrow is made visible again because a recycled row may have been hidden by the
			// catch branch.
			holder.windArrowView.setVisibility(View.VISIBLE);
		} catch (NumberFormatException e) {
			// string is empty or not numeric
			holder.windArrowView.setVisibility(View.INVISIBLE);
		}

		holder.windSpeedView.setText(forecast.speedInMSWithUnit());

		return convertView;
	}

}
