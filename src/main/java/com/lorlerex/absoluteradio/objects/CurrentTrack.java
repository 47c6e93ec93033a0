/*
 * Read-only holder for the track title, artist and thumbnail URL that Gson writes into the private
 * fields; a field missing from the JSON stays null.
 */
package com.lorlerex.absoluteradio.objects;

/**
 * The track part of the TV's message, filled by Gson. An empty title means no track is known, an
 * empty albumThumbnail means no picture.
 */
public class CurrentTrack {

	private String title;

	private String artist;

	private String albumThumbnail;

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbumThumbnail() {
		return albumThumbnail;
	}
}
