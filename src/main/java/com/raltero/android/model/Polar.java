/*
 * Describes one polar file and its two speed factors, moved through Parcels with the Parcel
 * constructor reading exactly what writeToParcel writes, in the same order.
 */
package com.raltero.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable polar file entry, stored as JSON in the polar table. The performance factors scale
 * the polar's boat speeds upwind and downwind.
 */
public class Polar implements Parcelable {
	private String name;
	private String filename;
	/**
	 * 0.0 after the no-argument constructor, and no setter limits its range.
	 */
	private double performanceUpwind;
	/**
	 * Has the same default and the same lack of a range check as the upwind factor.
	 */
	private double performanceDownwind;
	private boolean selected;

	public static final Parcelable.Creator<Polar> CREATOR = new Parcelable.Creator<Polar>() {
		public Polar createFromParcel(Parcel in) {
			return new Polar(in);
		}

		public Polar[] newArray(int size) {
			return new Polar[size];
		}
	};

	public Polar() {

	}

	/**
	 * The read order must match writeToParcel.
	 */
	public Polar(Parcel in) {
		name = in.readString();
		filename = in.readString();
		performanceUpwind = in.readDouble();
		performanceDownwind = in.readDouble();
		// The selection flag is one byte, and a non-zero byte reads as true.
		selected = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getFilename() {
		return filename;
	}

	public String getName() {
		return name;
	}

	public double getPerformanceDownwind() {
		return performanceDownwind;
	}

	public double getPerformanceUpwind() {
		return performanceUpwind;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPerformanceDownwind(double performanceDownwind) {
		this.performanceDownwind = performanceDownwind;
	}

	public void setPerformanceUpwind(double performanceUpwind) {
		this.performanceUpwind = performanceUpwind;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(filename);
		out.writeDouble(performanceUpwind);
		out.writeDouble(performanceDownwind);
		// The order is name, filename, upwind, downwind, selected; swapping the two doubles would
		// not fail, but it would silently exchange the factors.
		out.writeByte((byte) (selected ? 1 : 0));
	}

}
