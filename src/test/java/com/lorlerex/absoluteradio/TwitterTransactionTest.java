package com.lorlerex.absoluteradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TwitterStandIn;

public class TwitterTransactionTest extends AppTestBase {

	private MainActivity startMain() throws InterruptedException {
		startInitial();
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
		waitFor("the feed", () -> ((LinearLayout) main.findViewById(R.id.layoutTwitterFeeds)).getChildCount() == 3);
		return main;
	}

	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Plays the browser on the sign-in page: fetches it and hands its redirect to the WebView's client. */
	private void signIn() throws Exception {
		waitFor("the sign-in page", () -> ShadowDialog.getLatestDialog() != null && webView(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
		WebView webView = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location")));
	}

	private Dialog dialogWith(int id) throws InterruptedException {
		waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ShadowDialog.getLatestDialog();
	}

	private void sendAndExpect(Dialog dialog, int button, String toast) throws InterruptedException {
		dialog.findViewById(button).performClick();
		waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void theFirstActionSignsInAndTheNextDoesNot() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.buttonShareThisSong).performClick();
		signIn();
		dialogWith(R.id.editTextTweet).dismiss();
		assertEquals(TwitterStandIn.LISTENER, preferences().getString("twitterScreenName", null));
		assertTrue(preferences().getString("twitterToken", null) != null);
		ShadowDialog.reset();
		main.findViewById(R.id.buttonShareThisSong).performClick();
		idle();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.editTextTweet) != null);
	}

	@Test
	public void shareThisSongTweetsTheTrackAndEmptyIsRefused() throws Exception {
		MainActivity main = startMain();
		app.sendBroadcast(new Intent(InitialActivity.UPDATE_APP_DATA).putExtra("receivedData", "{\"fn\":\"getRadio\",\"station\":{\"id\":0},"
				+ "\"currentTrack\":{\"title\":\"Neon Avenue\",\"artist\":\"Synth Parade\",\"albumThumbnail\":\"\"},\"currentShow\":{\"name\":\"\"}}"));
		idle();
		main.findViewById(R.id.buttonShareThisSong).performClick();
		signIn();
		Dialog dialog = dialogWith(R.id.editTextTweet);
		EditText tweet = dialog.findViewById(R.id.editTextTweet);
		assertEquals("Now listening to \"Neon Avenue\" by Synth Parade #AbsoluteRadio", tweet.getText().toString());
		sendAndExpect(dialog, R.id.buttonTweet, "Sent");
		assertEquals(tweet.getText().toString(), twitter.timeline(TwitterStandIn.LISTENER).get(0).text);

		main.findViewById(R.id.buttonShareThisSong).performClick();
		Dialog empty = dialogWith(R.id.editTextTweet);
		((EditText) empty.findViewById(R.id.editTextTweet)).setText("");
		empty.findViewById(R.id.buttonTweet).performClick();
		TextView header = empty.findViewById(R.id.textViewTwitterDialogHeader);
		waitFor("the refusal", () -> header.getText().toString().equals("Missing required parameter: status."));
		assertTrue(empty.isShowing());
		assertEquals(1, twitter.timeline(TwitterStandIn.LISTENER).size());
	}

	@Test
	public void aFeedRowCanBeRepliedToRetweetedAndFavourited() throws Exception {
		MainActivity main = startMain();
		LinearLayout rows = main.findViewById(R.id.layoutTwitterFeeds);
		TwitterStandIn.Status status = twitter.timeline("MainStationRadio").get(1);
		rows.getChildAt(1).performClick();
		signIn();
		Dialog dialog = dialogWith(R.id.buttonTwitterReply);
		assertEquals(status.text, ((TextView) dialog.findViewById(R.id.statusTextView)).getText().toString());
		dialog.findViewById(R.id.buttonTwitterReply).performClick();
		((EditText) dialog.findViewById(R.id.editTextTwitterMessage)).setText("Radio on, always");
		sendAndExpect(dialog, R.id.buttonTwitterCommit, "Sent");
		TwitterStandIn.Status reply = twitter.timeline(TwitterStandIn.LISTENER).get(0);
		assertEquals("Radio on, always", reply.text);
		assertEquals(Long.valueOf(status.id), reply.inReplyTo);

		rows.getChildAt(1).performClick();
		dialog = dialogWith(R.id.buttonTwitterRetweet);
		dialog.findViewById(R.id.buttonTwitterRetweet).performClick();
		sendAndExpect(dialog, R.id.buttonTwitterCommit, "Retweeted");
		assertEquals(1, status.retweetCount);

		rows.getChildAt(1).performClick();
		dialog = dialogWith(R.id.buttonTwitterFavorite);
		sendAndExpect(dialog, R.id.buttonTwitterFavorite, "Sent");
		assertTrue(status.favorited);
	}
}
