/*
 * Finds DIAL-capable TVs on the local network and reports each one by broadcast. upnpStart holds a
 * Wi-Fi multicast lock on a worker thread. While it holds the lock, search sends one SSDP M-SEARCH
 * and gathers answers for three seconds, keyed by LOCATION URL. announce then downloads each
 * description, pulls out the friendlyName and broadcasts it with the answering host's address.
 * Nothing is returned to the caller, so results reach only receivers registered for
 * UPDATE_TELEVISION_ENTRIES.
 */
package com.lorlerex.absoluteradio.utils;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds TVs with an SSDP search. Every answer's LOCATION is fetched for its friendlyName, and each
 * TV is announced once with an UPDATE_TELEVISION_ENTRIES broadcast carrying tvName and tvAddress.
 */
public class Discovery {

	public static final String UPDATE_TELEVISION_ENTRIES = "com.lorlerex.absoluteradio.updateTelevisionEntries";
	private static final String SSDP_ADDRESS = "239.255.255.250";
	private static final int SSDP_PORT = 1900;
	private static final String SEARCH_TARGET = "urn:dial-multiscreen-org:service:dial:1";
	private static final int SEARCH_TIME = 3000;//3 seconds
	private static final Pattern LOCATION = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)");
	private static final Pattern FRIENDLY_NAME = Pattern.compile("<friendlyName>(.*?)</friendlyName>");

	/**
	 * Runs the search on a background thread and returns at once.
	 */
	public void upnpStart(final Context context) {
		final String discoveryAddress = context.getSharedPreferences("absoluteRadioPreferences", Context.MODE_PRIVATE)
				.getString("discoveryAddress", SSDP_ADDRESS);
		final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Android drops incoming multicast without this lock; it is held only during the search
		// and released in finally, even on failure.
		final WifiManager.MulticastLock lock = wifiManager.createMulticastLock("Discovery");
		new Thread() {
			public void run() {
				lock.acquire();
				try {
					// LOCATION -> address of the TV that answered, one entry per TV
					for (Map.Entry<String, String> tv : search(discoveryAddress).entrySet()) {
						announce(context, tv.getKey(), tv.getValue());
					}
				} catch (final Exception e) {
					// Only search can throw here, since announce catches its own errors, so a send
					// or socket failure ends the run before any TV is announced.
					Log.i("--------->", "Discovery failed: " + e);
				} finally {
					lock.release();
				}
			}
		}.start();
	}

	private Map<String, String> search(final String discoveryAddress) throws Exception {
		final String request = "M-SEARCH * HTTP/1.1\r\n"
				+ "HOST: " + SSDP_ADDRESS + ":" + SSDP_PORT + "\r\n"
				+ "MAN: \"ssdp:discover\"\r\n"
				+ "MX: 2\r\n"
				+ "ST: " + SEARCH_TARGET + "\r\n\r\n";
		final byte[] data = request.getBytes("UTF-8");
		final Map<String, String> answers = new LinkedHashMap<String, String>();
		// The socket is bound to a free local port, and answers come back as unicast to that port.
		final DatagramSocket socket = new DatagramSocket();
		try {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(discoveryAddress), SSDP_PORT));
			// One fixed deadline covers the whole window. If 2400 ms have passed, the next receive
			// waits at most 600 ms, so a steady stream of answers cannot stretch the search past
			// three seconds.
			final long end = System.currentTimeMillis() + SEARCH_TIME;
			final byte[] buffer = new byte[2048];
			while (System.currentTimeMillis() < end) {
				// Math.max keeps the timeout at 1 ms or more, because a timeout of 0 would make
				// receive block with no limit.
				socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				final DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(answer);
				} catch (final SocketTimeoutException e) {
					// A timeout means the window has closed; leaving the loop still returns what
					// was collected.
					break;
				}
				// Only getLength bytes are decoded because the buffer is reused and may still hold
				// the tail of a longer earlier answer.
				final Matcher location = LOCATION.matcher(new String(answer.getData(), 0, answer.getLength(), "UTF-8"));
				if (location.find()) {
					// Keying by LOCATION means a TV that answers twice is announced once, with the
					// address of its last answer; LinkedHashMap keeps the order of first arrival.
					answers.put(location.group(1), answer.getAddress().getHostAddress());
				}
			}
		} finally {
			socket.close();
		}
		return answers;
	}

	private void announce(final Context context, final String location, final String tvAddress) {
		try {
			final InputStream description = new URL(location).openStream();
			// The \A delimiter makes next() return the whole stream as one token; an empty stream
			// gives "" and so no match.
			final Scanner scanner = new Scanner(description, "UTF-8").useDelimiter("\\A");
			final Matcher name = FRIENDLY_NAME.matcher(scanner.hasNext() ? scanner.next() : "");
			description.close();
			// A description without friendlyName announces nothing.
			if (name.find()) {
				final Intent intent = new Intent(UPDATE_TELEVISION_ENTRIES);
				intent.putExtra("tvName", name.group(1));
				// The address is the sender of the SSDP answer, not the host named in LOCATION.
				intent.putExtra("tvAddress", tvAddress);
				context.sendBroadcast(intent);
			}
		} catch (final Exception e) {
			Log.i("--------->", "No description at " + location + ": " + e);
		}
	}
}
