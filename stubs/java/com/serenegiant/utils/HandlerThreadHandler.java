/*
 * Stand-in for the UVC camera library (com.serenegiant), which no registry serves: only the
 * members that the app calls. A Handler on a HandlerThread of its own.
 */
package com.serenegiant.utils;

import android.os.Handler;
import android.os.HandlerThread;

public class HandlerThreadHandler {
    public static Handler createHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper());
    }
}
