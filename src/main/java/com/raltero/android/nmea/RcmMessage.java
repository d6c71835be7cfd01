/*
 * Record of position, speed over ground, timestamp and track, all set at once by the constructor.
 * Its fields stay public and writable afterwards. Note that the int time argument comes before
 * course.
 */
package com.raltero.android.nmea;

public class RcmMessage {
	public double Latitude;
	public double Longitude;
	public double SpeedOverGroundKnots;
	public int Timestamp;
	public double TrackMadeGoodDegreesTrue;
	
	public RcmMessage(double lat, double lng, double speedKnots, int time, double course)
	{
		Latitude = lat;
		Longitude = lng;
		SpeedOverGroundKnots = speedKnots;
		Timestamp = time;
		TrackMadeGoodDegreesTrue = course;
	}
}
