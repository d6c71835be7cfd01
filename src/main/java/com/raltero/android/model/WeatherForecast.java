/*
 * Serializable container for one forecast: lists of hourly and daily entries, a list of
 * observations and an info object, each set and read as a whole.
 */
package com.raltero.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WeatherForecast implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<WeatherForecastHourly> hourly;
	private List<WeatherForecastDaily> daily;
	private List<WeatherForecastObs> OBS;
	private WeatherForecastInfo INFO;

	public List<WeatherForecastDaily> getDaily() {
		return daily;
	}
	public List<WeatherForecastHourly> getHourly() {
		return hourly;
	}
	public WeatherForecastInfo getINFO() {
		return INFO;
	}
	/**
	 * Only the observation list is created lazily; getHourly and getDaily return null until they
	 * are set.
	 */
	public List<WeatherForecastObs> getOBS() {
		if (OBS == null) OBS = new ArrayList<WeatherForecastObs>();
		return OBS;
	}
	
	public void setDaily(List<WeatherForecastDaily> daily) {
		this.daily = daily;
	}
	public void setHourly(List<WeatherForecastHourly> hourly) {
		this.hourly = hourly;
	}
	public void setINFO(WeatherForecastInfo iNFO) {
		INFO = iNFO;
	}
	public void setOBS(List<WeatherForecastObs> oBS) {
		OBS = oBS;
	}
}
