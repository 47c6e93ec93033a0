package com.lorlerex.absoluteradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.TvStandIn;

public class InitialActivityTest extends AppTestBase {

	private String row(int index) {
		View row = tvRows().getChildAt(index);
		return ((TextView) row.findViewById(R.id.tvNameTextView)).getText() + " "
				+ ((TextView) row.findViewById(R.id.tvAddressTextView)).getText();
	}

	private int tick(int index) {
		ImageView tick = (ImageView) ((LinearLayout) tvRows().getChildAt(index)).getChildAt(1);
		return shadowOf(tick.getBackground()).getCreatedFromResId();
	}

	@Test
	public void startShowsTheChooserWithTheRememberedTv() {
		rememberTv("Bedroom TV", "127.0.0.2");
		startInitial();
		assertEquals(View.VISIBLE, initial.findViewById(R.id.chooseTextView).getVisibility());
		assertEquals(1, tvRows().getChildCount());
		assertEquals("Bedroom TV 127.0.0.2", row(0));
		assertEquals(R.drawable.button_right_pressed, tick(0));
	}

	@Test
	public void theTickRemembersAndForgetsATv() {
		rememberTv("Bedroom TV", "127.0.0.2");
		startInitial();
		View tickView = ((LinearLayout) tvRows().getChildAt(0)).getChildAt(1);
		tickView.performClick();
		assertEquals(R.drawable.button_right_normal, tick(0));
		assertTrue(app.getSharedPreferences("storedTVPreferences", Context.MODE_PRIVATE).getAll().isEmpty());
		tickView.performClick();
		assertEquals(R.drawable.button_right_pressed, tick(0));
		assertEquals("Bedroom TV", app.getSharedPreferences("storedTVPreferences", Context.MODE_PRIVATE).getString("storedTVName", null));
	}

	@Test
	public void searchListsTheStandInTvOnceAndNeedsWifi() throws Exception {
		startInitial();
		setWifi(false);
		initial.findViewById(R.id.buttonSearch).performClick();
		assertEquals("Please check your WiFi connection", ShadowToast.getTextOfLatestToast());
		setWifi(true);
		initial.findViewById(R.id.buttonSearch).performClick();
		waitFor("the TV to be listed", () -> tvRows().getChildCount() > 0);
		Thread.sleep(3500);
		idle();
		assertEquals(1, tvRows().getChildCount());
		assertEquals(TvStandIn.FRIENDLY_NAME + " 127.0.0.1", row(0));
	}

	@Test
	public void connectingOpensTheMainScreenWithTheTvsTrack() throws Exception {
		MainActivity main = connect();
		assertEquals("127.0.0.1", preferences().getString("tvIpAddress", null));
		assertEquals("Paper Lanterns", text(main, R.id.textViewSongTitle));
		assertEquals("The Quiet Harbour", text(main, R.id.textViewSongWriter));
	}

	@Test
	public void aTvAnsweringAnErrorGivesAToast() throws Exception {
		HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
		broken.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		broken.start();
		try {
			rememberTv("Broken TV", "127.0.0.2");
			startInitial();
			tvRows().getChildAt(0).findViewById(R.id.tvLeftLayout).performClick();
			waitFor("the toast", () -> "Connection to TV failed".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(null, shadowOf(initial).getNextStartedActivity());
		} finally {
			broken.stop(0);
		}
	}

	@Test
	public void aDroppedLinkIsRetriedAndAStationCommandReconnects() throws Exception {
		MainActivity main = connect();
		tv.stop();
		// The poll fails, the retry finds no TV
		waitFor("the failed retry", () -> "Connection to TV failed".equals(ShadowToast.getTextOfLatestToast()));
		// A reconnection asked for while Wi-Fi is off does not stop later ones
		setWifi(false);
		main.onHorizontalElementClicked(1);
		waitFor("the Wi-Fi toast", () -> "Please check your WiFi connection".equals(ShadowToast.getTextOfLatestToast()));
		setWifi(true);
		tv = TvStandIn.start();
		main.onHorizontalElementClicked(2);
		waitFor("the reconnection", () -> tv.devices().contains("phone-1"));
	}

	@Test
	public void disconnectEndsTheLink() throws Exception {
		connect();
		assertEquals("[phone-1]", tv.devices().toString());
		sendToInitial(new Intent(app, InitialActivity.class).putExtra("message", "disconnect"));
		waitFor("the TV to drop the device", () -> tv.devices().isEmpty());
	}
}
