/*
 * Plain mutable holder that groups the fn and playState strings with Station, CurrentTrack and
 * CurrentShow objects. Setters store values as given with no checks, and getters return null for
 * anything never set.
 */
package com.lorlerex.absoluteradio.objects;

public class ReceivedData {

	private String fn;

	private String playState;

	private Station station;

	private CurrentTrack currentTrack;

	private CurrentShow currentShow;

	public void setFn(final String fn) {
		this.fn = fn;
	}

	public void setPlayState(final String playState) {
		this.playState = playState;
	}

	public void setStation(final Station station) {
		this.station = station;
	}

	public void setCurrentTrack(final CurrentTrack currentTrack) {
		this.currentTrack = currentTrack;
	}

	public void setCurrentShow(final CurrentShow currentShow) {
		this.currentShow = currentShow;
	}

	public String getFn() {
		return fn;
	}

	public String getPlayState() {
		return playState;
	}

	public Station getStation() {
		return station;
	}

	public CurrentTrack getCurrentTrack() {
		return currentTrack;
	}

	public CurrentShow getCurrentShow() {
		return currentShow;
	}


}
