/*
 * Shows and edits three stored settings on one screen: the accelerometer flag and Twitter account
 * in absoluteRadioPreferences, and the remembered TV in storedTVPreferences. onCreate binds the
 * views and paints them once through showSettings. It then wires each row so that a tap changes
 * storage, logs an analytics event and repaints from storage again. The last button opens
 * InitialActivity with a locateNewTelevision message and changes nothing here.
 */
package com.lorlerex.absoluteradio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

/**
 * Settings: the accelerometer switch, the remembered TV, the Twitter account, and a way back to
 * the TV chooser to locate a new TV. A tap on a row switches or forgets its setting.
 */
public class SettingsActivity extends TrackedActivity {

	/**
	 * Two separate preference files, both opened in onCreate before any listener can run.
	 */
	private SharedPreferences preferences, storedTvPreferences;
	private TextView accelerometerStatusTextView, tvNameTextView, tvStatusTextView, twitterTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

		// Both files must be loaded before the first showSettings call below reads them.
		preferences = getSharedPreferences("absoluteRadioPreferences", MODE_PRIVATE);
		storedTvPreferences = getSharedPreferences("storedTVPreferences", MODE_PRIVATE);
		accelerometerStatusTextView = (TextView) findViewById(R.id.settingsAccelerometerStatusTextView);
		tvNameTextView = (TextView) findViewById(R.id.settingsTvNameTextView);
		tvStatusTextView = (TextView) findViewById(R.id.settingsTvStatusTextView);
		twitterTextView = (TextView) findViewById(R.id.settingsTwitterTextView);
		showSettings();

		findViewById(R.id.settingsAccelerometer).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The stored flag defaults to false, so on a fresh install the first tap turns it
				// on.
				boolean isEnabled = !preferences.getBoolean("isAccelerometerEnabled", false);
				preferences.edit().putBoolean("isAccelerometerEnabled", isEnabled).commit();
				trackEvent(isEnabled ? R.string.GAEnableAccelerometer : R.string.GADisableAccelerometer);
				showSettings();
			}
		});

		findViewById(R.id.settingsTV).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both keys are removed in one commit; showSettings then gets its "0" default for
				// the name and shows NoStoredTv.
				storedTvPreferences.edit().remove("storedTVName").remove("storedTVAddress").commit();
				trackEvent(R.string.GAForgetTv);
				showSettings();
			}
		});

		findViewById(R.id.settingsTwitterAccount).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With twitterToken gone, the next TwitterTransaction.startTransaction goes
				// through sign-in again; with twitterScreenName gone, showSettings shows
				// NotLoggedIn.
				preferences.edit().remove("twitterToken").remove("twitterTokenSecret").remove("twitterScreenName").commit();
				trackEvent(R.string.GAForgetTwitterAccount);
				showSettings();
			}
		});

		findViewById(R.id.buttonLocateNewTv).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				trackEvent(R.string.GALocateNewTv);
				Intent intent = new Intent(SettingsActivity.this, InitialActivity.class);
				intent.putExtra("message", "locateNewTelevision");
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		});
	}

	/**
	 * Every value is read back from storage rather than from the views, so calling this after each
	 * edit keeps the screen matched to what was committed.
	 */
	private void showSettings() {
		accelerometerStatusTextView.setText(preferences.getBoolean("isAccelerometerEnabled", false) ? R.string.ON : R.string.OFF);

		// "0" is the default that stands for no stored name.
		String storedName = storedTvPreferences.getString("storedTVName", "0");
		if (!storedName.equals("0")) {
			tvNameTextView.setText(storedName);
			tvStatusTextView.setText(R.string.Remembered);
		} else {
			tvNameTextView.setText(R.string.NoStoredTv);
			tvStatusTextView.setText("");
		}

		String screenName = preferences.getString("twitterScreenName", null);
		if (screenName != null) {
			// For example, a stored name radiofan shows as @radiofan.
			twitterTextView.setText("@" + screenName);
		} else {
			twitterTextView.setText(R.string.NotLoggedIn);
		}
	}

	/**
	 * Every event here uses category Button, action Click, the resource string as its label and
	 * value 0.
	 */
	private void trackEvent(int label) {
		EasyTracker.getTracker().trackEvent("Button", "Click", getResources().getString(label), 0);
	}
}
