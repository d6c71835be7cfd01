/*
 * Describes one GRIB file for Parcels: the Parcel constructor reads the fields in exactly the
 * order writeToParcel writes them, with booleans as single bytes. The nested GfsImport goes
 * through Gson as a JSON string, so its shape must stay convertible by Gson; a null GfsImport
 * comes back as null. Instances made with the no-argument constructor start with zero dates and
 * size and with false flags.
 */
package com.raltero.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * Parcelable GRIB file entry, stored as JSON in the grib table. The engine's loadGrib fills
 * hasWind, hasCurrent, startDate, endDate (epoch seconds) and type (GRIB edition); the app sets
 * the rest. fileSize is in MB.
 */
public class Grib implements Parcelable {
	private String name;
	private String filename;
	private String url;
	private boolean auth;
	private boolean gfs;
	private GfsImport gfsImport;
	private double fileSize;
	private int type;
	private long startDate;
	private long endDate;
	private boolean hasWind;
	private boolean hasCurrent;
	private boolean selected;

	public static final Parcelable.Creator<Grib> CREATOR = new Parcelable.Creator<Grib>() {
		public Grib createFromParcel(Parcel in) {
			return new Grib(in);
		}

		public Grib[] newArray(int size) {
			return new Grib[size];
		}
	};

	public Grib() {

	}

	/**
	 * The read order must match writeToParcel. gfsImport travels as JSON (it is not Parcelable).
	 */
	public Grib(Parcel in) {
		name = in.readString();
		filename = in.readString();
		url = in.readString();
		auth = in.readByte() != 0;
		gfs = in.readByte() != 0;
		String gfsJson = in.readString();
		// A null string means no gfsImport was written; any other string is parsed back into a
		// GfsImport.
		gfsImport = gfsJson == null ? null : new Gson().fromJson(gfsJson, GfsImport.class);
		// fileSize is a double, so a size below 1 MB, such as 0.5, survives the trip.
		fileSize = in.readDouble();
		type = in.readInt();
		// Dates are longs in epoch seconds; an unset pair reads back as 0 and 0.
		startDate = in.readLong();
		endDate = in.readLong();
		hasWind = in.readByte() != 0;
		hasCurrent = in.readByte() != 0;
		// Read last because it is written last; a missing or reordered read would shift every
		// field after it.
		selected = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public long getEndDate() {
		return endDate;
	}

	public String getFilename() {
		return filename;
	}

	public double getFileSize() {
		return fileSize;
	}

	public GfsImport getGfsImport() {
		return gfsImport;
	}

	public String getName() {
		return name;
	}

	public long getStartDate() {
		return startDate;
	}

	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public boolean isAuth() {
		return auth;
	}

	public boolean isGfs() {
		return gfs;
	}

	public boolean isHasCurrent() {
		return hasCurrent;
	}

	public boolean isHasWind() {
		return hasWind;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setAuth(boolean auth) {
		this.auth = auth;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setFileSize(double fileSize) {
		this.fileSize = fileSize;
	}

	public void setGfs(boolean gfs) {
		this.gfs = gfs;
	}

	public void setGfsImport(GfsImport gfsImport) {
		this.gfsImport = gfsImport;
	}

	public void setHasCurrent(boolean hasCurrent) {
		this.hasCurrent = hasCurrent;
	}

	public void setHasWind(boolean hasWind) {
		this.hasWind = hasWind;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(filename);
		out.writeString(url);
		out.writeByte((byte) (auth ? 1 : 0));
		out.writeByte((byte) (gfs ? 1 : 0));
		// Writes a null string instead of JSON when there is no gfsImport, and the Parcel
		// constructor turns that back into null instead of parsing it.
		out.writeString(gfsImport == null ? null : new Gson().toJson(gfsImport));
		out.writeDouble(fileSize);
		out.writeInt(type);
		out.writeLong(startDate);
		out.writeLong(endDate);
		out.writeByte((byte) (hasWind ? 1 : 0));
		out.writeByte((byte) (hasCurrent ? 1 : 0));
		// A new field must be added here and in the Parcel constructor at the same position.
		out.writeByte((byte) (selected ? 1 : 0));
	}

}
