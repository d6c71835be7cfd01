/*
 * Serializable holder for the three strings of a forecast header, set through setters.
 */
package com.raltero.android.model;

import java.io.Serializable;

/**
 * INFO block of a weather forecast; timezone is the offset that callers append to "GMT"/"UTC".
 */
public class WeatherForecastInfo implements Serializable {

	/**
	 * Kept at 1 so that serialised copies stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String cityname;
	private String stationname;
	private String timezone;

	public String getStationname() {
		return stationname;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setCityname(String cityname) {
		this.cityname = cityname;
	}

	public void setStationname(String stationname) {
		this.stationname = stationname;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

}
