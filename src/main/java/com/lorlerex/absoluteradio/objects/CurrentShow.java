/*
 * Holds the show name from the TV's JSON message; Gson writes the private field directly.
 */
package com.lorlerex.absoluteradio.objects;

/**
 * The show part of the TV's message, filled by Gson.
 */
public class CurrentShow {

	private String name;

	public String getName() {
		return name;
	}
}
