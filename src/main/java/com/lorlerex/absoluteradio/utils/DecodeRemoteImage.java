/*
 * Fetches one image off the UI thread: doInBackground opens the first URL argument, decodes the
 * stream into a Bitmap and closes the stream, leaving subclasses only the result.
 */
package com.lorlerex.absoluteradio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at the given URL and decodes it. The result is null on any failure; callers
 * override onPostExecute to show it.
 */
public class DecodeRemoteImage extends AsyncTask<String, Void, Bitmap> {

	@Override
	protected Bitmap doInBackground(final String... url) {
		try {
			final InputStream inputStream = new URL(url[0]).openStream();
			try {
				return BitmapFactory.decodeStream(inputStream);
			} finally {
				inputStream.close();
			}
		} catch (final Exception e) {
			// A bad URL, a network error and undecodable data all end here, so onPostExecute must
			// accept null.
			return null;
		}
	}
}
