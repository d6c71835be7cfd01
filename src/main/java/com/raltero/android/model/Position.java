/*
 * Holds a latitude and longitude plus optional fix data. Both Parcel methods use the order lat,
 * lon, accuracy, cog, sog, timestamp. accuracy, cog, sog and timestamp have setters but no getters
 * and take no part in equality.
 */
package com.raltero.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable geographic position (degrees). The own-ship fields accuracy, cog, sog and timestamp
 * are only filled for the chart layer. equals and hashCode compare lat and lon only.
 */
public class Position implements Parcelable {
	private double lat;
	private double lon;
	private float accuracy;
	private float cog;
	private float sog;
	/**
	 * Stays 0 until setTimestamp is called; the class itself gives it no unit.
	 */
	private long timestamp;

	public static final Parcelable.Creator<Position> CREATOR = new Parcelable.Creator<Position>() {
		public Position createFromParcel(Parcel in) {
			return new Position(in);
		}

		public Position[] newArray(int size) {
			return new Position[size];
		}
	};

	public Position() {

	}

	/**
	 * The read order must match writeToParcel.
	 */
	public Position(Parcel in) {
		lat = in.readDouble();
		lon = in.readDouble();
		accuracy = in.readFloat();
		cog = in.readFloat();
		sog = in.readFloat();
		timestamp = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public void setCog(float cog) {
		this.cog = cog;
	}

	public void setSog(float sog) {
		this.sog = sog;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Position)) return false;
		Position other = (Position) o;
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
		return Double.compare(lat, other.lat) == 0 && Double.compare(lon, other.lon) == 0;
	}

	@Override
	public int hashCode() {
		// Combines both coordinate hashes so that equal positions hash alike; swapping lat and lon
		// usually gives a different hash.
		return 31 * Double.valueOf(lat).hashCode() + Double.valueOf(lon).hashCode();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(lat);
		out.writeDouble(lon);
		out.writeFloat(accuracy);
		out.writeFloat(cog);
		out.writeFloat(sog);
		out.writeLong(timestamp);
	}

}
