/*
 * Immutable pair of a water level and a time, both fixed in the constructor and only read
 * afterwards.
 */
package com.raltero.android.model;

/**
 * One tide height: water level in metres at a time in epoch seconds.
 */
public class TideValue {
	private double waterLevel;
	private long timestamp;

	public TideValue(double waterLevel, long timestamp) {
		this.waterLevel = waterLevel;
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public double getWaterLevel() {
		return waterLevel;
	}

}
