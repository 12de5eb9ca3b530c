/*
 * Sets up the process: enables multidex and publishes this object as a static context. It turns on
 * debug logging when the asset property named debug parses as true, starting LogcatWriter then and
 * stopping it on termination.
 */
package com.evnotor.evnotor;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.evnotor.media.LogcatWriter;
import com.evnotor.media.Logger;
import com.evnotor.media.MediaUtils;

public class MyApplication extends MultiDexApplication {

	private boolean debugEnabled = false;
	private static MyApplication instance;
	public static Context appContext = null;


	@Override
	public void onTerminate(){
		if(debugEnabled){
			LogcatWriter.getInstance().stopLogging();
		}
		super.onTerminate();
	}

	@Override
	public void onCreate() {
		// Assigned before initDebug, which hands it to LogcatWriter.
		appContext = MyApplication.this;
		super.onCreate();
		MultiDex.install(this);
		initDebug();
		instance = this;
	}


	private void initDebug() {
		String asset = MediaUtils.readAssetProperty(getApplicationContext(), "debug");
		// With no such property, debug stays off and Logger's setting is left unchanged.
		if (asset != null) {
			debugEnabled = Boolean.parseBoolean(asset);
			Logger.setDebugEnabled(debugEnabled);
		}

		if(debugEnabled){
			try{
				LogcatWriter.getInstance().startLogging(appContext);
			} catch ( Exception e){
				e.printStackTrace();
			}
		}
	}

}
