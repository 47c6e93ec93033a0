/*
 * Holds a station's id and name as Gson fills them; only the id has a getter.
 */
package com.lorlerex.absoluteradio.objects;

/**
 * The station part of the TV's message, filled by Gson. Ids share one numbering with the tiles
 * of the station strip.
 */
public class Station {

	private int id;

	private String name;

	public int getId() {
		return id;
	}
}
