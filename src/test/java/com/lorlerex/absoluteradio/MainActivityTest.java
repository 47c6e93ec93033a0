package com.lorlerex.absoluteradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlerex.absoluteradio.utils.CustomHorizontalScrollView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends AppTestBase {

	private MainActivity startMain() {
		startInitial();
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
		idle();
		return main;
	}

	private void sendTvData(String title, String artist, String thumbnail, int station) {
		app.sendBroadcast(new Intent(InitialActivity.UPDATE_APP_DATA).putExtra("receivedData",
				"{\"fn\":\"getRadio\",\"playState\":\"playing\",\"station\":{\"id\":" + station + ",\"name\":\"S\"},"
						+ "\"currentTrack\":{\"title\":\"" + title + "\",\"artist\":\"" + artist + "\",\"albumThumbnail\":\"" + thumbnail + "\"},"
						+ "\"currentShow\":{\"name\":\"Night Show\"}}"));
		idle();
	}

	private String feed(MainActivity main) {
		LinearLayout rows = main.findViewById(R.id.layoutTwitterFeeds);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			texts.append(((TextView) rows.getChildAt(i).findViewById(R.id.statusTextView)).getText()).append('|');
		}
		return texts.toString();
	}

	private static void touch(View view, int action, float x, long time) {
		MotionEvent event = MotionEvent.obtain(0, time, action, x, 40, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void tvDataShowsTrackOrShowAndThumbnailOrLogo() {
		MainActivity main = startMain();
		sendTvData("Grey Skies", "Static Bloom", "", 0);
		assertEquals("Grey Skies", text(main, R.id.textViewSongTitle));
		assertEquals("Static Bloom", text(main, R.id.textViewSongWriter));
		ImageView thumbnail = main.findViewById(R.id.imageViewSong);
		assertEquals(R.drawable.twitter_feed_logo, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
		sendTvData("", "Nobody", "", 0);
		assertEquals("Night Show", text(main, R.id.textViewSongTitle));
		assertEquals("", text(main, R.id.textViewSongWriter));
	}

	@Test
	public void contactFormOpensClosesAndStartsIntents() {
		MainActivity main = startMain();
		View button = main.findViewById(R.id.buttonContact);
		View form = main.findViewById(R.id.contactFormLayout);
		button.performClick();
		assertEquals(View.VISIBLE, form.getVisibility());
		assertEquals(R.drawable.button_contact_close, shadowOf(button.getBackground()).getCreatedFromResId());
		main.findViewById(R.id.contactPhoneTextView).performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:" + main.getString(R.string.PhoneNumber), call.getAction() + " " + call.getData());
		main.findViewById(R.id.contactSmsTextView).performClick();
		assertEquals("sms:" + main.getString(R.string.SmsNumber), shadowOf(main).getNextStartedActivity().getData().toString());
		main.findViewById(R.id.contactEmailTextView).performClick();
		Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(main.getString(R.string.EmailAddress), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		button.performClick();
		assertEquals(View.GONE, form.getVisibility());
		assertEquals(R.drawable.button_contact_open, shadowOf(button.getBackground()).getCreatedFromResId());
		// Analytics stand-in records each event
		assertTrue(ShadowLog.getLogsForTag("EasyTracker").stream().anyMatch(log -> log.msg.equals("Button/Click/Open contact form/0")));
	}

	@Test
	public void backClosesTheFormElseAsksAndDisconnects() {
		MainActivity main = startMain();
		main.findViewById(R.id.buttonContact).performClick();
		main.onBackPressed();
		assertEquals(View.GONE, main.findViewById(R.id.contactFormLayout).getVisibility());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(InitialActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("disconnect", intent.getStringExtra("message"));
	}

	@Test
	public void tappingATileSwitchesTheTvsStation() throws Exception {
		MainActivity main = connect();
		// At station 0 the second tile lies right of the centred one
		CustomHorizontalScrollView strip = (CustomHorizontalScrollView) ((LinearLayout) main.findViewById(R.id.horizontalContainer)).getChildAt(0);
		touch(strip, MotionEvent.ACTION_DOWN, 240, SystemClock.uptimeMillis());
		touch(strip, MotionEvent.ACTION_UP, 240, SystemClock.uptimeMillis());
		waitFor("the TV to switch", () -> tv.station() == 1);
		waitFor("the station's show", () -> text(main, R.id.textViewSongTitle).equals("Disco Hour"));
		assertTrue(ShadowLog.getLogsForTag("EasyTracker").stream().anyMatch(log -> log.msg.equals("Button/Click/Station/1")));
	}

	@Test
	public void aDragReleasesOntoACentredTile() throws Exception {
		MainActivity main = startMain();
		CustomHorizontalScrollView strip = (CustomHorizontalScrollView) ((LinearLayout) main.findViewById(R.id.horizontalContainer)).getChildAt(0);
		int tile = strip.getHeight();
		long time = SystemClock.uptimeMillis();
		touch(strip, MotionEvent.ACTION_DOWN, 200, time);
		touch(strip, MotionEvent.ACTION_MOVE, 150, time + 1000);
		touch(strip, MotionEvent.ACTION_MOVE, 100, time + 2000);
		touch(strip, MotionEvent.ACTION_UP, 100, time + 3000);
		int dragged = strip.getScrollX();
		assertTrue(dragged % tile != 0);
		// computeScroll is what each drawn frame calls while a smooth scroll runs
		waitFor("a centred tile", () -> {
			strip.computeScroll();
			return strip.getScrollX() % tile == 0;
		});
		assertEquals((dragged / tile + 1) * tile, strip.getScrollX());
	}

	@Test
	public void theFeedFollowsTheStation() throws Exception {
		MainActivity main = startMain();
		waitFor("station 0's feed", () -> feed(main).equals("Tickets for the summer session go on sale Friday.|"
				+ "Which song gets you out of bed? Tell us.|Good morning! Breakfast Live is on air now.|"));
		assertEquals(View.GONE, main.findViewById(R.id.twitterFeedStatusTextView).getVisibility());
		sendTvData("Neon Avenue", "Synth Parade", "", 2);
		waitFor("station 2's feed", () -> feed(main).equals("Big Hair Mornings is back tomorrow.|Neon Avenue is the most played song this week.|"));
		twitter.stop();
		sendTvData("Grey Skies", "Static Bloom", "", 3);
		waitFor("the error", () -> text(main, R.id.twitterFeedStatusTextView).equals(main.getString(R.string.ErrorLoadingTwitterFeeds)));
		assertEquals("", feed(main));
	}

	@Test
	public void aFeedUpdateBeforeTheFirstLayoutDrawsEachRowOnce() throws Exception {
		startInitial();
		waitFor("the feed", () -> InitialActivity.getTwitterStatusList().size() == 3);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class))
				.create().start().resume();
		app.sendBroadcast(new Intent(InitialActivity.UPDATE_TWITTER_FEEDS));
		controller.visible();
		idle();
		assertEquals(3, ((LinearLayout) controller.get().findViewById(R.id.layoutTwitterFeeds)).getChildCount());
		controller.pause().stop().destroy();
	}
}
