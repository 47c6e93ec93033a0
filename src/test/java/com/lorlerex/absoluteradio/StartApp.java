package com.lorlerex.absoluteradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TvStandIn;
import standin.TwitterStandIn;

/**
 * Starts the app as its launcher does, under Robolectric, against the TV and Twitter stand-ins on
 * 127.0.0.1, and prints what the first screen shows. Run by README's start command; surefire's
 * default pattern leaves it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("absoluteRadioPreferences", Context.MODE_PRIVATE).edit().putString("discoveryAddress", "127.0.0.1")
				.putString("twitterApiUrl", "http://127.0.0.1:8090/").commit();
		TvStandIn tv = TvStandIn.start();
		TwitterStandIn twitter = TwitterStandIn.start();
		try {
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("== " + launcher.getSimpleName() + " shows:");
			print(activity.getWindow().getDecorView());
		} finally {
			tv.stop();
			twitter.stop();
		}
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println("  " + ((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
