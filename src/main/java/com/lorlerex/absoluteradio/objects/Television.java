/*
 * Immutable pair of a TV's display name and IP address, set once in the constructor and only read
 * afterwards.
 */
package com.lorlerex.absoluteradio.objects;

/**
 * A TV found on the network or remembered by the user: its friendly name and IP address.
 */
public class Television {

	private String name;

	private String ipAddress;

	public Television(final String name, final String ipAddress) {
		this.name = name;
		this.ipAddress = ipAddress;
	}

	public String getName() {
		return name;
	}

	public String getIpAddress() {
		return ipAddress;
	}
}
