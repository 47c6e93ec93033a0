package com.lorlerex.absoluteradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.lorlerex.absoluteradio.utils.CustomHorizontalScrollView;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;


public class SettingsActivityTest extends AppTestBase {

	@Test
	public void menuOpensSettingsWhoseRowsShowAndChangeTheirSetting() throws Exception {
		rememberTv("Bedroom TV", "127.0.0.2");
		preferences().edit().putString("twitterToken", "t").putString("twitterScreenName", "RadioListener").commit();
		startInitial();
		initial.findViewById(R.id.buttonSearch).performClick();
		waitFor("the found TV", () -> tvRows().getChildCount() == 2);
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		SettingsActivity settings = start(SettingsActivity.class, shadowOf(main).getNextStartedActivity());

		assertEquals("OFF", text(settings, R.id.settingsAccelerometerStatusTextView));
		settings.findViewById(R.id.settingsAccelerometer).performClick();
		assertEquals("ON", text(settings, R.id.settingsAccelerometerStatusTextView));
		assertTrue(preferences().getBoolean("isAccelerometerEnabled", false));

		settings.findViewById(R.id.buttonLocateNewTv).performClick();
		Intent locate = shadowOf(settings).getNextStartedActivity();
		assertEquals("locateNewTelevision", locate.getStringExtra("message"));
		sendToInitial(locate);
		assertEquals(1, tvRows().getChildCount());
		assertEquals("Bedroom TV", text(initial, R.id.tvNameTextView));

		assertEquals("Bedroom TV Remembered", text(settings, R.id.settingsTvNameTextView) + " " + text(settings, R.id.settingsTvStatusTextView));
		settings.findViewById(R.id.settingsTV).performClick();
		assertEquals("No stored TV", text(settings, R.id.settingsTvNameTextView));
		assertFalse(app.getSharedPreferences("storedTVPreferences", Context.MODE_PRIVATE).contains("storedTVName"));

		assertEquals("@RadioListener", text(settings, R.id.settingsTwitterTextView));
		settings.findViewById(R.id.settingsTwitterAccount).performClick();
		assertEquals("Not logged in", text(settings, R.id.settingsTwitterTextView));
		assertFalse(preferences().contains("twitterToken"));
	}

	@Test
	public void aTiltSelectsTheNextStationOnlyWhenEnabled() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		MainActivity main = connect();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		// Switched on in settings while the main screen is paused
		mainController.pause();
		preferences().edit().putBoolean("isAccelerometerEnabled", true).commit();
		mainController.resume();
		assertEquals(1, shadowOf(sensors).getListeners().size());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, 0, 9.8f }).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { -9.8f, 0, 0 }).build());
		waitFor("the TV to switch", () -> tv.station() == 1);
		CustomHorizontalScrollView strip = (CustomHorizontalScrollView) ((LinearLayout) main.findViewById(R.id.horizontalContainer)).getChildAt(0);
		waitFor("the strip to move one tile", () -> {
			strip.computeScroll();
			return strip.getScrollX() == strip.getHeight();
		});
	}
}
