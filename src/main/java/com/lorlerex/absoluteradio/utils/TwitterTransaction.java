/*
 * Carries out one user action against Twitter with twitter4j, signing in first with three-legged
 * OAuth when no token is stored. startTransaction builds a client from the stored API base and the
 * consumer credentials, then goes to showDialog or signIn. signIn gets a request token off the UI
 * thread and shows the authorize page in a WebView dialog. When the page redirects to
 * CALLBACK_URL, the verifier is traded for an access token, which is stored before showDialog
 * opens. Every network step runs in a TwitterCall thread and returns through runOnUiThread.
 */
package com.lorlerex.absoluteradio.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlerex.absoluteradio.InitialActivity;
import com.lorlerex.absoluteradio.R;
import com.lorlerex.absoluteradio.objects.TwitterStatus;
import com.google.android.apps.analytics.easytracking.EasyTracker;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * One Twitter action of the user: a tweet pre-filled with message (index -1), or a reply, retweet
 * or favourite of the feed status at index. When no account is stored, the user signs in first
 * on Twitter's authorize page, shown in a WebView dialog.
 */
public class TwitterTransaction {

	/**
	 * Where the authorize page sends the browser once the user has approved the app.
	 */
	private static final String CALLBACK_URL = "absoluteradio://twitter-callback";

	private final Activity activity;
	private final int index;
	private final String message;
	private final SharedPreferences preferences;
	/**
	 * Set in startTransaction and shared by every TwitterCall, so startTransaction must run before
	 * anything else.
	 */
	private Twitter twitter;
	/**
	 * The base URL ending in /; it is read in startTransaction and reused by showSignInPage.
	 */
	private String apiUrl;

	public TwitterTransaction(final Activity activity, final int index, final String message) {
		this.activity = activity;
		this.index = index;
		this.message = message;
		preferences = activity.getSharedPreferences("absoluteRadioPreferences", Context.MODE_PRIVATE);
	}

	public void startTransaction() {
		// Read on each start, so the API base can be pointed at another server through
		// preferences.
		apiUrl = preferences.getString("twitterApiUrl", "https://api.twitter.com/");
		final String token = preferences.getString("twitterToken", null);
		final ConfigurationBuilder configuration = new ConfigurationBuilder()
				.setOAuthConsumerKey(InitialActivity.CONSUMER_KEY)
				.setOAuthConsumerSecret(InitialActivity.CONSUMER_SECRET)
				.setOAuthRequestTokenURL(apiUrl + "oauth/request_token")
				.setOAuthAccessTokenURL(apiUrl + "oauth/access_token")
				.setRestBaseURL(apiUrl + "1.1/");
		if (token != null) {
			// With a stored token pair the client acts as the user; without one it has only the
			// consumer credentials, which are enough to ask for a request token.
			configuration.setOAuthAccessToken(token)
					.setOAuthAccessTokenSecret(preferences.getString("twitterTokenSecret", null));
		}
		twitter = new TwitterFactory(configuration.build()).getInstance();
		// Only the token decides the path; twitterScreenName plays no part here.
		if (token == null) {
			signIn();
		} else {
			showDialog();
		}
	}

