package com.lorlerex.absoluteradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
		assertTrue(app.getSharedPreferences("storedTVPreferences", 0).getAll().isEmpty());
		tickView.performClick();
		assertEquals(R.drawable.button_right_pressed, tick(0));
		assertEquals("Bedroom TV", app.getSharedPreferences("storedTVPreferences", 0).getString("storedTVName", null));
	}
}
