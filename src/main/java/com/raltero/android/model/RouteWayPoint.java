/*
 * Describes one point on a route: its position and name, plus course, speed, wind and timing
 * values. Equality and hashing use only latitude and longitude. Only name, lat and lon travel
 * through a Parcel, so a waypoint rebuilt from a parcel has default course, wind, eta and
 * generated values. The eta is held both as a Date and as a millisecond long; setEta keeps the two
 * in step, while setEtaLong changes only the long.
 */
package com.raltero.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Date;

public class RouteWayPoint implements Parcelable, Cloneable {
	
	private String name;
	private double lat;
	private double lon;
	private double cog;
	private double sog;
	private double twa;
	private double tws;
	private Date eta;
	private long etaLong;
	private int eteInt;
	private Date ete;
	private boolean generated;

	//constructor
	public RouteWayPoint() {
	}

	/**
	 * Waypoints are equal when their latitudes and longitudes match. All other fields are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean  result = false;
		if ((obj != null) && (obj.getClass() == RouteWayPoint.class)) {
			RouteWayPoint wpt = (RouteWayPoint) obj;
				if (this.lat == wpt.getLat() && this.lon == wpt.getLon()) {
					result = true;
				}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals.
		return 31 * Double.valueOf(lat).hashCode() + Double.valueOf(lon).hashCode();
	}

	public double getCog() {
		return cog;
	}

	public Date getEta() {
		return eta;
	}

	public long getEtaLong() {
		// Each call writes an info-level log line with the value.
		Log.i("RouteWayPoint", "PlotRoute Returning etaLong="+etaLong);
		return etaLong;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public String getName() {
		return name;
	}

	public double getSog() {
		return sog;
	}

	public double getTwa() {
		return twa;
	}

	public double getTws() {
		return tws;
	}

	public boolean isGenerated() {
		return generated;
	}
	
	public void setEta (Date eta) {
		this.eta = eta;
		// Throws NullPointerException when eta is null, because getTime is called on it.
		etaLong = eta.getTime();
	}

	public void setEtaLong (long etaLong) {
		this.etaLong = etaLong;
	}

	public void setGenerated (boolean generated) {
		this.generated = generated;
	}

	public void setLat (double lat) {
		this.lat = lat;
	}
	
	public void setLon (double lon) {
		this.lon = lon;
	}
	
	public void setName (String name) {
		this.name = name;
	}

	/**
	 * Reads in the same order writeToParcel writes: name, then lat, then lon. Changing one side
	 * without the other shifts every later value.
	 */
	public RouteWayPoint(Parcel in) {
		this.name = in.readString();
		this.lat = in.readDouble();
		this.lon = in.readDouble();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeDouble(this.lat);
		dest.writeDouble(this.lon);
	}

	public static final Parcelable.Creator<RouteWayPoint> CREATOR = new Parcelable.Creator<RouteWayPoint>() {
		public RouteWayPoint createFromParcel(Parcel in) {
			return new RouteWayPoint(in);
		}

		public RouteWayPoint[] newArray(int size) {
			return new RouteWayPoint[size];
		}
	};

	public RouteWayPoint(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	@Override
	protected RouteWayPoint clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the clone shares the same eta and ete Date
		// objects.
		return (RouteWayPoint)super.clone();
	}

	public RouteWayPoint(double lat, double lon, double cog, double sog, double twa, double tws, int eta, int eteInt) {
		this.lat = lat;
		this.lon = lon;
		this.cog = cog;
		this.sog = sog;
		this.twa = twa;
		this.tws = tws;
		// The eta argument is in seconds. Multiplying by 1000L widens it to long before the
		// multiplication, so large second counts do not overflow int. Example: eta 90 gives 90,000
		// ms.
		this.eta = new Date(eta * 1000L);
		this.etaLong = eta * 1000L;
		this.eteInt = eteInt;
	}

}
