/*
 * Turns sideways tilts of the device into single scroll-and-open calls on a
 * CustomHorizontalScrollView. Each accelerometer reading becomes a tilt angle, and a swing of more
 * than 0.5 rad from the last centered angle fires one scroll. After that, the device must come
 * back into the centered band before another scroll can fire. Listening starts only through
 * registerListener, and only if the stored preference allows it.
 */
package com.lorlerex.absoluteradio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

public class AccelerometerHandler implements SensorEventListener  {

    private Context context;

    private final SensorManager sensorManager;

    private final Sensor accelerometer;

    private CustomHorizontalScrollView customHorizontalScrollView;

    private boolean hasCentered = true;

    double prevAngle = 0;

    long app_clock;

    public AccelerometerHandler(final Context context,
    		final CustomHorizontalScrollView customHorizontalScrollView) {
        super();

        this.context = context;
        this.customHorizontalScrollView = customHorizontalScrollView;

        sensorManager = (SensorManager) context.getSystemService(
                Context.SENSOR_SERVICE);

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

	@Override
	public void onSensorChanged(SensorEvent event) {

		final double vectorsum = Math.sqrt((event.values[1] * event.values[1])
	    		+ (event.values[2] * event.values[2]));

		// atan2 of the y/z magnitude against x gives a value from 0 to π rad, which is about π/2
		// when x is near zero.
		final double angleinrad = Math.abs(Math.atan2(vectorsum, event.values[0]));

		// The device is considered centered while the tilt stays in this range
		if (angleinrad >= 1.16 && angleinrad <= 1.84) {
			hasCentered = true;
			prevAngle = angleinrad;
		}

		// Inside the band prevAngle was just set, so the delta is 0; outside it, the delta is
		// measured from the last centered angle. For example, last centered 1.20 and now 0.60
		// gives -0.60, which scrolls right. Before any centered reading prevAngle is 0, so a first
		// reading of 0.8 scrolls left.
		double dangleinrad = angleinrad - prevAngle;

		if (hasCentered && dangleinrad < -0.5) {
			hasCentered = false;
			speed1ToRight();
		} else if (hasCentered && dangleinrad > 0.5) {
			hasCentered = false;
			speed1ToLeft();
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public void registerListener() {
		// The preference defaults to false, so nothing is registered until it has been set to
		// true.
		final SharedPreferences preferences = context.getSharedPreferences("absoluteRadioPreferences", Context.MODE_PRIVATE);
    	final boolean isAccelerometerEnabled = preferences.getBoolean("isAccelerometerEnabled", false);
		if (isAccelerometerEnabled) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			app_clock = SystemClock.uptimeMillis();
		}
	}

	public void unregisterListener() {
	    sensorManager.unregisterListener(this);
	}

    private void speed1ToLeft() {
    	customHorizontalScrollView.scrollToLeftAndOpen(1);
    }

    private void speed1ToRight() {
    	customHorizontalScrollView.scrollToRightAndOpen(1);
    }

}
