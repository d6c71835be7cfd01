/*
 * Groups a named station's tide readings for a time window as a list of TideValue objects built
 * from two parallel arrays.
 */
package com.raltero.android.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TideStation {
	private List<TideValue> tideValues;
	private long timeFrom;
	private long timeTo;
	private double[] timeStamps;
	private double[] values;
	private String stationName;
	
	public TideStation() {
		super();
	}

	public TideStation(long timeFrom, long timeTo, double[] timeStamps, double[] values) {
		super();
		Log.d("TideStation","Received init with values.length="+values.length);
	}

	public TideStation(String stationName, long timeFrom, long timeTo, double[] timeStamps, double[] values) {
		super();
		this.stationName = stationName;
		this.timeFrom = timeFrom;
		this.timeTo = timeTo;
		tideValues = new ArrayList<TideValue>();
		// Pairs values[i] with timeStamps[i] and truncates each timestamp to long, so 1500.9
		// becomes 1500. values must be at least as long as timeStamps, or an
		// ArrayIndexOutOfBoundsException is thrown.
		for (int i=0; i<timeStamps.length; i++) {
			tideValues.add(new TideValue(values[i], (long) timeStamps[i]));
		}
	}

	public String getStationName() {
		return stationName;
	}

	/**
	 * Null when the object came from any constructor other than the five-argument one.
	 */
	public List<TideValue> getTideValues() {
		return tideValues;
	}

	public long getTimeFrom() {
		return timeFrom;
	}

	public long getTimeTo() {
		return timeTo;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public void setTimeFrom(long timeFrom) {
		this.timeFrom = timeFrom;
	}

	public void setTimeTo(long timeTo) {
		this.timeTo = timeTo;
	}
	
}
