/*
 * Watches for a USB camera and opens USBLiveActivity. initViews builds a USBMonitor limited by the
 * first device filter and opens the live view at once when a device is already present. The
 * monitor is registered in onStart and onResume, unregistered in onPause and onStop, and destroyed
 * in onDestroy or when the button opens the live view. Its listener keeps the status text in step
 * with attach, connect, detach and disconnect events.
 */
package com.evnotor.evnotor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evnotor.media.ExitConfirmer;
import com.evnotor.media.Logger;
import com.evnotor.evnotor.usb.R;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;

import java.util.List;

public class USBMainActivity extends Activity {

	private USBMonitor usbMonitor;
	private TextView statusText;
	private Button usbButton;

	private ExitConfirmer backHandler = new ExitConfirmer(this);
	private boolean autoStart = true;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_usb);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.logInfo("USBMainActivity", "onResume");
		autoStart = false;
		// onPause unregisters the monitor, also when no onStop and onStart follow.
		if (usbMonitor != null)
			usbMonitor.register();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.logInfo("USBMainActivity", "onStart");
		// Rebuilt here after the button or onDestroy has released it, for example when returning
		// from USBLiveActivity through onRestart.
		if (usbMonitor == null) {
			usbMonitor = new USBMonitor(this, connectListener);
			final List<DeviceFilter> list = DeviceFilter.getDeviceFilters(this, R.xml.filter_device);
			// The filter resource must hold at least one filter; only the first is applied, and an
			// empty list throws.
			usbMonitor.setDeviceFilter(list.get(0));
		}
		if (usbMonitor != null)
			usbMonitor.register();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.logInfo("USBMainActivity", "onRestart");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.logInfo("USBMainActivity", "onPause");

		if (usbMonitor != null) {
			// Device callbacks stop when leaving the foreground and start again on resume. onStop
			// repeats this.
			usbMonitor.unregister();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.logInfo("USBMainActivity", "onStop");
		if (usbMonitor != null) {
			usbMonitor.unregister();
		}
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
		Logger.logInfo("USBMainActivity", "onDestroy");
		if (usbMonitor != null) {
			usbMonitor.destroy();
			usbMonitor = null;
		}
	}


	private void initViews() {
		statusText = findViewById(R.id.devices);
		usbButton = findViewById(R.id.button_usb_camera);
		usbButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// The monitor is released before the live view opens; onStart builds a new one
				// when this activity comes back.
				if (usbMonitor != null) {
					usbMonitor.destroy();
					usbMonitor = null;
				}

				final Intent intent = new Intent(USBMainActivity.this, USBLiveActivity.class);
				startActivity(intent);
			}
		});

		usbMonitor = new USBMonitor(this, connectListener);
		final List<DeviceFilter> list = DeviceFilter.getDeviceFilters(this, R.xml.filter_device);
		usbMonitor.setDeviceFilter(list.get(0));
		// Checked once at creation; afterwards the listener updates the text on device events.
		if (usbMonitor.getDeviceCount() > 0) {
			Logger.logInfo("USBMainActivity", "onStart:1");
			statusText.setText(R.string.usb_device_found);
			// Still true here, since onResume, which clears it, runs only after onCreate. So a
			// device already present opens the live view at once.
			if (autoStart) {
				Logger.logInfo("USBMainActivity", "onStart: startActivity: USBLiveActivity");
				final Intent intent = new Intent(this, USBLiveActivity.class);
				startActivity(intent);
			}
		} else {
			Logger.logInfo("USBMainActivity", "onStart:2");
			statusText.setText(com.serenegiant.uvccamera.R.string.no_device);
		}
		autoStart = true;
	}

	/**
	 * 外部の操作(主にconnectとdisconnect操作）に反応するためのコールバックリスナー
	 */
	private final USBMonitor.OnDeviceConnectListener connectListener = new USBMonitor.OnDeviceConnectListener() {
		// Attach and connect show the found text; detach and disconnect show no device; cancel
		// does nothing. Each change is posted through runOnUiThread.
		@Override
		public void onAttach(final UsbDevice device) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					statusText.setText(R.string.usb_device_found);
				}
			});
		}

		@Override
		public void onCancel(final UsbDevice device) {
		}

		@Override
		public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock controlBlock,
				final boolean createNew) {
			Logger.logInfo("USBMainActivity", "onConnect:" + device.toString());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					statusText.setText(R.string.usb_device_found);
				}
			});
		}

		@Override
		public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock controlBlock) {
			Logger.logInfo("USBMainActivity", "onDisconnect:");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					statusText.setText(com.serenegiant.uvccamera.R.string.no_device);
				}
			});
		}

		@Override
		public void onDettach(final UsbDevice device) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					statusText.setText(com.serenegiant.uvccamera.R.string.no_device);
				}
			});
		}
	};

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Only a back key-down goes to backHandler; everything else reaches the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: { // 戻るボタンの終了処理
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				return backHandler.handleBack(keyCode, event);
			}
		}
		}
		return super.onKeyDown(keyCode, event);
	}
}
