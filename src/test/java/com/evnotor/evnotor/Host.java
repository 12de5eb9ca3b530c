package com.evnotor.evnotor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnotor.evnotor.usb.R;
import com.evnotor.media.MediaUtils;
import com.evnotor.widget.UVCCameraTextureView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The phone's parts as the host sets them: storage mounted, permissions granted, the camera
 * address, and waiting while the app's threads work.
 */
public final class Host {
    private Host() {
    }

    /** Storage is mounted where the app's folders are, and storage permissions are granted. */
    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(new File(MediaUtils.VIDEO_DIR).getParentFile().getParentFile().toPath());
        return app;
    }

    /** A USB device of the given class and subclass (239, 2: a UVC camera). */
    public static UsbDevice usbDevice(int deviceClass, int subclass) {
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + deviceClass % 10, 0x1234, 0x5678, deviceClass, subclass, 1,
                "Maker", "Camera", "1.0", new UsbConfiguration[0], "SN1", false, false, false, false, true).build(new IUsbSerialReader.Default());
    }

    /** Plugs the device in, as the phone reports it; permission to open it is granted. */
    public static void attach(UsbDevice device) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public static void detach(UsbDevice device) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public static void setStreamUrl(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences("cameras_list", Context.MODE_PRIVATE)
                .edit().putString("stream_url", url).commit();
    }

    /** Runs the main looper and lets time pass until done holds; false after timeoutMs. */
    public static boolean waitFor(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The USB live view with its texture view's surface given, as the phone's window would. */
    public static ActivityController<USBLiveActivity> startUsbLive(Intent intent) {
        ActivityController<USBLiveActivity> controller = Robolectric.buildActivity(USBLiveActivity.class, intent).create();
        UVCCameraTextureView view = controller.get().findViewById(R.id.camera_view);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        return controller.start().resume().visible();
    }

    /** The next activity that the app started, after waiting up to timeoutMs; null if none. */
    public static Intent nextStarted(long timeoutMs) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs);
        return started[0];
    }

    /** The texts that the visible views under root show, one a line. */
    public static String screenText(View root) {
        StringBuilder text = new StringBuilder();
        collect(root, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