	private void signIn() {
		// With no dialog, a failure shows as a toast and success shows nothing; the outcome 0 is
		// never used.
		new TwitterCall(null, 0) {
			void call() throws TwitterException {
				// The network call stays on this worker thread, and the page is shown back on the
				// UI thread.
				final RequestToken requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						showSignInPage(requestToken);
					}
				});
			}
		}.start();
	}

	private void showSignInPage(final RequestToken requestToken) {
		final Dialog dialog = new Dialog(activity);
		final WebView webView = new WebView(activity);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				// Any other URL, such as the authorize page and its own links, loads normally in
				// the WebView.
				if (!url.startsWith(CALLBACK_URL)) {
					return false;
				}
				// The dialog closes before the token exchange, so a failure in the exchange can
				// only show as a toast.
				dialog.dismiss();
				final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				new TwitterCall(null, 0) {
					void call() throws TwitterException {
						final AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
						// All three keys go in one commit; startTransaction reads the token pair
						// next time and SettingsActivity reads the screen name.
						preferences.edit().putString("twitterToken", accessToken.getToken())
								.putString("twitterTokenSecret", accessToken.getTokenSecret())
								.putString("twitterScreenName", accessToken.getScreenName()).commit();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								showDialog();
							}
						});
					}
				}.start();
				// Returning true stops the WebView from trying to load the custom scheme itself.
				return true;
			}
		});
		dialog.setContentView(webView);
		dialog.show();
		// Built here: RequestToken's own URL ignores this configuration
		webView.loadUrl(apiUrl + "oauth/authorize?oauth_token=" + requestToken.getToken());
	}

	private void showDialog() {
		final Dialog dialog = new Dialog(activity);
		// -1 selects the plain tweet dialog; any other value is a position in InitialActivity's
		// status list.
		if (index == -1) {
			dialog.setContentView(R.layout.twitter_dialog_simple);
			final EditText editTextTweet = (EditText) dialog.findViewById(R.id.editTextTweet);
			editTextTweet.setText(message);
			dialog.findViewById(R.id.buttonTweet).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The text is read at tap time, so the user's edits to the pre-filled message
					// are what gets sent.
					final String tweet = editTextTweet.getText().toString();
					new TwitterCall(dialog, R.string.Sent) {
						void call() throws TwitterException {
							twitter.updateStatus(tweet);
						}
					}.start();
				}
			});
		} else {
			// The index must be valid for the status list, and an id that is not a number makes
			// parseLong throw here, before any dialog shows.
			final TwitterStatus status = InitialActivity.getTwitterStatusList().get(index);
			final long statusId = Long.parseLong(status.getId());
			dialog.setContentView(R.layout.twitter);
			final LinearLayout selectedLayout = (LinearLayout) dialog.findViewById(R.id.selectedTwitterFeedLayout);
			// The feed row is inflated into the dialog's holder, and only its status text is set.
			activity.getLayoutInflater().inflate(R.layout.twitter_feed_layout, selectedLayout);
			((TextView) selectedLayout.findViewById(R.id.statusTextView)).setText(status.getText());
			final EditText editTextMessage = (EditText) dialog.findViewById(R.id.editTextTwitterMessage);
			final Button commitButton = (Button) dialog.findViewById(R.id.buttonTwitterCommit);

			// Reply and Retweet share one commit button, and each tap rebinds its text and
			// listener, so the last choice made is the one committed.
			dialog.findViewById(R.id.buttonTwitterReply).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					trackEvent(R.string.GATwitterReply);
					editTextMessage.setVisibility(View.VISIBLE);
					commitButton.setVisibility(View.VISIBLE);
					commitButton.setText(R.string.SendTweet);
					commitButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							trackEvent(R.string.GATwitterSendReply);
							final String reply = editTextMessage.getText().toString();
							new TwitterCall(dialog, R.string.Sent) {
								void call() throws TwitterException {
									twitter.updateStatus(new StatusUpdate(reply).inReplyToStatusId(statusId));
								}
							}.start();
						}
					});
				}
			});
			dialog.findViewById(R.id.buttonTwitterRetweet).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					trackEvent(R.string.GATwitterRetweet);
					// A retweet carries no text, so the message box is hidden.
					editTextMessage.setVisibility(View.GONE);
					commitButton.setVisibility(View.VISIBLE);
					commitButton.setText(R.string.SendRetweet);
					commitButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							trackEvent(R.string.GATwitterSendRetweet);
							new TwitterCall(dialog, R.string.Retweeted) {
								void call() throws TwitterException {
									twitter.retweetStatus(statusId);
								}
							}.start();
						}
					});
				}
			});
			// Favourite sends at once with no commit step and reports R.string.Sent.
			dialog.findViewById(R.id.buttonTwitterFavorite).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					trackEvent(R.string.GATwitterFavorite);
					new TwitterCall(dialog, R.string.Sent) {
						void call() throws TwitterException {
							twitter.createFavorite(statusId);
						}
					}.start();
				}
			});
		}
		dialog.show();
	}

	private void trackEvent(final int label) {
		// Same label scheme as SettingsActivity: category Button, action Click, value 0.
		EasyTracker.getTracker().trackEvent("Button", "Click", activity.getResources().getString(label), 0);
	}

	/**
	 * A call to Twitter on a background thread. On success the dialog closes and the outcome is
	 * shown; an error is shown in the dialog's header, or as a toast when there is no dialog.
	 */
	private abstract class TwitterCall extends Thread {

		private final Dialog dialog;
		private final int outcome;

		TwitterCall(final Dialog dialog, final int outcome) {
			this.dialog = dialog;
			this.outcome = outcome;
		}

		abstract void call() throws TwitterException;

		@Override
		public void run() {
			try {
				call();
				if (dialog != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							dialog.dismiss();
							Toast.makeText(activity, outcome, Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (final TwitterException e) {
				// Twitter's own error text is preferred, with the exception message as a fallback
				// when the response carried none.
				final String error = e.getErrorMessage() != null ? e.getErrorMessage() : e.getMessage();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// The error stays in the open dialog so the user can retry, which needs
						// textViewTwitterDialogHeader in both dialog layouts.
						if (dialog != null) {
							((TextView) dialog.findViewById(R.id.textViewTwitterDialogHeader)).setText(error);
						} else {
							Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
	}
}
