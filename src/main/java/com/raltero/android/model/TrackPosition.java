/*
 * Holds one latitude and longitude; the Parcel constructor reads them in the same order that
 * writeToParcel writes them, lat then lon.
 */
package com.raltero.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One recorded track point in degrees. Parcelable because Track writes its list to a Parcel.
 */
public class TrackPosition implements Parcelable {
	private double lat;
	private double lon;

	/**
	 * Lets Parcel readers recreate points, including whole arrays through newArray.
	 */
	public static final Parcelable.Creator<TrackPosition> CREATOR = new Parcelable.Creator<TrackPosition>() {
		public TrackPosition createFromParcel(Parcel in) {
			return new TrackPosition(in);
		}

		public TrackPosition[] newArray(int size) {
			return new TrackPosition[size];
		}
	};

	public TrackPosition() {

	}

	/**
	 * Swapping these two reads would still compile but would transpose every track point.
	 */
	public TrackPosition(Parcel in) {
		lat = in.readDouble();
		lon = in.readDouble();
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

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(lat);
		out.writeDouble(lon);
	}

}
