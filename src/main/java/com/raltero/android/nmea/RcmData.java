/*
 * Plain mutable record of public position, speed, track, timestamp and fix-quality fields, with no
 * methods.
 */
package com.raltero.android.nmea;

public class RcmData {
	public double latitude;
	public double longitude;
	public double speedOverGroundKnots;
	public double trackMadeGoodDegreesTrue;
	public int timestamp;
	public int fixQuality;
}
