package com.evnotor.evnotor;

import android.app.Activity;
import android.content.Intent;

import com.evnotor.media.MediaUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the USB app at its launcher, USBMainActivity, with a UVC camera attached through
 * UsbManager as the phone would report it, opens the live view that it starts, takes a photo and
 * prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbAppRun {
    @Test
    public void run() throws Exception {
        Host.prepare();
        Host.attach(Host.usbDevice(239, 2));
        WifiAppRun.print(Robolectric.buildActivity(USBMainActivity.class).setup().get());
        Intent next = Host.nextStarted(3000);
        if (next != null) {
            Activity live = Host.startUsbLive(next).get();
            WifiAppRun.print(live);
            Host.waitFor(() -> false, 1000);
            live.findViewById(com.evnotor.evnotor.usb.R.id.button_photo).performClick();
            File[] photo = new File[1];
            Host.waitFor(() -> {
                for (File file : new File(MediaUtils.PICTURE_DIR).listFiles((dir, name) -> name.endsWith(".jpg"))) {
                    if (file.length() > 0) photo[0] = file;
                }
                return photo[0] != null;
            }, 5000);
            System.out.println(photo[0] == null ? "photo: none, no preview" : "photo: " + photo[0] + " (" + photo[0].length() + " bytes)");
        }
    }
}
