/*
 * Lets the user find televisions on the local network, keep one as remembered, and open a
 * connection to the chosen one. In the background it also fetches Twitter statuses and announces
 * them by broadcast. Discovery results, reconnection requests and feed changes all arrive through
 * one broadcast receiver, registered in onCreate and unregistered in onDestroy. A connection runs
 * as a Connect task: each progress value is rebroadcast as sticky UPDATE_APP_DATA, and on success
 * MainActivity is opened. Static flags (canRequestReconnection, isDisconnecting,
 * reconnectionAttempts) coordinate retries and outlive any one instance, so onCreate resets them.
 */
package com.lorlerex.absoluteradio;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlerex.absoluteradio.objects.Television;
import com.lorlerex.absoluteradio.objects.TwitterStatus;
import com.lorlerex.absoluteradio.utils.Connect;
import com.lorlerex.absoluteradio.utils.Discovery;
import com.lorlerex.absoluteradio.utils.TwitterThread;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;

public class InitialActivity extends TrackedActivity {
	/**
	 * Set in onCreate and handed out by getAppContext; it is null until the first onCreate has
	 * run.
	 */
	private static Context context;
	/**
	 * preferences supplies the saved "tvIpAddress" used for reconnection. storedTvPreferences
	 * holds at most one remembered TV under storedTVName/storedTVAddress, where the default "0"
	 * means none is stored.
	 */
	private SharedPreferences preferences, storedTvPreferences;
	/**
	 * Sent sticky with the TV's data in the "receivedData" extra, see updateActivity.
	 */
	public static final String UPDATE_APP_DATA = "com.lorlerex.absoluteradio.updateTvData";
	public static final String CHANGE_TWITTER_FEEDS = "com.lorlerex.absoluteradio.changeTwitterFeeds";
	public static final String UPDATE_TWITTER_FEEDS = "com.lorlerex.absoluteradio.updateTwitterFeeds";
	public static final String ERROR_TWITTER_FEEDS = "com.lorlerex.absoluteradio.errorTwitterFeeds";
	/**
	 * False while a connection attempt is in flight, so reconnect broadcasts arriving meanwhile
	 * are ignored; it goes back to true in onPostExecute or when the WiFi check fails.
	 */
	private static boolean canRequestReconnection = true;
	private static boolean isDisconnecting = false;
	private static boolean isFirstResume = true;
	/**
	 * Counts consecutive automatic retries, capped at 5 in onPostExecute; reset to 0 by
	 * onConnected and onCreate.
	 */
	private static int reconnectionAttempts = 0;
	private BroadcastReceiver receiver;
	private TextView rememberTextView, chooseTextView;
	/**
	 * Kept in the same order as the rows in linearLayoutTVs; selectedTelevision indexes into it,
	 * and -1 means nothing is selected yet.
	 */
	private ArrayList<Television> televisionsArray;
	private int selectedTelevision = -1;
	private LinearLayout linearLayoutTVs;
	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	/**
	 * Static so other screens can read it through getTwitterStatusList; its contents are replaced
	 * on each successful fetch.
	 */
	private static ArrayList<TwitterStatus> twitterStatusList;
	private TwitterThread twitterThread;
	private Connect connect;
	public static final String ANALYTICS_CATEGORY_APPLICATION = "Application", ANALYTICS_APPLICATION_ACTION_STARTED = "Started",
			ANALYTICS_APPLICATION_ACTION_FINISHED = "Finished", ANALYTICS_CATEGORY_BUTTON = "Button", ANALYTICS_BUTTON_ACTION_CLICKED = "Click";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.initial);
		
		storedTvPreferences = getSharedPreferences("storedTVPreferences", MODE_PRIVATE);
		preferences = getSharedPreferences("absoluteRadioPreferences", MODE_PRIVATE);
		linearLayoutTVs = (LinearLayout) findViewById(R.id.layoutTVs);
		rememberTextView = (TextView) findViewById(R.id.rememberTextView);
		chooseTextView = (TextView) findViewById(R.id.chooseTextView);
		televisionsArray = new ArrayList<Television>();
		context = getApplicationContext();
		twitterStatusList = new ArrayList<TwitterStatus>();
		// Started before the receiver is registered; the thread's callbacks only send broadcasts,
		// so nothing it does depends on the receiver.
		getTwitterFeeds();
		
		// Queued on the view's message queue, so the stored TV's row is added after onCreate has
		// returned rather than during it.
		linearLayoutTVs.post(new Runnable(){
			
			@Override
			public void run() {
				getStoredTelevision();
			}
			
		});
		
		receiver = new BroadcastReceiver(){

			public void onReceive(Context context, Intent intent) {
				Log.i("------------>","Received broadcast");
				String action = intent.getAction();				
				// A reconnect uses the IP saved under "tvIpAddress"; if none was saved, the
				// default "0" is passed to connectToTelevision as it is.
				if(action.equals("com.lorlerex.absoluteradio.reconnectToTV")){
					Log.i("------------>","Reconnect: CanRequest:"+canRequestReconnection);
					if(canRequestReconnection){
						String tvIpAddress = preferences.getString("tvIpAddress", "0");
						connectToTelevision(tvIpAddress, true);
					}
				}
				else if(action.equals(CHANGE_TWITTER_FEEDS)){
					// Defaults to feed 0 when the extra is missing; the request is dropped if the
					// thread was never created.
					int twitterFeedIndex = intent.getIntExtra("twitterFeedIndex", 0);
					if(twitterThread != null){
						twitterThread.requestTwitterFeed(twitterFeedIndex);
					}
				}else if(action.equals(Discovery.UPDATE_TELEVISION_ENTRIES)){
					// Each discovery broadcast carries one TV; duplicates are filtered in
					// updateTelevisionEntries.
					Bundle extras = intent.getExtras();
					if(extras != null){
						String tvName = extras.getString("tvName");
						String tvAddress = extras.getString("tvAddress");
						Television tv = new Television(tvName, tvAddress);
						updateTelevisionEntries(tv);
					}
				}
			}
			
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorlerex.absoluteradio.reconnectToTV");
		filter.addAction(CHANGE_TWITTER_FEEDS);
		filter.addAction(Discovery.UPDATE_TELEVISION_ENTRIES);
		registerReceiver(receiver, filter);
		
		// These are static, so they keep values from a previous instance unless reset here.
		isDisconnecting = false;
		isFirstResume = true;
		reconnectionAttempts = 0;
		
	} 
	
	@Override
	protected void onResume() {
		super.onResume();
		// Sends the "Started" event once per onCreate, not on every return to the screen.
		if(isFirstResume){
			isFirstResume = false;
			EasyTracker.getTracker().trackEvent(ANALYTICS_CATEGORY_APPLICATION, ANALYTICS_APPLICATION_ACTION_STARTED, null, 0);			
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the link and stops the feed thread so neither outlives the activity; the receiver
		// must be unregistered here because it was registered in onCreate.
		if(connect != null){
			connect.closeConnection();
		}
		if(receiver != null){
			unregisterReceiver(receiver);
		}
		if(twitterThread != null){
			twitterThread.interrupt();
		}
		EasyTracker.getTracker().trackEvent(ANALYTICS_CATEGORY_APPLICATION, ANALYTICS_APPLICATION_ACTION_FINISHED, null, 0);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent return this newest intent rather than the one that first launched the
		// activity.
		setIntent(intent);
		
		Log.i("----------------------->","OnNewIntent: InitialActivity");
		Bundle extras = intent.getExtras();
		if(extras != null){
			Log.i("----------------------->","has Extras");
			String receivedMessage = extras.getString("message");
			if(receivedMessage != null){
				// Setting isDisconnecting stops onPostExecute from retrying and makes
				// updateActivity drop data, until onConnected clears it.
				if(receivedMessage.equals("disconnect")){
					Log.i("----------------------->","Message: "+receivedMessage);
					if(connect != null){
						connect.closeConnection();
					}
					isDisconnecting = true;
				}
				else if(receivedMessage.equals("locateNewTelevision")){
					Log.i("----------------------->","Message: "+receivedMessage);
					if(connect != null){
						connect.closeConnection();
					}					
					isDisconnecting = true;
					clearAllTelevisionEntries();
					getStoredTelevision();
				}
			}
		}
	}
	
	private void updateTelevisionEntries(Television tv){
		boolean containsEntry = false;
		if(!checkStoredTelevision(tv)){
			for(int i = 0; i < televisionsArray.size(); i++){
				if(tv.getIpAddress().equals(televisionsArray.get(i).getIpAddress())){
					containsEntry = true;
					break;
				}
			}
			if(!containsEntry){
				televisionsArray.add(tv);
				createTelevisionEntry(tv, false);
			}
		}
	}
	
	/**
	 * Inflates one row, fills in the name and IP, and wires two clicks: the left part connects,
	 * the checkbox toggles whether this TV is remembered. isStoredInitially only picks the
	 * checkbox's first drawable.
	 */
	private void createTelevisionEntry(final Television television, boolean isStoredInitially){
		Log.i("---------->","AddTelevisionView");
		final String televisionName = television.getName();
		final String televisionAddress = television.getIpAddress();
		
		if(!rememberTextView.isShown()){
			rememberTextView.setVisibility(View.VISIBLE);
		}
		if(!chooseTextView.isShown()){
			chooseTextView.setVisibility(View.VISIBLE);
		}
		
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		LinearLayout containerLayout = (LinearLayout) layoutInflater.inflate(R.layout.tv_layout, null);
		
		LinearLayout leftLayout = (LinearLayout) containerLayout.findViewById(R.id.tvLeftLayout);
		final ImageView checkBoxImageView = (ImageView) containerLayout.findViewById(R.id.tvCheckBox);
		
		TextView tvNameTextView = (TextView) leftLayout.findViewById(R.id.tvNameTextView);
		tvNameTextView.setText(televisionName);
		TextView tvAddressTextView = (TextView) leftLayout.findViewById(R.id.tvAddressTextView);
		tvAddressTextView.setText(televisionAddress);
		
		leftLayout.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				//Index of selected TV
				selectedTelevision = televisionsArray.indexOf(television);
				connectToTV();
				EasyTracker.getTracker().trackEvent(ANALYTICS_CATEGORY_BUTTON, ANALYTICS_BUTTON_ACTION_CLICKED, getResources().getString(R.string.GAConnectToTV), 0);
			}
		});
		
		if(isStoredInitially){
			//Television is already stored by the user
			checkBoxImageView.setBackgroundResource(R.drawable.button_right_pressed);
		}
		else{
			//Television is not stored by the user
			checkBoxImageView.setBackgroundResource(R.drawable.button_right_normal);
		}
		// Only one TV can be remembered. Storing a new one first clears the old keys and resets
		// every row's icon, then addTelevisionPref marks only this row.
		checkBoxImageView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Log.i("------------->","ImageClicked");
				if(checkStoredTelevision(television)){
					//Television is stored by the user
					removeTelevisionPref();
					EasyTracker.getTracker().trackEvent(ANALYTICS_CATEGORY_BUTTON, ANALYTICS_BUTTON_ACTION_CLICKED, getResources().getString(R.string.GARemoveStoredTV), 0);
				}
				else{
					//Television is not stored by the user
					removeTelevisionPref();
					addTelevisionPref(television, checkBoxImageView);
					EasyTracker.getTracker().trackEvent(ANALYTICS_CATEGORY_BUTTON, ANALYTICS_BUTTON_ACTION_CLICKED, getResources().getString(R.string.GAStoreTV), 0);
				}
			}
		});
		
		linearLayoutTVs.addView(containerLayout);
		
	}
	
	/**
	 * Both keys must differ from "0" for an entry to be created; the row is added with its
	 * checkbox already marked.
	 */
	private void getStoredTelevision(){
		String storedName = storedTvPreferences.getString("storedTVName", "0");
		String storedAddress = storedTvPreferences.getString("storedTVAddress", "0");
		if(!storedName.equals("0") && !storedAddress.equals("0")){
			Television tv = new Television(storedName, storedAddress);
			televisionsArray.add(tv);
			createTelevisionEntry(tv, true);
		}
	}
	
	/**
	 * A TV counts as remembered only when both name and address match the stored values; the same
	 * IP under a different name does not.
	 */
	private boolean checkStoredTelevision(Television television){
		boolean result = false;
		String storedName = storedTvPreferences.getString("storedTVName", "0");
		String storedAddress = storedTvPreferences.getString("storedTVAddress", "0");
		String tvName = television.getName();
		String tvAddress = television.getIpAddress();
		if(storedName.equals(tvName) && storedAddress.equals(tvAddress)){
			//Television is stored by the user
			result = true;
		}
		return result;
	}
	
	private void removeTelevisionPref(){
		SharedPreferences.Editor editor = storedTvPreferences.edit();
		editor.remove("storedTVName");
		editor.remove("storedTVAddress");
		editor.commit();
		// Assumes each row's child at index 1 is the checkbox ImageView; any other child layout is
		// caught below and stops the loop.
		try{
		int childCount = linearLayoutTVs.getChildCount();
		for(int i = 0; i < childCount; i++){
			LinearLayout childLayout = (LinearLayout) linearLayoutTVs.getChildAt(i);
			ImageView layoutImage = (ImageView) childLayout.getChildAt(1);
			layoutImage.setBackgroundResource(R.drawable.button_right_normal);
		}
		}
		catch(ClassCastException e){
			
		}
		catch(NullPointerException e){
			
		}
	}
	
	private void addTelevisionPref(Television television, ImageView checkBoxImageView){
		String ipAddress = television.getIpAddress();
		String name = television.getName();
		SharedPreferences.Editor editor = storedTvPreferences.edit();
		editor.putString("storedTVName", name);
		editor.putString("storedTVAddress", ipAddress);
		editor.commit();
		checkBoxImageView.setBackgroundResource(R.drawable.button_right_pressed);
	}
	
	/**
	 * Views and list are cleared together so that row positions and list indices stay aligned for
	 * selectedTelevision.
	 */
	private void clearAllTelevisionEntries(){
		if(rememberTextView.isShown()){
			rememberTextView.setVisibility(View.INVISIBLE);
		}
		if(chooseTextView.isShown()){
			chooseTextView.setVisibility(View.INVISIBLE);
		}
		linearLayoutTVs.removeAllViews();
		for(int i = televisionsArray.size() - 1; i >= 0; i--){
			televisionsArray.remove(i);
		}
	}
	
	/**
	 * Click handler taking the clicked View. An IP of 0 from getConnectionInfo means no address is
	 * assigned, so discovery only starts on WiFi with an address, and only for the search button.
	 */
	public void locateTelevision(View v){
		Log.i("------------>","Before requesting");
		EasyTracker.getTracker().trackEvent(ANALYTICS_CATEGORY_BUTTON, ANALYTICS_BUTTON_ACTION_CLICKED, getResources().getString(R.string.GALocateTV), 0);
		clearAllTelevisionEntries();
		getStoredTelevision();
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		if(wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo().getIpAddress() != 0){
			if(v.getId() == R.id.buttonSearch){
				//Start the television discovery
				Log.d("------------->","Loading...");
				Discovery discovery = new Discovery();         
				discovery.upnpStart(InitialActivity.this);
			}
		}
		else{
			Toast.makeText(this, "Please check your WiFi connection", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Each element of the JSON array is mapped by Gson into a TwitterStatus. A null payload is
	 * ignored without any broadcast, and any parse failure sends the error broadcast instead.
	 */
	private void getTwitterFeeds(){
		twitterThread = new TwitterThread(new TwitterThread.OnTwitterDataReceivedListener(){

			public void onDataReceived(String data) {
				if(data != null){
					Log.i("------------------->","Twitter: "+data);
					try{
						JSONArray jArray = new JSONArray(data);
						Gson gson = new Gson();
						// Cleared before parsing, so a failure partway through leaves only the
						// statuses parsed before it.
						twitterStatusList.clear();
						for(int i = 0; i < jArray.length(); i++){
							TwitterStatus tStatus = gson.fromJson(jArray.getJSONObject(i).toString(), TwitterStatus.class);
							twitterStatusList.add(tStatus);
						}
						sendTwitterBroadcast();
					}
					catch(Exception exc){
						sendTwitterErrorBroadcast();
					}
				}
			}

			public void onErrorOccurred(String errorMessage) {
				sendTwitterErrorBroadcast();
			}
		});
		twitterThread.start();
	}
	
	private void sendTwitterBroadcast(){
		Intent intent = new Intent();
		intent.setAction(UPDATE_TWITTER_FEEDS);
		sendBroadcast(intent);
	}
	
	private void sendTwitterErrorBroadcast(){
		Intent intent = new Intent();
		intent.setAction(ERROR_TWITTER_FEEDS);
		sendBroadcast(intent);
	}
	
	public void connectToTV(){
		Log.i("------------------>", "Selected Index: " + selectedTelevision);	
		// Guards against -1 and against an index left stale after the list was cleared.
		if(selectedTelevision >= 0 && selectedTelevision < televisionsArray.size()){
			Television tv = televisionsArray.get(selectedTelevision);
			connectToTelevision(tv.getIpAddress(), false);
		}
	}
	
	private void connectToTelevision(final String ipAddress, final boolean isReconnection){
		Log.i("------------->","Connection To: "+ipAddress);
		// Set before the WiFi check so that no reconnect request can start a second attempt; the
		// else branch restores it when no attempt is made.
		canRequestReconnection = false;
		final InitialActivity activity = InitialActivity.this;
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		if(wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo().getIpAddress() != 0){
			connect = new Connect(){
				private ProgressDialog progress;
				
				@Override
				protected void onPreExecute() {
					Log.i("------------->","Connecting...");
					// Retries run silently; only a user-started connection shows a dialog.
					if(!isReconnection){
						progress = ProgressDialog.show(activity, "Connecting to TV", "Please wait...");
					}
				}

				@Override
				protected void onProgressUpdate(String... values) {
					// Only the first value of each progress batch is forwarded.
					updateActivity(values[0]);
				}

				@Override
				protected void onPostExecute(String result) {
					Log.i("------------->","End of connecting. Result: "+result);
					canRequestReconnection = true;
					if(progress != null){
						progress.dismiss();
					}
					if(result != null){
						// Example: the result is "reconnect" with 2 attempts so far and no
						// disconnect requested, so a new silent attempt starts and the count
						// becomes 3. After 5 such retries in a row the link is dropped without a
						// message. Any other non-null result is shown as a toast, and null shows
						// nothing.
						if(result.equals("reconnect") && reconnectionAttempts < 5 && !isDisconnecting){
							// The new task's onPostExecute runs later on the UI thread, so the
							// increment below is always done before it checks the count.
							connectToTelevision(ipAddress, true);
							reconnectionAttempts++;
						}
						else if(!result.equals("reconnect")){
							Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				protected void onConnected() {
					Log.i("------------->","Connected");
					if(progress != null){
						progress.dismiss();
					}
					// A successful link starts a fresh retry budget and allows UI updates again.
					reconnectionAttempts = 0;
					isDisconnecting = false;
					openActivity();
				}
				
			};
			//Connect polls for as long as the link lives: on the serial executor it would hold up every other AsyncTask
			connect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ipAddress);
		}
		else{
			canRequestReconnection = true;
			Toast.makeText(this, "Please check your WiFi connection", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void updateActivity(String receivedDataString){
		//Check if disconnection has been requested. If yes, ignore UI updates
		if(!isDisconnecting){
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(UPDATE_APP_DATA);
			broadcastIntent.putExtra("receivedData", receivedDataString);
			//Sticky, so that the main screen gets the TV's first message even when it registers later
			sendStickyBroadcast(broadcastIntent);
		}
	}
	
	private void openActivity(){
		Intent intent = new Intent(this, MainActivity.class);
		// Opens the main screen without a transition animation.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	
	public static Context getAppContext(){
		return context;
	}
	
	/**
	 * Returns the shared list itself, which the feed thread's callback clears and refills in
	 * place.
	 */
	public static ArrayList<TwitterStatus> getTwitterStatusList(){
		return twitterStatusList;
	}
	
}
