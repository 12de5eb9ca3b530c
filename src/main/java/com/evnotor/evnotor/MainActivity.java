/*
 * Picks a camera stream and opens LiveActivity with its URL, name, language and audio flag, taken
 * from saved preferences, field defaults or the launching intent. When the launching intent
 * already carries a URL and a name, those values are copied into the fields and LiveActivity opens
 * at once; otherwise the button does the same on demand. A receiver is registered in onCreate and
 * unregistered in onDestroy. It watches Wi-Fi and connectivity broadcasts and rewrites the status
 * text when the network's extra info matches a fixed name or the connection drops.
 */
package com.evnotor.evnotor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evnotor.media.ExitConfirmer;
import com.evnotor.media.Logger;
import com.evnotor.evnotor.usb.R;

public class MainActivity extends Activity {

	private TextView statusText;
	private Button wifiButton;

	/**
	 * Defaults sent to LiveActivity. cameraUrl is replaced from preferences in initViews, and all
	 * four are replaced when the launching intent carries a URL and a name.
	 */
	private String cameraName = "WiFi Endoscop";
	private String cameraUrl = "http://192.168.1.1:8020/?action=stream";
	private String language = "简体中文";
	private boolean hasAudio = false;

	/**
	 * Receives back-key downs from onKeyDown; its return value becomes the result reported to the
	 * framework.
	 */
	private ExitConfirmer backHandler = new ExitConfirmer(this);

	/**
	 * Created with the activity, so the instance registered in onCreate is the same one onDestroy
	 * unregisters.
	 */
	private BroadcastReceiver wifiReceiver = new WifiStateReceiver();


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initViews();
		registerWifiReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.logInfo("MainActivity", "onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.logInfo("MainActivity", "onStart");

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.logInfo("MainActivity", "onRestart");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.logInfo("MainActivity", "onPause");

	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.logInfo("MainActivity", "onStop");
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// 画面の向きが変わった時の処理
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			break;
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.logInfo("MainActivity", "onDestroy");
		unregisterReceiver(wifiReceiver);
	}

	private void initViews() {
		// Reads the same preferences file and key that SplashActivity uses; the field default is
		// kept when no URL is saved.
		cameraUrl = getSharedPreferences("cameras_list", Context.MODE_PRIVATE).getString("stream_url", cameraUrl);
		statusText = findViewById(R.id.devices);
		wifiButton = findViewById(R.id.button_wifi_camera);
		// The listener reads the fields at click time, so values copied from the launching intent
		// further down are the ones it sends.
		wifiButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, LiveActivity.class);
				intent.putExtra("INTENT_EXTRA_URL", cameraUrl);
				intent.putExtra("INTENT_EXTRA_NAME", cameraName);
				intent.putExtra("language", language);
				intent.putExtra("hasAudio", hasAudio);
				startActivity(intent);

			}
		});

		// started with camera details: go straight to the live view
		Intent intent = getIntent();
		// Both the URL and name extras are needed to auto-launch; hasAudio falls back to false,
		// and language becomes null if its extra is missing. SplashActivity's stream-found path
		// sends all four, so this branch opens LiveActivity straight away and leaves this activity
		// beneath it to return to.
		if (intent != null && intent.hasExtra("INTENT_EXTRA_URL") && intent.hasExtra("INTENT_EXTRA_NAME")) {
			cameraUrl = intent.getStringExtra("INTENT_EXTRA_URL");
			cameraName = intent.getStringExtra("INTENT_EXTRA_NAME");
			hasAudio = intent.getBooleanExtra("hasAudio", false);
			language = intent.getStringExtra("language");

			Intent i = new Intent(MainActivity.this, LiveActivity.class);
			i.putExtra("INTENT_EXTRA_URL", cameraUrl);
			i.putExtra("INTENT_EXTRA_NAME", cameraName);
			i.putExtra("language", language);
			i.putExtra("hasAudio", hasAudio);
			startActivity(i);

		}

	}


	/**
	 * Three actions share one receiver, which tests each in its own if, so every broadcast is
	 * matched against all three.
	 */
	private void registerWifiReceiver() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(wifiReceiver, filter);
	}

	/**
	 * Only a back key-down goes to backHandler; other keys, and back events that are not
	 * ACTION_DOWN, fall through to the default handling.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: { // 戻るボタンの終了処理
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				return backHandler.handleBack(keyCode, event);
			}
		}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Non-static inner class, so it can reach statusText and runOnUiThread of the enclosing
	 * activity.
	 */
	public class WifiStateReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(final Context context, final Intent intent) {
		    if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
		        // The state is only logged; 0 is read if the extra is missing.
		        final  int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);

		        Logger.logInfo("MainActivity", "WiFi state: " + state);

		        switch (state) {
		            case WifiManager.WIFI_STATE_ENABLING:
		                break;
		            case WifiManager.WIFI_STATE_ENABLED:
		                break;
		            case WifiManager.WIFI_STATE_UNKNOWN:
		                break;
		            case WifiManager.WIFI_STATE_DISABLING:
		                break;
		            case WifiManager.WIFI_STATE_DISABLED:
		                break;
		        }
		    }

		    if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
		        // A missing network info extra is ignored. Any state other than CONNECTED sets the
		        // no-device text. CONNECTED is checked again against the active network before the
		        // name test.
		        final Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

		        if (null != parcelableExtra) {
		            final NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
		            final State state = networkInfo.getState();
		            final boolean isConnected = state == State.CONNECTED;
		            Logger.logInfo("MainActivity", "Network state: " + state);

		            if (isConnected) {
		                Logger.logInfo("MainActivity", "Network is connected!");
		                final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		                final NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

		                if (netInfo != null && netInfo.isConnected()) {
		                    Logger.logInfo("MainActivity", "NetworkInfo status: isConnected!");
		                    final String ssid = netInfo.getExtraInfo();

		                    // The literal keeps its double quotes, so it matches only an extra
		                    // info value that carries the network name in quotes; any other
		                    // network leaves the text unchanged.
		                    if ("\"OpenWrt\"".equals(ssid)) {
		                    	runOnUiThread(new Runnable() {
									@Override
									public void run() {
										statusText.setText(R.string.wifi_device_found);
									}
								});
		                    }
		                }

		            } else {
		            	runOnUiThread(new Runnable()
						{
							@Override
							public void run() {
								statusText.setText(com.serenegiant.uvccamera.R.string.no_device);
							}
						});
		            }
		        }
		    }

		    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
		        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		        // This path asks for the Wi-Fi network directly rather than the active one, and it
		        // only ever sets the found text; clearing it is left to the network-state branch.
		        final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		        if (null != networkInfo && networkInfo.isConnected()) {
		            Logger.logInfo("MainActivity", "WiFi is connected!");
		            final String ssid = networkInfo.getExtraInfo();

		            if ("\"OpenWrt\"".equals(ssid)) {
		            	runOnUiThread(new Runnable() {
									@Override
									public void run() {
										statusText.setText(R.string.wifi_device_found);
									}
								});
		            }
		        }
		    }
		}

	}

}
