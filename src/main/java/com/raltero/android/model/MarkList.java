/*
 * Holds marks and a selected one. getMarkList creates the list on first use, while remove needs
 * that list to exist already, through getMarkList or setMarkList, or it throws
 * NullPointerException.
 */
package com.raltero.android.model;

import java.util.ArrayList;
import java.util.List;

public class MarkList {
	private List<Mark> markList;
	private Mark selectedMark;

	public List<Mark> getMarkList() {
		if (markList == null) {
			markList = new ArrayList<Mark>();
		}
		return markList;
	}

	public Mark getSelectedMark() {
		return selectedMark;
	}

	/**
	 * Removes only the first equal element and leaves selectedMark unchanged.
	 */
	public void remove(Mark mark) {
		markList.remove(mark);
	}

	public void setMarkList(List<Mark> markList) {
		this.markList = markList;
	}

	public void setSelectedMark(Mark selectedMark) {
		this.selectedMark = selectedMark;
	}

}
