/*
 * Decides at startup whether the camera stream is reachable and routes to MainActivity
 * accordingly. A background thread requests the stream URL; a 200 answer with a non-HTML type
 * posts message 1 to a handler on the "Init" thread, which passes the stream details to
 * MainActivity. Any other answer or failure goes to enableWifi, which switches Wi-Fi on and uses a
 * one-shot timer to post 1000 or 1001. Both messages open MainActivity without extras, and 1000
 * also joins the camera network saved in preferences. streamUrl, timer, wifiHelper and firstRun
 * are shared across the probe, timer and handler threads.
 */
package com.evnotor.evnotor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.evnotor.media.Logger;
import com.evnotor.media.WifiHelper;
import com.evnotor.evnotor.usb.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class SplashActivity extends Activity {

	private static final String TAG = SplashActivity.class.getSimpleName();

	private HandlerThread mThread;
	private InitHandler mHandler;
	private Timer timer;

	/**
	 * Lets enableWifi's setup run only once.
	 */
	private boolean firstRun = true;

	private WifiManager mWifiManager;
	private WifiHelper wifiHelper;

	private SharedPreferences cameraPrefs;
	private String streamUrl;

	private String cameraName = "WiFi Evnotor";
	private String language = "简体中文";
	private boolean hasAudio = false;


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		mThread = new HandlerThread("Init");
		mThread.start();
		// Messages are handled on the Init thread, not the UI thread.
		mHandler = new InitHandler(mThread.getLooper());

		cameraPrefs = this.getSharedPreferences("cameras_list", Context.MODE_PRIVATE);
		// The camera address is a setting, the camera's own address by default.
		streamUrl = cameraPrefs.getString("stream_url", "http://192.168.1.1:8020/?action=stream");

		checkServer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets a message being handled finish, then ends the "Init" thread.
		mThread.quitSafely();
	}

	private class InitHandler extends Handler {

		public InitHandler(final Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1: {
				// A Handler made here binds to the Init thread's looper, so the launch runs on
				// that thread after 500 ms.
				final Handler h = new Handler();
				h.postDelayed(new Runnable() {

					@Override
					public void run() {
						final Intent intent = new Intent(SplashActivity.this, MainActivity.class);
						// MainActivity sees the URL and name extras and opens LiveActivity at
						// once.
						intent.putExtra("INTENT_EXTRA_URL", streamUrl);
						intent.putExtra("INTENT_EXTRA_NAME", cameraName);
						intent.putExtra("language", language);
						intent.putExtra("hasAudio", hasAudio);
						startActivity(intent);
						finish();
					}
				}, 500);
				break;
			}
			case 2: {
				Intent intent_main = new Intent(SplashActivity.this, MainActivity.class);
				startActivity(intent_main);
				finish();
				break;
			}
			case 1000: {
				// The splash finishes first; the network join below still goes on.
				launchMain();
				// Keys are built from cameraName, for example "WiFi Evnotor_ssid". An empty saved
				// name skips the join below.
				final String ssid = cameraPrefs.getString(cameraName + "_ssid", "");
				final String ssid_password = cameraPrefs.getString(cameraName + "_password", "");

				// The timer thread clears the field once it has sent this message, so it is read once.
				final Timer sentBy = timer;
				if (sentBy != null) {
					sentBy.cancel();
				}
				// joins the saved camera network unless nothing is saved or the phone is already on it
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
				final String wifi_name = wifiManager.getConnectionInfo().getSSID();
				if (!wifi_name.equals(ssid) && !ssid.equals("")) {
					Logger.logError("Camera", "wifi_name" + wifi_name);
					new Thread(){
						@Override
						public void run(){
							Logger.logError("Camera", "ssid" + ssid);
							Logger.logError("Camera", "ssid_password" + (ssid_password.isEmpty() ? "" : "****"));

							// wifiHelper is set in enableWifi before the timer that sends 1000 is
							// scheduled, so it is non-null here.
							final WifiConfiguration config = wifiHelper.createWifiConfiguration(ssid, ssid_password, WifiHelper.TYPE_WPA, "wt");
							wifiHelper.addAndEnableNetwork(config);
						}
					}.start();
				}
				break;
			}
			case 1001: {
				launchMain();
				break;
			}
			default:
				final Intent intent = new Intent(SplashActivity.this, MainActivity.class);
				intent.putExtra("SPLASH_HASAUDIO", 1);
				startActivity(intent);
				finish();
				break;
			}
		}
	}


	private void launchMain() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}


	private void checkServer() {
		final Thread probe = new Thread() {

			@Override
			public void run() {
				try {

					final DefaultHttpClient discover_client = new DefaultHttpClient();
					// Only the connect timeout is set, at 1000 ms; a failure to connect throws and
					// lands in the catch below, which takes the Wi-Fi path.
					discover_client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 1000);
					final HttpGet request = new HttpGet(streamUrl);

					final HttpResponse discoverResp = discover_client.execute(request);
					final int code = discoverResp.getStatusLine().getStatusCode();
					// The stream never ends, so the connection is closed once its status is read.
					discover_client.getConnectionManager().shutdown();

					if (code == 200) {
						final URLConnection connection = new URL(streamUrl).openConnection();
						final String type = connection.getContentType();
						// The stream never ends, so the connection is closed once its type is read.
						((HttpURLConnection) connection).disconnect();
						Logger.logDebug("server-type", type);

						// Any type other than text/html counts as the stream being found. A null
						// type throws here and takes the Wi-Fi path through the catch.
						if (!type.equals("text/html")) {
							Logger.logDebug("code", "text/html");
							final Message m = new Message();
							m.what = 1;
							mHandler.sendMessage(m);
							return;
						} else {
							Logger.logDebug("code", "nottext");
							enableWifi();
						}
					} else {
						Logger.logDebug("code", "nottext2");
						enableWifi();
					}

				} catch (final Exception e) {
					e.printStackTrace();
					enableWifi();
				}
			}
		};
		probe.start();
	}

	public void enableWifi(){
		if (firstRun) {

			mWifiManager = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE));

			if (!mWifiManager.isWifiEnabled()) {
				// If Wi-Fi was off it is switched on here. The timer task may still find it not
				// yet enabled and send 1001, which skips the join.
				mWifiManager.setWifiEnabled(true);
			}

			wifiHelper = WifiHelper.getInstance(getApplicationContext());

			timer = new Timer();
			final TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						if (mWifiManager.isWifiEnabled()) {
							final Message msg = mHandler.obtainMessage();
							msg.what = 1000;
							mHandler.sendMessage(msg);
						} else {
							final Message msg = mHandler.obtainMessage(1001);
							mHandler.sendMessage(msg);
						}
						timer.cancel();
						timer = null;
					}
				};
			// Starts at once with a 300 ms period, but the task cancels the timer on its first
			// run, so one message is sent.
			timer.schedule(timerTask, 0, 300);
			firstRun = false;
		}

	}

}
