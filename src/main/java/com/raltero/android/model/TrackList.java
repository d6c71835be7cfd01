/*
 * Holds two independent track references, the current one and the selected one; either may be
 * null, and both may point to the same Track.
 */
package com.raltero.android.model;

public class TrackList {
	private Track currentTrack;
	private Track selectedTrack;

	public Track getCurrentTrack() {
		return this.currentTrack;
	}

	public Track getSelectedTrack() {
		return this.selectedTrack;
	}

	public void setCurrentTrack(Track currentTrack) {
		this.currentTrack = currentTrack;
	}

	public void setSelectedTrack(Track selectedTrack) {
		this.selectedTrack = selectedTrack;
	}
}
