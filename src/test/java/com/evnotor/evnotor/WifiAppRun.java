/*
 * Prints the screens of the Wi-Fi app from SplashActivity on, with a 640x480 CameraServer whose
 * URL Host passes to the app. Each intent that Host.nextStarted returns is built and run as the
 * next screen, until none comes within 10 s. On the last screen it finds any CameraView in
 * frameLayout and prints whether it plays and the frame size.
 */
package com.evnotor.evnotor;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.evnotor.evnotor.usb.R;
import com.evnotor.recorder.CameraView;
import com.evnotor.stubs.CameraServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the Wi-Fi app at its launcher, SplashActivity, with the camera stand-in running and the
 * camera address pointing at it, follows the screens that the app opens and prints what they show.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiAppRun {
    @Test
    public void run() throws Exception {
        Host.prepare();
        try (CameraServer camera = new CameraServer(640, 480)) {
            Host.setStreamUrl(camera.streamUrl());
            Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
            print(screen);
            // The intent's component names the class, loaded by reflection and run with the intent
            // itself, so its extras reach the new screen.
            for (Intent next; (next = Host.nextStarted(10000)) != null; ) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                print(screen);
            }
            ViewGroup frame = screen.findViewById(R.id.frameLayout);
            // frame is null on a screen without frameLayout, which skips the search.
            for (int i = 0; frame != null && i < frame.getChildCount(); i++) {
                if (frame.getChildAt(i) instanceof CameraView) {
                    CameraView view = (CameraView) frame.getChildAt(i);
                    Host.waitFor(view::isPlaying, 5000);
                    System.out.println("camera view: " + (view.isPlaying() ? "playing " + camera.streamUrl() + ", frame "
                            + view.getBitmap().getWidth() + "x" + view.getBitmap().getHeight() : "no stream"));
                }
            }
        }
    }

    /**
     * Shared with UsbAppRun: a header with the class name, then the text Host reads from the decor
     * view.
     */
    static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        System.out.print(Host.screenText(screen.getWindow().getDecorView()));
    }
}
