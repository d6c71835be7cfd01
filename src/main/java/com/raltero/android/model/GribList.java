/*
 * Holds GRIB entries and a current one. getGribList creates the list on first use, but remove uses
 * the field directly. Call getGribList or setGribList before remove, or remove throws
 * NullPointerException.
 */
package com.raltero.android.model;

import java.util.ArrayList;
import java.util.List;

public class GribList {
	private Grib currentGrib;
	private List<Grib> gribList;

	public Grib getCurrentGrib() {
		return currentGrib;
	}

	public List<Grib> getGribList() {
		if (gribList == null) {
			gribList = new ArrayList<Grib>();
		}
		return gribList;
	}

	/**
	 * Removes the first element equal to the argument; currentGrib is left as it is even if it was
	 * the one removed.
	 */
	public void remove(Grib grib) {
		gribList.remove(grib);
	}

	public void setCurrentGrib(Grib currentGrib) {
		this.currentGrib = currentGrib;
	}

	public void setGribList(List<Grib> gribList) {
		this.gribList = gribList;
	}

}
