/*
 * Sends JSON commands to the TV's radio app as an HTTP POST to /ws/app/Absolute_Radio/queue on
 * port 80. getRadio builds a command, and send posts it on a new thread with five-second connect
 * and read timeouts. Any outcome other than HTTP 200 sends a reconnectToTV broadcast, including no
 * response at all. Nothing is returned to the caller.
 */
package com.lorlerex.absoluteradio.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Commands sent to the TV's radio app through its queue, with the same headers as Connect. A
 * command the TV refuses or that cannot reach it asks InitialActivity to reconnect.
 */
public class TvApiCalls {

	private static final String APP_ID = "Absolute_Radio";
	private static final int DEFAULT_PORT = 80;
	private static final int DEFAULT_TIMEOUT = 5000;//5 seconds

	private final String tvIpAddress;
	private final Context context;

	public TvApiCalls(final String tvIpAddress, final Context context) {
		this.tvIpAddress = tvIpAddress;
		this.context = context;
	}

	/**
	 * Asks the TV to play the station with the given id, on a background thread.
	 */
	public void getRadio(final int index) {
		// For example, index 3 gives {"fn":"getRadio","station":3}; the number is sent as it is.
		send("{\"fn\":\"getRadio\",\"station\":" + index + "}");
	}

	private void send(final String command) {
		// Read on the calling thread and captured by the worker, which sends it as sldeviceid.
		final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		new Thread() {
			public void run() {
				final HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_TIMEOUT);
				final HttpPost post = new HttpPost("http://" + tvIpAddress + ":" + DEFAULT_PORT + "/ws/app/" + APP_ID + "/queue");
				post.addHeader("sldeviceid", deviceId);
				post.addHeader("vendorid", "VendorMe");
				post.addHeader("devicename", "MyAndroidDevice");
				post.addHeader("productid", "SMARTDev");
				post.addHeader("User-Agent", "Android");
				post.addHeader("Content-Type", "application/json");
				// Stays 0 when the request throws, so a timeout or a refused connection takes the
				// same reconnect path as a non-200 status.
				int statusCode = 0;
				try {
					post.setEntity(new StringEntity(command, "UTF-8"));
					final HttpResponse response = new DefaultHttpClient(httpParameters).execute(post);
					statusCode = response.getStatusLine().getStatusCode();
					// The body is consumed so the connection is released.
					EntityUtils.consume(response.getEntity());
				} catch (final IOException e) {
					Log.i("--------->", "IOException" + e);
				}
				Log.i("--------->", "Command " + command + ": " + statusCode);
				if (statusCode != 200) {
					context.sendBroadcast(new Intent("com.lorlerex.absoluteradio.reconnectToTV"));
				}
			}
		}.start();
	}
}
