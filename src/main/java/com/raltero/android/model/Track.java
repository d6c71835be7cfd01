/*
 * Records a named track as an ordered list of positions with a stored distance, and can be
 * parcelled and cloned. Positions enter through addTrackPosition, which caps the list's growth, or
 * setTrackPositions replaces the whole list.
 */
package com.raltero.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Track implements Parcelable, Cloneable {
	
	private List<TrackPosition> trackPositions;
	private String name;
	private float distance;

	public Track() {}

	public void addTrackPosition(TrackPosition trackPosition) {
		if (this.trackPositions == null) {this.trackPositions = new ArrayList<TrackPosition>();}
		// Once the list reaches 50,000 entries, the five oldest are dropped before the new one is
		// added, so a list of 50,000 holds 49,996 after the call.
		if (trackPositions.size()>=50000) {
			this.trackPositions.remove(0);
			this.trackPositions.remove(0);
			this.trackPositions.remove(0);
			this.trackPositions.remove(0);
			this.trackPositions.remove(0);
		}
		this.trackPositions.add(trackPosition);
	}

	public float getDistance() {
		return this.distance;
	}

	public String getName() {
		return this.name;
	}
	
	public List<TrackPosition> getTrackPositions() {
		if (trackPositions == null) {
			trackPositions = new ArrayList<TrackPosition>();
		}
		return trackPositions;
	}
	
	public void setDistance(float distance) {
		this.distance = distance;
	}

	public void setName (String name) {
		this.name = name;
	}

	public void setTrackPositions(List<TrackPosition> trackPositions) {
		this.trackPositions = trackPositions;
	}

	/**
	 * Fields are read in the order writeToParcel writes them: position list, name, distance. The
	 * TrackPosition class loader lets readList rebuild the list's elements.
	 */
	public Track(Parcel in) {
		this.trackPositions = new ArrayList<TrackPosition>();
		in.readList(this.trackPositions, TrackPosition.class.getClassLoader());
		this.name = in.readString();
		this.distance = in.readFloat();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(this.trackPositions);
		dest.writeString(this.name);
		dest.writeFloat(this.distance);
	}

	public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
		public Track createFromParcel(Parcel in) {
			return new Track(in);
		}

		public Track[] newArray(int size) {
			return new Track[size];
		}
	};

	@Override
	public Track clone() throws CloneNotSupportedException {
		// Object.clone is shallow, so the clone shares one position list with the original, and
		// positions added to either appear in both.
		return (Track)super.clone();
	}
	
}
