/*
 * Holds one mark's id, coordinates, name and selection flag, and moves them through Parcels in one
 * order that the Parcel constructor and writeToParcel share. Identity is the id alone, so the
 * coordinates, name and selection can change without affecting equality or hashing.
 */
package com.raltero.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable user mark, stored as JSON in MarkList. equals and hashCode compare the id only, so a
 * copy reloaded from storage or from a Parcel matches the listed mark.
 */
public class Mark implements Parcelable {
	private int id;
	private double lat;
	private double lon;
	private String name;
	private boolean selected;

	public static final Parcelable.Creator<Mark> CREATOR = new Parcelable.Creator<Mark>() {
		public Mark createFromParcel(Parcel in) {
			return new Mark(in);
		}

		public Mark[] newArray(int size) {
			return new Mark[size];
		}
	};

	public Mark() {

	}

	/**
	 * The read order must match writeToParcel.
	 */
	public Mark(Parcel in) {
		id = in.readInt();
		lat = in.readDouble();
		lon = in.readDouble();
		name = in.readString();
		// The flag is one byte, and a non-zero byte reads as true.
		selected = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getId() {
		return id;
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

	public boolean isSelected() {
		return selected;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Mark)) return false;
		// Marks whose id was never set all have id 0 and so compare equal.
		return id == ((Mark) o).id;
	}

	@Override
	public int hashCode() {
		// The id itself is the hash, which matches equals: two marks with id 7 land in the same
		// bucket whatever their names.
		return id;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeDouble(lat);
		out.writeDouble(lon);
		out.writeString(name);
		out.writeByte((byte) (selected ? 1 : 0));
	}

}
