/*
 * Holds polars and a current one. getPolarList creates the list on first use, but remove touches
 * the field directly, so the list must exist already, through getPolarList or setPolarList, or it
 * throws NullPointerException.
 */
package com.raltero.android.model;

import java.util.ArrayList;
import java.util.List;

public class PolarList {

	private Polar currentPolar;
	private List<Polar> polarList;

	public Polar getCurrentPolar() {
		return currentPolar;
	}

	public List<Polar> getPolarList() {
		if (polarList == null) {
			polarList = new ArrayList<Polar>();
		}
		return polarList;
	}

	/**
	 * Removes only the first equal element; currentPolar is not cleared.
	 */
	public void remove(Polar polar) {
		polarList.remove(polar);
	}

	public void setCurrentPolar(Polar currentPolar) {
		this.currentPolar = currentPolar;
	}

	public void setPolarList(List<Polar> polarList) {
		this.polarList = polarList;
	}

}
