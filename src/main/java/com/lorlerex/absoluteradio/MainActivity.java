/*
 * Drives the screen that controls a TV's radio over the network: a horizontal strip of eight
 * station images, the now-playing panel, a list of status rows and a contact form. onCreate reads
 * the saved TV address, builds TvApiCalls and defers drawing both panels until their containers
 * are laid out. Tapping a station tunes the TV and, through requestNewTwitterFeed, broadcasts a
 * request for that station's feed. The receiver registered in onResume then redraws the rows or
 * applies TV data parsed with Gson. The receiver, previousIndex and the accelerometer handler are
 * shared by these paths, and register/unregister calls are paired across onResume and onPause.
 */
package com.lorlerex.absoluteradio;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlerex.absoluteradio.objects.CurrentShow;
import com.lorlerex.absoluteradio.objects.CurrentTrack;
import com.lorlerex.absoluteradio.objects.ReceivedData;
import com.lorlerex.absoluteradio.objects.Station;
import com.lorlerex.absoluteradio.objects.TwitterStatus;
import com.lorlerex.absoluteradio.utils.AccelerometerHandler;
import com.lorlerex.absoluteradio.utils.CustomHorizontalScrollView;
import com.lorlerex.absoluteradio.utils.DecodeRemoteImage;
import com.lorlerex.absoluteradio.utils.TvApiCalls;
import com.lorlerex.absoluteradio.utils.TwitterTransaction;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends TrackedActivity implements CustomHorizontalScrollView.OnElementClickListener {

	/**
	 * Holds the raw densityDpi; multiResParam is that value divided by the 160 dpi baseline, used
	 * to scale pixel sizes.
	 */
	private float density = 0;
	private float multiResParam = 0;

	private SharedPreferences preferences;
	private BroadcastReceiver receiver;
	private TvApiCalls tvApiCalls;

	private String tvIpAddress;
	private ArrayList<TwitterStatus> twitterStatusList;
	private ReceivedData receivedData;

	private LinearLayout horizontalContainer, verticalContainer, contactFormLayout;

	private CustomHorizontalScrollView customHorizontalScrollView;

	/**
	 * True while the contact form is shown; toggled by showContactForm and cleared by
	 * onBackPressed.
	 */
	private boolean isContactOpen = false;

	private ImageView songThumbImageView;
	private TextView songTitleTextView, songArtistTextView, twitterFeedStatusTextView;

	private AccelerometerHandler accelerometerHandler;

	private DisplayMetrics metrics;
	/**
	 * Station index of the last feed request; starting at 0 means selecting station 0 first sends
	 * no broadcast.
	 */
	private int previousIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		preferences = getSharedPreferences("absoluteRadioPreferences", MODE_PRIVATE);
		// Falls back to the string "0" when no TV address has been saved.
		tvIpAddress = preferences.getString("tvIpAddress", "0");
		// Rows are drawn from this list, which comes from InitialActivity; each redraw reads
		// whatever it holds at that moment.
		twitterStatusList = InitialActivity.getTwitterStatusList();
		tvApiCalls = new TvApiCalls(tvIpAddress, this);

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.densityDpi;
		// For example a 240 dpi screen gives 240 / 160 = 1.5, so the 4-unit cell padding becomes 6
		// pixels.
		multiResParam = density / DisplayMetrics.DENSITY_DEFAULT;

		contactFormLayout = (LinearLayout) findViewById(R.id.contactFormLayout);
		horizontalContainer = (LinearLayout) findViewById(R.id.horizontalContainer);
		verticalContainer = (LinearLayout) findViewById(R.id.layoutTwitterFeeds);

		songThumbImageView = (ImageView) findViewById(R.id.imageViewSong);
		songTitleTextView = (TextView) findViewById(R.id.textViewSongTitle);
		songArtistTextView = (TextView) findViewById(R.id.textViewSongWriter);
		twitterFeedStatusTextView = (TextView) findViewById(R.id.twitterFeedStatusTextView);

		// The posted runnable runs after the container has been laid out, so getHeight and
		// getWidth return real sizes rather than 0.
		horizontalContainer.post(new Runnable() {
			public void run() {
				drawHorizontalScrollPanel();
			}
		});

		verticalContainer.post(new Runnable() {
			public void run() {
				// A feed update received after onResume may have drawn the rows already
				verticalContainer.removeAllViews();
				drawVerticalScrollPanel();
			}
		});

		// Created here but only registered in onResume, so broadcasts arrive only while the
		// activity is resumed.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				String action = intent.getAction();

				if (action.equals("com.lorlerex.absoluteradio.updateTwitterFeeds")) {
					verticalContainer.removeAllViews();
					drawVerticalScrollPanel();
				} else if (action.equals("com.lorlerex.absoluteradio.errorTwitterFeeds")) {
					// The error text replaces the loading message only while that status line is
					// still showing.
					if (twitterFeedStatusTextView.getVisibility() == View.VISIBLE) {
						twitterFeedStatusTextView.setText(R.string.ErrorLoadingTwitterFeeds);
					}
				} else if (action.equals("com.lorlerex.absoluteradio.updateTvData")) {
					handleIntentData(intent);
				}
			}
		};
	}

	protected void onResume() {
		if (receiver != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.lorlerex.absoluteradio.updateTwitterFeeds");
			filter.addAction("com.lorlerex.absoluteradio.errorTwitterFeeds");
			filter.addAction("com.lorlerex.absoluteradio.updateTvData");
			// On API 33 and above the receiver is registered as not exported, so only broadcasts
			// from this app reach it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(receiver, filter);
			}
		}
		// Stays null until drawHorizontalScrollPanel runs, so the first resume skips this and that
		// method registers the listener itself.
		if (accelerometerHandler != null)
			accelerometerHandler.registerListener();
		super.onResume();
	}

	protected void onPause() {
		if (receiver != null)
			unregisterReceiver(receiver);
		if (accelerometerHandler != null)
			accelerometerHandler.unregisterListener();
		super.onPause();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean retValue;

		// The menu key opens settings and consumes the event; any other key falls through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {

			Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			EasyTracker.getTracker().trackEvent("Button", "Click", getResources().getString(R.string.GASettings), 0);
			retValue = true;

		} else {

			retValue = super.onKeyDown(keyCode, event);
		}

		return retValue;
	}

	public void onBackPressed() {

		EasyTracker.getTracker().trackEvent("Button", "Click", getResources().getString(R.string.GABack), 0);

		// Back first closes an open contact form; only when it is closed does it ask for
		// confirmation to disconnect.
		if (isContactOpen) {

			findViewById(R.id.buttonContact).setBackgroundResource(R.drawable.button_contact_open);
			contactFormLayout.setVisibility(View.GONE);

			isContactOpen = false;

		} else {

			final MainActivity activity = this;

			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setTitle("Disconnect from TV");
			dlgAlert.setMessage("Are you sure you want to disconnect?");

			dlgAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Confirming hands control back to InitialActivity with the "disconnect"
					// message extra.
					Intent intent = new Intent(activity, InitialActivity.class);
					intent.putExtra("message", "disconnect");
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}
			});
			dlgAlert.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dlgAlert.setCancelable(true);
			dlgAlert.create().show();

		}
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see this one, then applies its data
		// like a broadcast would.
		setIntent(intent);
		handleIntentData(intent);
	}

	/**
	 * Parses the "receivedData" JSON extra into a ReceivedData and redraws the song panel only
	 * when that object and its getFn value are non-null; the parsed result replaces the field even
	 * when it is not drawn.
	 */
	private void handleIntentData(Intent intent) {
		Bundle myBundle = intent.getExtras();
		if (myBundle != null) {
			String receivedDataString = myBundle.getString("receivedData");
			Gson gson = new Gson();
			receivedData = gson.fromJson(receivedDataString, ReceivedData.class);
			if (receivedData != null && receivedData.getFn() != null)
				drawCurrentSongInfo();
		}
	}

	@Override
	public void onHorizontalElementClicked(int index) {
		EasyTracker.getTracker().trackEvent("Button", "Click",
				getResources().getString(R.string.GAHorizontalListViewElement), index);
		// Tells the TV to switch to the tapped station, then moves the feed to the same index.
		tvApiCalls.getRadio(index);
		requestNewTwitterFeed(index);
	}

	private void requestNewTwitterFeed(int index) {
		// A repeated index sends nothing; a new one broadcasts the request, clears the rows and
		// shows the loading text until updateTwitterFeeds arrives.
		if (index != previousIndex) {
			Intent intent = new Intent();
			intent.putExtra("twitterFeedIndex", index);
			intent.setAction("com.lorlerex.absoluteradio.changeTwitterFeeds");
			sendBroadcast(intent);
			verticalContainer.removeAllViews();
			twitterFeedStatusTextView.setText(R.string.LoadingTwitterFeeds);
			twitterFeedStatusTextView.setVisibility(View.VISIBLE);
		}
		// Updated in both cases, so the next call compares against the latest station.
		previousIndex = index;
	}

	public void shareSong(View v) {
		EasyTracker.getTracker().trackEvent("Button", "Click", getResources().getString(R.string.GAShareThisSong), 0);
		if (v.getId() == R.id.buttonShareThisSong) {
			String message = "";
			// Builds the text from what the panel shows: title "X" with artist "Y" gives Now
			// listening to "X" by Y #AbsoluteRadio; with no TV data yet the message stays empty.
			if (receivedData != null) {
				String trackTitle = songTitleTextView.getText().toString();
				String trackArtist = songArtistTextView.getText().toString();
				if (!trackTitle.equals("")) {
					message = "Now listening to \"";
					message += trackTitle;
					message += "\"";
				}
				if (!trackArtist.equals("")) {
					message += " by " + trackArtist;
				}
				message += " #AbsoluteRadio";
			}
			// Passes -1 as the index, whereas status rows pass their own row index.
			TwitterTransaction twitterTransaction = new TwitterTransaction(this, -1, message);
			twitterTransaction.startTransaction();
		}
	}

	public void showContactForm(View v) {
		if (v.getId() == R.id.buttonContact) {

			if (isContactOpen) {
				EasyTracker.getTracker().trackEvent("Button", "Click",
						getResources().getString(R.string.GACloseContactForm), 0);
				v.setBackgroundResource(R.drawable.button_contact_open);
				contactFormLayout.setVisibility(View.GONE);
				isContactOpen = false;
			} else {
				EasyTracker.getTracker().trackEvent("Button", "Click",
						getResources().getString(R.string.GAOpenContactForm), 0);
				v.setBackgroundResource(R.drawable.button_contact_close);
				contactFormLayout.setVisibility(View.VISIBLE);
				isContactOpen = true;
			}
		}
	}

	public void onContactClicked(View v) {

		String phoneNumber = getResources().getString(R.string.PhoneNumber);
		String smsNumber = getResources().getString(R.string.SmsNumber);

		switch (v.getId()) {

		// ACTION_CALL places the call directly instead of opening the dialer, which needs the
		// CALL_PHONE permission.
		case R.id.contactPhoneTextView:
			EasyTracker.getTracker().trackEvent("Button", "Click", getResources().getString(R.string.GAContactPhone), 0);
			Intent phoneIntent = new Intent(Intent.ACTION_CALL);
			phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
			startActivity(phoneIntent);
			break;

		case R.id.contactSmsTextView:
			EasyTracker.getTracker().trackEvent("Button", "Click", getResources().getString(R.string.GAContactSMS), 0);
			// Builds an sms: URI for the configured number and opens it in a messaging app.
			Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", smsNumber, null));
			startActivity(smsIntent);
			break;

		case R.id.contactEmailTextView:
			EasyTracker.getTracker().trackEvent("Button", "Click", getResources().getString(R.string.GAContactEmail), 0);
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { getResources().getString(R.string.EmailAddress) });
			// Wraps the send intent in a chooser so the user picks the mail app each time.
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			break;
		}
	}

	/**
	 * Reflects TV data on screen: scrolls the strip to the station, moves the feed to it, then
	 * fills the title, artist and thumbnail.
	 */
	private void drawCurrentSongInfo() {

		final Station station = receivedData.getStation();
		final CurrentTrack currentTrack = receivedData.getCurrentTrack();
		final CurrentShow currentShow = receivedData.getCurrentShow();

		String trackTitle = currentTrack.getTitle();
		String trackArtist = currentTrack.getArtist();
		String thumbnailUrl = currentTrack.getAlbumThumbnail();
		String showTitle = currentShow.getName();

		int stationId = station.getId();

		// The strip may not exist yet if TV data arrives before the posted draw has run.
		if (customHorizontalScrollView != null)
			customHorizontalScrollView.scrollToPosition(stationId);

		requestNewTwitterFeed(stationId);

		// With an empty track title the show name takes the title slot and the artist line is
		// cleared; for example no track during a talk show shows only the show name.
		if (!trackTitle.equals("")) {
			songTitleTextView.setText(trackTitle);
			songArtistTextView.setText(trackArtist);
		} else {
			songTitleTextView.setText(showTitle);
			songArtistTextView.setText("");
		}

		// An empty thumbnail URL shows the bundled logo; otherwise the image is fetched in the
		// background and set when it arrives.
		if (!thumbnailUrl.equals("")) {
			getRemoteImage(thumbnailUrl, songThumbImageView);
		} else {
			songThumbImageView.setImageResource(R.drawable.twitter_feed_logo);
		}

	}

	/**
	 * Builds eight square cells whose side equals the container height, loading
	 * stations/station_0.png through station_7.png from assets. The scroll view gets the cell
	 * width and the visible width, and reports taps back through onHorizontalElementClicked.
	 */
	private void drawHorizontalScrollPanel() {

		int height = horizontalContainer.getHeight();
		int width = height;

		customHorizontalScrollView = new CustomHorizontalScrollView(this, width, horizontalContainer.getWidth(), this);
		horizontalContainer.addView(customHorizontalScrollView);

		final LinearLayout container = new LinearLayout(this);
		container.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		container.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width, height);

		String baseUri = "stations/station_";

		for (int i = 0; i < 8; i++) {

			LinearLayout linearContainer = new LinearLayout(this);
			linearContainer.setLayoutParams(linearParams);
			linearContainer.setGravity(Gravity.CENTER);
			linearContainer.setOrientation(LinearLayout.VERTICAL);
			// Padding is scaled by the density factor so the gap looks the same on any screen.
			linearContainer.setPadding((int) (4 * multiResParam), (int) (4 * multiResParam), (int) (4 * multiResParam),
					(int) (4 * multiResParam));

			ImageView stationImageView = new ImageView(this);
			stationImageView.setLayoutParams(imageViewParams);

			String imageUri = baseUri + i + ".png";

			AssetManager manager = getAssets();
			try {
				InputStream inputStream = manager.open(imageUri);
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				stationImageView.setImageBitmap(bitmap);
				inputStream.close();
			} catch (IOException e) {
			}
			linearContainer.addView(stationImageView);
			container.addView(linearContainer);
		}

		customHorizontalScrollView.addView(container);

		// Created only once the strip exists, since the handler is bound to this scroll view; it
		// registers here because onResume may already have run while it was null.
		accelerometerHandler = new AccelerometerHandler(this, customHorizontalScrollView);
		accelerometerHandler.registerListener();

	}

	/**
	 * Inflates one row per status in list order and hides the status text when the list is
	 * non-empty. Each row's click opens a transaction for its index. The first status's profile
	 * image is then fetched and shared by every row.
	 */
	private void drawVerticalScrollPanel() {

		int listSize = twitterStatusList.size();

		if (listSize > 0 && twitterFeedStatusTextView.getVisibility() == View.VISIBLE)
			twitterFeedStatusTextView.setVisibility(View.GONE);

		for (int i = 0; i < listSize; i++) {

			TwitterStatus tStatus = twitterStatusList.get(i);

			// Copied to a final local so each click listener keeps its own row index.
			final int index = i;

			LinearLayout statusLinearLayout = (LinearLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.twitter_feed_layout, null);

			final MainActivity activity = this;

			statusLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EasyTracker.getTracker().trackEvent("Button", "Click",
							getResources().getString(R.string.GATwitterFeed), 0);
					TwitterTransaction twitterTransaction = new TwitterTransaction(activity, index, null);
					twitterTransaction.startTransaction();
				}
			});

			TextView statusTextView = (TextView) statusLinearLayout.findViewById(R.id.statusTextView);
			statusTextView.setText(tStatus.getText());

			verticalContainer.addView(statusLinearLayout);

		}

		if (listSize > 0) {
			TwitterStatus tStatus = twitterStatusList.get(0);
			String url = tStatus.getUser().getProfileImageUrl();
			// Swaps the small avatar suffix for a larger one; for example .../abc_normal.png
			// becomes .../abc_reasonably_small.png.
			url = url.replace("normal.png", "reasonably_small.png");
			getRemoteImage(url);
		}

	}

	/**
	 * Sets the fetched bitmap on child 0 of every row, which must be an ImageView; rows added or
	 * removed before the download finishes are covered by the count at that moment, and a null
	 * bitmap leaves them unchanged.
	 */
	private void getRemoteImage(final String url) {

		DecodeRemoteImage getRemoteImage = new DecodeRemoteImage() {

			protected void onPostExecute(Bitmap result) {

				if (result != null) {
					for (int i = 0; i < verticalContainer.getChildCount(); i++) {
						LinearLayout linearLayout = (LinearLayout) verticalContainer.getChildAt(i);
						ImageView imageView = (ImageView) linearLayout.getChildAt(0);
						imageView.setImageBitmap(result);
					}
				}
			}
		};

		getRemoteImage.execute(url);

	}

	/**
	 * Fetches into a single given view, leaving its current image in place if the download returns
	 * null.
	 */
	private void getRemoteImage(final String url, final ImageView imageView) {

		DecodeRemoteImage getRemoteImage = new DecodeRemoteImage() {

			protected void onPostExecute(Bitmap result) {

				if (result != null) {
					imageView.setImageBitmap(result);
				}
			}
		};

		getRemoteImage.execute(url);

	}

}
