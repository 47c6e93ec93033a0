/*
 * A long-lived worker thread that loads station timelines one request at a time, using
 * application-only auth. A caller posts an index with requestTwitterFeed, and run waits on the
 * object's monitor for it. getTimeline fetches a bearer token when none is cached, then the
 * user_timeline of the account for that index. Requests that arrive while a fetch is running
 * collapse into one, and only the last index is kept.
 */
package com.lorlerex.absoluteradio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.lorlerex.absoluteradio.InitialActivity;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Fetches the Twitter feed of a station: the first one (index 0) when started, then the one of
 * each requestTwitterFeed. The raw JSON array of statuses goes to the listener, any failure to
 * onErrorOccurred. interrupt() ends the thread.
 */
public class TwitterThread extends Thread {

	/**
	 * The station accounts, by station id.
	 */
	private static final String[] SCREEN_NAMES = { "MainStationRadio", "SeventiesRadio", "EightiesRadio",
			"NinetiesRadio", "ClassicRockRadio", "XtremeRadio", "ChilledRadio", "ExtraRadio" };

	private final OnTwitterDataReceivedListener listener;
	/**
	 * requestedIndex and isRequested are only touched under the object's lock; isRequested
	 * starting true is why run fetches unprompted.
	 */
	private int requestedIndex = 0;
	private boolean isRequested = true;
	/**
	 * Used only on this thread and kept across fetches; null means the next fetch asks for a new
	 * token first.
	 */
	private String bearerToken;

	public TwitterThread(final OnTwitterDataReceivedListener listener) {
		this.listener = listener;
	}

	/**
	 * Two calls before run wakes keep only the second index: 2 then 5 gives a single fetch for 5.
	 */
	public synchronized void requestTwitterFeed(final int index) {
		requestedIndex = index;
		isRequested = true;
		notify();
	}

	@Override
	public void run() {
		try {
			while (!isInterrupted()) {
				int index;
				synchronized (this) {
					while (!isRequested) {
						// The loop guards against spurious wakeups, and wait releases the lock so
						// requestTwitterFeed can enter.
						wait();
					}
					// The flag is cleared and the index read under the lock, so a request that
					// arrives during the fetch sets the flag again and is served on the next pass.
					isRequested = false;
					index = requestedIndex;
				}
				try {
					listener.onDataReceived(getTimeline(index));
				} catch (final Exception e) {
					// Any exception clears the token, including an index outside SCREEN_NAMES, so
					// the next fetch authenticates again.
					bearerToken = null;
					listener.onErrorOccurred(e.toString());
				}
			}
		} catch (final InterruptedException e) {
			// interrupt() ends the thread
		}
	}

	private String getTimeline(final int index) throws Exception {
		// Preferences are read on every fetch, so a changed twitterApiUrl applies from the next
		// call; the URL must end with / since paths are appended directly.
		final SharedPreferences preferences = InitialActivity.getAppContext().getSharedPreferences("absoluteRadioPreferences", Context.MODE_PRIVATE);
		final String apiUrl = preferences.getString("twitterApiUrl", "https://api.twitter.com/");
		final HttpClient httpClient = new DefaultHttpClient();
		if (bearerToken == null) {
			// Application-only authentication
			final String credentials = InitialActivity.CONSUMER_KEY + ":" + InitialActivity.CONSUMER_SECRET;
			final HttpPost post = new HttpPost(apiUrl + "oauth2/token");
			// The key and secret are joined by a colon and Base64-encoded with NO_WRAP, so the
			// Basic header stays on one line.
			post.addHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			post.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			post.setEntity(new StringEntity("grant_type=client_credentials"));
			// A response without access_token throws here and reaches onErrorOccurred through run.
			bearerToken = new JSONObject(execute(httpClient, post)).getString("access_token");
		}
		final HttpGet get = new HttpGet(apiUrl + "1.1/statuses/user_timeline.json?screen_name=" + SCREEN_NAMES[index]);
		get.addHeader("Authorization", "Bearer " + bearerToken);
		return execute(httpClient, get);
	}

	/**
	 * The whole body is read before the status check, so a failure's exception message holds both
	 * the status line and the body text.
	 */
	private String execute(final HttpClient httpClient, final HttpUriRequest request) throws IOException {
		final HttpResponse response = httpClient.execute(request);
		final String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new IOException(response.getStatusLine() + " " + body);
		}
		return body;
	}

	public interface OnTwitterDataReceivedListener {

		public void onDataReceived(String data);

		public void onErrorOccurred(String errorMessage);
	}
}
