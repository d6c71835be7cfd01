/*
 * Carries one AIS vessel's identity, dimensions and motion through Parcels, with helpers that turn
 * the raw numbers into display strings. The Parcel constructor and writeToParcel must keep the
 * same field order, because Parcel data carries no field names. The latitude and longitude strings
 * rely on the application instance for the unit setting and give "" when no position is set.
 */
package com.raltero.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.raltero.android.RalteRoApplication;
import com.raltero.android.util.LocationUtils;

/**
 * Parcelable AIS target (server list, NMEA engine, search history in prefs as JSON). length and
 * width are in metres, heading, cog in degrees, sog in knots. pos may be null.
 */
public class AISTarget implements Parcelable {
	private int mmsi;
	private String name;
	private String call;
	private String type;
	private String dest;
	private Position pos;
	private int length;
	private int width;
	private int heading;
	private double cog;
	private double sog;
	private boolean searchHistory;

	public static final Parcelable.Creator<AISTarget> CREATOR = new Parcelable.Creator<AISTarget>() {
		public AISTarget createFromParcel(Parcel in) {
			return new AISTarget(in);
		}

		public AISTarget[] newArray(int size) {
			return new AISTarget[size];
		}
	};

	public AISTarget() {

	}

	/**
	 * The read order must match writeToParcel.
	 */
	public AISTarget(Parcel in) {
		// The position comes first and is read with Position's class loader; a null pos written by
		// writeParcelable comes back as null.
		pos = in.readParcelable(Position.class.getClassLoader());
		mmsi = in.readInt();
		name = in.readString();
		call = in.readString();
		type = in.readString();
		dest = in.readString();
		length = in.readInt();
		width = in.readInt();
		heading = in.readInt();
		cog = in.readDouble();
		sog = in.readDouble();
		// Booleans travel as one byte: 1 for true and 0 for false, and any non-zero byte reads as
		// true.
		searchHistory = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getCall() {
		return call;
	}

	public String getDest() {
		return dest;
	}

	public int getMmsi() {
		return mmsi;
	}

	public String getName() {
		return name;
	}

	public Position getPos() {
		return pos;
	}

	public String getType() {
		return type;
	}

	public boolean isSearchHistory() {
		return searchHistory;
	}

	public void setCall(String call) {
		this.call = call;
	}

	public void setCog(double cog) {
		this.cog = cog;
	}

	public void setDest(String dest) {
		this.dest = dest;
	}

	public void setHeading(int heading) {
		this.heading = heading;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setMmsi(int mmsi) {
		this.mmsi = mmsi;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPos(Position pos) {
		this.pos = pos;
	}

	public void setSearchHistory(boolean searchHistory) {
		this.searchHistory = searchHistory;
	}

	public void setSog(double sog) {
		this.sog = sog;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String lengthString() {
		// An unset length or width shows as "0m".
		return length + "m";
	}

	public String widthString() {
		return width + "m";
	}

	public String headingString() {
		// Pads to three digits like a compass bearing: 5 gives "005°" and 270 gives "270°".
		return String.format("%03d", heading) + "\u00b0";
	}

	public String cogString() {
		// Uses the default locale, so 12.34 becomes "12.3°", or "12,3°" where a comma is the
		// decimal separator.
		return String.format("%.1f", cog) + "\u00b0";
	}

	public String sogString() {
		// One decimal rounded half up, so 6.25 gives "6.3kn"; the decimal separator follows the
		// locale as in cogString.
		return String.format("%.1f", sog) + "kn";
	}

	public String mmsiString() {
		return String.valueOf(mmsi);
	}

	/**
	 * Formatted with the position unit of the settings; "" without a position.
	 */
	public String latitudeString() {
		// Needs RalteRoApplication to be initialised, because its instance is passed in to supply
		// the unit setting.
		return pos == null ? "" : LocationUtils.formatLatitude(RalteRoApplication.getInstance(), pos.getLat(), false);
	}

	public String longitudeString() {
		return pos == null ? "" : LocationUtils.formatLongitude(RalteRoApplication.getInstance(), pos.getLon(), false);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(pos, flags);
		out.writeInt(mmsi);
		out.writeString(name);
		out.writeString(call);
		out.writeString(type);
		out.writeString(dest);
		out.writeInt(length);
		out.writeInt(width);
		out.writeInt(heading);
		out.writeDouble(cog);
		out.writeDouble(sog);
		// Written last, so the Parcel constructor reads it last; a new field must go at the same
		// place in both methods.
		out.writeByte((byte) (searchHistory ? 1 : 0));
	}

}
