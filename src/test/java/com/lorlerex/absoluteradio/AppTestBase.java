package com.lorlerex.absoluteradio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.TvStandIn;
import standin.TwitterStandIn;

/**
 * Runs each test against fresh TV and Twitter stand-ins on 127.0.0.1, with the settings pointed
 * at them and Wi-Fi on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Application app;
	protected TvStandIn tv;
	protected TwitterStandIn twitter;
	protected InitialActivity initial;
	protected ActivityController<MainActivity> mainController;
	/**
	 * Controllers are kept in start order, and sendToInitial treats the first one as the chooser,
	 * so InitialActivity must be started first.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();

	@Before
	public void startStandIns() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// TvApiCalls sends this value as the sldeviceid header.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
		// The API base ends with / because TwitterThread and TwitterTransaction append their paths
		// to it directly.
		preferences().edit().putString("discoveryAddress", "127.0.0.1").putString("twitterApiUrl", "http://127.0.0.1:8090/").commit();
		setWifi(true);
		tv = TvStandIn.start();
		twitter = TwitterStandIn.start();
	}

	@After
	public void stopAll() {
		// Going in reverse closes later screens before the chooser that launched them.
		for (int i = controllers.size() - 1; i >= 0; i--) {
			controllers.get(i).pause().stop().destroy();
		}
		tv.stop();
		twitter.stop();
	}

	protected SharedPreferences preferences() {
		return app.getSharedPreferences("absoluteRadioPreferences", Context.MODE_PRIVATE);
	}

	protected void rememberTv(String name, String address) {
		app.getSharedPreferences("storedTVPreferences", Context.MODE_PRIVATE).edit().putString("storedTVName", name).putString("storedTVAddress", address).commit();
	}

	protected void setWifi(boolean on) throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The connection info below is set the same way whether Wi-Fi is turned on or off.
		wifi.setWifiEnabled(on);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] { 10, 0, 0, 5 }));
		shadowOf(wifi).setConnectionInfo(info);
	}

	protected <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
		// setup drives create, start and resume, so the activity is resumed on return.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		return controller;
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		return controller(type, intent).get();
	}

	/** Hands an intent to the chooser, as its singleTask launch mode does. */
	protected void sendToInitial(Intent intent) {
		((ActivityController<?>) controllers.get(0)).newIntent(intent);
		// The looper is pumped so that work posted by onNewIntent runs before the test goes on.
		idle();
	}

	protected InitialActivity startInitial() {
		initial = start(InitialActivity.class, null);
		idle();
		return initial;
	}

	protected void idle() {
		// Advances the main looper's clock by 100 ms and runs the posted and delayed tasks that
		// fall due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 15 seconds and pumps the looper each time, because
		// background threads report by posting to the main thread; on timeout, the last toast goes
		// into the failure message.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what + " (last toast: " + ShadowToast.getTextOfLatestToast() + ")");
			}
			Thread.sleep(20);
			idle();
		}
	}

	protected LinearLayout tvRows() {
		return initial.findViewById(R.id.layoutTVs);
	}

	protected String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Taps the remembered stand-in TV on the chooser and opens the main screen it asks for, once
	 * the TV's first message shows.
	 */
	protected MainActivity connect() throws InterruptedException {
		// The rest of connect relies on this remembered TV being the first row in the chooser.
		rememberTv(TvStandIn.FRIENDLY_NAME, "127.0.0.1");
		startInitial();
		tvRows().getChildAt(0).findViewById(R.id.tvLeftLayout).performClick();
		// Robolectric records a started activity instead of launching it, so the test waits for
		// the intent and then builds MainActivity from it by hand.
		waitFor("MainActivity to be started", () -> shadowOf(initial).peekNextStartedActivity() != null);
		mainController = controller(MainActivity.class, shadowOf(initial).getNextStartedActivity());
		MainActivity main = mainController.get();
		// A non-empty song title shows that the TV's first message has reached the screen.
		waitFor("the track", () -> !text(main, R.id.textViewSongTitle).isEmpty());
		return main;
	}
}
