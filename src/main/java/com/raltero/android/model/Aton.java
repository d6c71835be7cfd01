/*
 * Parcelable record for one aid to navigation: position, MMSI, name, type, AtoN type and position
 * status. CREATOR rebuilds instances through the Parcel constructor, which must read the fields in
 * the exact order that writeToParcel writes them: pos, mmsi, name, type, atonType, posStatus.
 */
package com.raltero.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Aton implements Parcelable {
	private String atonType;
	private int mmsi;
	private String name;
	private Position pos;
	private String posStatus;
	private String type;

	public static final Parcelable.Creator<Aton> CREATOR = new Parcelable.Creator<Aton>() {
		public Aton createFromParcel(Parcel in) {
			return new Aton(in);
		}

		public Aton[] newArray(int size) {
			return new Aton[size];
		}
	};

	public Aton() {

	}

	/**
	 * Any change to this order must also be made in writeToParcel, or every later value is read
	 * into the wrong field. Position's class loader is passed so the nested Parcelable can be
	 * created.
	 */
	public Aton(Parcel in) {
		pos = in.readParcelable(Position.class.getClassLoader());
		mmsi = in.readInt();
		name = in.readString();
		type = in.readString();
		atonType = in.readString();
		posStatus = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getAtonType() {
		return atonType;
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

	public String getPosStatus() {
		return posStatus;
	}

	public String getType() {
		return type;
	}

	public void setAtonType(String atonType) {
		this.atonType = atonType;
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

	public void setPosStatus(String posStatus) {
		this.posStatus = posStatus;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// writeParcelable accepts a null position, and readParcelable then returns null for it.
		out.writeParcelable(pos, flags);
		out.writeInt(mmsi);
		out.writeString(name);
		out.writeString(type);
		out.writeString(atonType);
		out.writeString(posStatus);

	}

}
