/*
 * Shows a splash layout, then after 100 ms starts USBLiveActivity with a launcher-style MAIN
 * intent in a new task, and closes itself.
 */
package com.evnotor.evnotor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evnotor.media.Logger;
import com.evnotor.evnotor.usb.R;

import java.util.Timer;
import java.util.TimerTask;

public class SplashUSBActivity extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_usb);

		// A daemon timer, so its thread does not keep the process alive. The task runs once, off
		// the UI thread.
		new Timer(true).schedule(new TimerTask()
        {
            @Override
            public void run()
            {
            	launchUsbLive();
            }
        }, 100);
	}

	private void launchUsbLive(){
		final Intent startIntent = getIntent();
		if (startIntent != null)
			Logger.logInfo("SplashUSBActivity", "startIntent: " + startIntent.toString());
		// Built like a launcher intent, with the target chosen by class name.
		final Intent intent_live = new Intent(Intent.ACTION_MAIN);
		intent_live.addCategory(Intent.CATEGORY_LAUNCHER);
		intent_live.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent_live.setClassName(this, USBLiveActivity.class.getName());
		startActivity(intent_live);
		finish();
	}

}
