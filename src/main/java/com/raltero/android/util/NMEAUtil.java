/*
 * Native NMEA parser controls keyed by an integer parser id, plus static handlers that turn parsed
 * values into Location objects or plain numbers for the main activity. Each handler builds its
 * value on the calling thread and posts only the activity call through runOnUiThread. Three AIS
 * handlers only print a line.
 */
package com.raltero.android.util;

import android.location.Location;

import com.raltero.android.RalteRoApplication;
import com.raltero.android.nmea.NmeaPlaceholder;
import com.raltero.android.nmea.NmeaSentenceA;
import com.raltero.android.nmea.NmeaSentenceB;
import com.raltero.android.nmea.NmeaValue;
import com.raltero.android.nmea.RcmData;
import com.raltero.android.nmea.RcmMessage;

public class NMEAUtil {
	
	public static native int getNMEA(final int parserID, final String sentence);
	/**
	 * Configures the parser with this id, taking one flag per sentence group as named by the
	 * parameters.
	 */
	public static native void initNMEAParser(final int parserID,
			final boolean parseGGA, final boolean parseGLL,
			final boolean parseGSAGSV, final boolean parseRMC, final boolean parseVTG);
	public static native boolean isNMEAParserActive(final int parserID);
	public static native void removeNMEAParser(final int parserID);
	
	public static void ProcessAisMessage24PartA(NmeaSentenceA nmeaSentenceA, Boolean fromCache)
	{
		System.out.println("java says ProcessAisMessage24PartA");
	}
	
	public static void ProcessAisMessage24PartB(NmeaSentenceB nmeaSentenceB, Boolean fromCache)
	{
		System.out.println("java says ProcessAisMessage24PartB");
	}
	
	public static void ProcessAisPositionReport(RcmData rcmdata)
	{
		System.out.println("java says ProcessAisPositionReport");
		// An AIS position report reaches the activity only when the application reports a pilot;
		// otherwise nothing follows the print.
		if (RalteRoApplication.getInstance().hasPilot())
		{
			// Built on the calling thread; the final local is then captured by the posted
			// Runnable.
			final Location location = LocationUtils.createLocation(rcmdata.latitude,rcmdata.longitude);
			location.setBearing((float)rcmdata.trackMadeGoodDegreesTrue);
			location.setTime(rcmdata.timestamp);
			// Knots to meters per second.
			location.setSpeed((float)(rcmdata.speedOverGroundKnots/1.94384449));
						
			RalteRoApplication.getInstance().getMainActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RalteRoApplication.getInstance().getMainActivity().onNmeaPosition(location);
		        }
			});
		}
	}
	
	public static void ProcessAisVoyageAndStaticData(NmeaPlaceholder nmeaPlaceholder, Boolean fromCache)
	{
		System.out.println("java says ProcessAisVoyageAndStaticData");
	}
	
	/**
	 * The value object is passed through unchanged; the parameter is final so the Runnable can
	 * capture it.
	 */
	public static void ProcessDptMessage(final NmeaValue DepthBelowXducerMeters)
	{
		 
		 RalteRoApplication.getInstance().getMainActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RalteRoApplication.getInstance().getMainActivity().onDepth(DepthBelowXducerMeters);
	        }
		});
	}
	
	/**
	 * The magnetic heading is forwarded as is, with no conversion.
	 */
	public static void ProcessHeadingMessage(final double headingMagneticDegress)
	{
		RalteRoApplication.getInstance().getMainActivity().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				RalteRoApplication.getInstance().getMainActivity().onHeading(headingMagneticDegress);
			}
		});   
	}
	
	/**
	 * Same conversion as the AIS position report, without the pilot check. For example, 10 knots
	 * gives 10 / 1.94384449, about 5.14 m/s.
	 */
	public static void ProcessRmcMessage(RcmMessage rmcMessage)
	{
		final Location location = LocationUtils.createLocation(rmcMessage.Latitude, rmcMessage.Longitude);
		location.setBearing((float)rmcMessage.TrackMadeGoodDegreesTrue);
		location.setTime(rmcMessage.Timestamp);
		// Knots to meters per second.
		location.setSpeed((float)(rmcMessage.SpeedOverGroundKnots/1.94384449));

		RalteRoApplication.getInstance().getMainActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									RalteRoApplication.getInstance().getMainActivity().onNmeaPosition(location);
								}
							});
	}
	
	/**
	 * Instance wrapper over the static getNMEA; its int result is discarded.
	 */
	public void parseNMEA(int id, String nmeaSentence)
	{
		NMEAUtil.getNMEA(id, nmeaSentence);
	}
	
}
