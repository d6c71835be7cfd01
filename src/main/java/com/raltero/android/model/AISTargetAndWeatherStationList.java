/*
 * Holds three lists of AIS-related objects: aids to navigation, targets and weather stations. Each
 * getter creates an empty list on its first call, so callers can add to it at once and never get
 * null.
 */
package com.raltero.android.model;

import java.util.ArrayList;
import java.util.List;

public class AISTargetAndWeatherStationList {
	private List<Aton> atonList;
	private List<AISTarget> targetList;
	private List<WeatherStation> weatherStationList;

	public List<Aton> getAtonList() {
		if (atonList == null) {
			atonList = new ArrayList<Aton>();
		}
		return atonList;
	}

	public List<AISTarget> getTargetList() {
		if (targetList == null) {
			targetList = new ArrayList<AISTarget>();
		}
		return targetList;
	}

	public List<WeatherStation> getWeatherStationList() {
		if (weatherStationList == null) {
			weatherStationList = new ArrayList<WeatherStation>();
		}
		return weatherStationList;
	}

}
