/*
 * Runs a TV session off the UI thread. doInBackground takes the TV's IP address and POSTs a
 * connect request. On HTTP 200 it saves the address, calls the onConnected hook and enters a
 * long-poll loop whose bodies reach the UI through publishProgress. The result is a failure
 * message, "reconnect" after a polling error, or null when closeConnection stopped polling. The
 * stop flag, address and device id are static, so all instances share them.
 */
package com.lorlerex.absoluteradio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.lorlerex.absoluteradio.InitialActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Connect extends AsyncTask<String, String, String> {

	private static final String APP_ID = "Absolute_Radio";
	/**
	 * Read once when the class loads, through InitialActivity's static context, so that context
	 * must exist before Connect is first used. The id is sent in every sldeviceid header and forms
	 * the queue URL path.
	 */
	private static final String DEVICE_ID = Settings.Secure.getString(InitialActivity.getAppContext()
    		.getContentResolver(), Settings.Secure.ANDROID_ID);
	/**
	 * Volatile because closeConnection writes it from another thread while the poll loop on the
	 * background thread reads it.
	 */
	private static volatile boolean CLOSE_CONNECTION;
	private static String ipAddress;

	private static final int DEFAULT_PORT = 80;
	private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;//10 seconds
	private static final int DEFAULT_SOCKET_TIMEOUT = 5000;//5 Seconds
	/**
	 * Used as the socket timeout, where 0 means no read timeout, so a poll GET waits until the TV
	 * answers or the connection fails.
	 */
	private static final int DEFAULT_LONG_POLL_TIMEOUT = 0;//Never

	private SharedPreferences preferences;

    @Override
	protected String doInBackground(final String... tvAddress) {

    	// Cleared at every start, so a stop requested before this line runs does not end the new
    	// session.
    	CLOSE_CONNECTION = false;
    	Log.i("--------->", "doInBackground: " + tvAddress[0]);

    	ipAddress = tvAddress[0];

    	// Build the basic connection string. example: "http://203.0.113.10:80/ws/app/Absolute_Radio/connect"
		final String connectionUrl = "http://"
				+ ipAddress
				+ ":"
				+ DEFAULT_PORT
				+ "/ws/app/"
				+ APP_ID
				+ "/connect";
		return connectToTV(connectionUrl);
	}

	/**
	 * Attempts to connect to the default port for the entered IP address and,
	 * once connected, keeps polling the TV for data.
	 */
	private String connectToTV(final String connectionUrl){
		Log.i("----------->", "ConnectionUrl: " + connectionUrl);
		String returnValue = "";
		// Set the timeout parameters so to wait a reasonable amount of time
        // for our connection.
        final HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(
        		httpParameters,
        		DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(
        		httpParameters,
        		DEFAULT_SOCKET_TIMEOUT);

        // Create our client and associate it with the connection timeout parameters.
        final HttpClient httpClient = new DefaultHttpClient(httpParameters);
        final HttpPost post = new HttpPost(connectionUrl);
        // We must add the headers
        post.addHeader("sldeviceid", DEVICE_ID);
        post.addHeader("vendorid", "VendorMe");
        post.addHeader("devicename", "MyAndroidDevice");
        post.addHeader("productid", "SMARTDev");
        post.addHeader("User-Agent", "Android");
        post.addHeader("Content-Type", "application/json");

        try {
        	Log.i("--------->", "Executing");
            final HttpResponse response = httpClient.execute(post);
            final StatusLine status = response.getStatusLine();
            final int statusCode = status.getStatusCode();
            Log.i("--------->", "Got Response!!! " + statusCode);
            // Only 200 saves the address and starts polling, and this call then blocks until the
            // poll loop ends and returns its result. 409 gets its own message. Any other code
            // closes the body stream and throws IOException, so the catch below returns the
            // generic failure message.
            if (statusCode == 200) {//connected!
            	Log.i("--------->", "Response == OK!!!");
            	preferences = InitialActivity.getAppContext().getSharedPreferences("absoluteRadioPreferences", Context.MODE_PRIVATE);
            	preferences.edit().putString("tvIpAddress", ipAddress).commit();
            	onConnected();
            	returnValue = keepConnectionAlive();
            } else if (statusCode == 409) {
            	returnValue = "Connection failed. Please wait a few seconds before trying again.";
            } else {
            	Log.i("--------->", "Response == " + status.getStatusCode());
                response.getEntity().getContent().close();
                throw new IOException(status.getReasonPhrase());
            }
        } catch (final ClientProtocolException e) {
        	Log.i("--------->", "ClientProtocolException" + e);
        	returnValue = "Connection to TV failed";
        } catch (final IOException e) {
        	Log.i("--------->", "IOException" + e);
        	returnValue = "Connection to TV failed";
        }

        return returnValue;
	}


	private String keepConnectionAlive(){

		final String url = "http://"
				+ ipAddress
				+ ":"
				+ DEFAULT_PORT
				+ "/ws/app/"
				+ APP_ID
				+ "/queue/device/"
				+ DEVICE_ID;

		String returnValue = null;
        final HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(
				httpParameters,
				DEFAULT_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(
				httpParameters,
				DEFAULT_LONG_POLL_TIMEOUT);

		final HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("sldeviceid", DEVICE_ID);
		httpGet.addHeader("User-Agent", "Android");
		// Setting the flag does not interrupt a GET in flight; with no read timeout, the loop
		// exits only after the current request returns or fails.
		while (!CLOSE_CONNECTION) {
			// A new client is made for each request and shut down after it, while the same HttpGet
			// and parameters are reused.
			final HttpClient httpClient = new DefaultHttpClient(httpParameters);
			try {
				Log.i("--------->", "Sending Infinite GET");
				final HttpResponse response = httpClient.execute(httpGet);
				final StatusLine status = response.getStatusLine();
				final int statusCode = status.getStatusCode();
				Log.i("--------->", "Got Response to GET: " + statusCode);

				// Each 200 body is passed as a string to publishProgress, which AsyncTask delivers
				// to onProgressUpdate on the UI thread, and the loop then polls again at once.
				if (statusCode == 200) {
					Log.i("--------->", "Response == OK!!!");
					final HttpEntity entity = response.getEntity();
					final String data = getResponseBody(entity);
					publishProgress(data);
					Log.i("--------->", "Data: " + data);
				} else if (statusCode == 408) {
					//-Keep Loop Going
				} else {
					Log.i("--------->", "Response == " + status.getStatusCode());
					response.getEntity().getContent().close();
					throw new IOException(status.getReasonPhrase());
				}
			} catch (final ClientProtocolException e) {
				Log.i("--------->", "ClientProtocolException" + e);
				// Any protocol or I/O error, including a status other than 200 or 408, stops the
				// loop and yields "reconnect". This lets the caller tell an error apart from a
				// requested stop, which yields null.
				CLOSE_CONNECTION = true;
				returnValue = "reconnect";
			} catch (final IOException e) {
				Log.i("--------->", "IOException" + e);
				CLOSE_CONNECTION = true;
				returnValue = "reconnect";
			} finally {
				// Runs after every iteration, success or failure, releasing that request's client
				// connections.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return returnValue;
	}

    /**
     * Sets the stop flag, then sends the disconnect POST synchronously on the calling thread, so
     * the call can wait through the 10 s connect and 5 s read timeouts.
     */
    public void closeConnection(){
    	Log.i("----------------------->", "closeConnection");
    	CLOSE_CONNECTION = true;
    	disconnectFromTV();
    }

	/**
	 * Empty hook for subclasses to override; it runs on the background thread after a successful
	 * connect and before polling starts.
	 */
	protected void onConnected() {
	}

    /**
     * All errors and non-200 replies are swallowed, so the caller never learns whether the TV
     * accepted the disconnect.
     */
    private void disconnectFromTV(){
		final String url = "http://"
				+ ipAddress
				+ ":"
				+ DEFAULT_PORT
				+ "/ws/app/"
				+ APP_ID
				+ "/disconnect";
		Log.i("----------->", "Disconnect Url: " + url);

		final HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(
        		httpParameters,
        		DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(
        		httpParameters,
        		DEFAULT_SOCKET_TIMEOUT);

        // Create our client and associate it with the connection timeout parameters.
        final HttpClient httpClient = new DefaultHttpClient(httpParameters);
        final HttpPost post = new HttpPost(url);
        // We must add the headers
        post.addHeader("sldeviceid", DEVICE_ID);
        post.addHeader("User-Agent", "Android");
        post.addHeader("Content-Type", "application/json");

        try {
            final HttpResponse response = httpClient.execute(post);
            final StatusLine status = response.getStatusLine();
            Log.i("--------->", "Got Response to disconnect!!!");

            if (status.getStatusCode() == 200) {
            	Log.i("--------->", "Response == OK!!!");
            } else {
                response.getEntity().getContent().close();
                throw new IOException(status.getReasonPhrase());
            }
        } catch (final ClientProtocolException e) { //Disconnect regardless of what happens
        } catch (final IOException e) {
        }

	}

	/**
	 * Buffers the whole body as a string. A null stream yields "". A declared length above
	 * Integer.MAX_VALUE is refused, while an unknown length of -1 passes. The charset comes from
	 * getContentCharSet, with UTF-8 as the fallback. The IllegalArgumentException cases are
	 * unchecked, so the poll loop's IOException handlers do not catch them.
	 */
	private String getResponseBody(final HttpEntity entity) throws IOException, ParseException {
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}
		final InputStream instream = entity.getContent();
		if (instream == null) {
			return "";
		}
		if (entity.getContentLength() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(
				"HTTP entity too large to be buffered in memory");
		}
		String charset = getContentCharSet(entity);
		if (charset == null) {
			charset = "UTF-8";
		}
		final Reader reader = new InputStreamReader(instream, charset);
		final StringBuilder buffer = new StringBuilder();
		try {
			// Reads in 1024-char chunks until read returns -1. The finally closes the reader and,
			// with it, the entity stream.
			final char[] tmp = new char[1024];
			int l;
			while ((l = reader.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
		} finally {
			reader.close();
		}
		return buffer.toString();
	}

	/**
	 * Returns the charset parameter of the first Content-Type element, so "application/json;
	 * charset=ISO-8859-1" gives "ISO-8859-1". A missing header, no elements or no charset
	 * parameter gives null.
	 */
	public String getContentCharSet(final HttpEntity entity) throws ParseException {

		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		String charset = null;
		if (entity.getContentType() != null) {
			final HeaderElement values[] = entity.getContentType().getElements();
			if (values.length > 0) {
				final NameValuePair param = values[0].getParameterByName("charset");
				if (param != null) {
					charset = param.getValue();
				}
			}
		}
		return charset;
	}
}
