/*
 * Tests the USB side: USBMainActivity's device status and its start of USBLiveActivity, and the
 * live view's camera opening and closing, photos, recordings, white balance and rotation, with
 * devices attached and detached through Host. The live view's private cameraHandler is reached by
 * reflection, and cameraOpened is polled because the camera opens after startUsbLive returns.
 * USBLiveActivity keeps static fields (usbMonitor, usbAttachHandled, rotation) across activities,
 * so setUp and single tests reset them. Saved files are found through the paths recorded by
 * Robolectric's media scanner shadow, via scannedAfter.
 */
package com.evnotor.evnotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaFormat;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnotor.evnotor.usb.R;
import com.evnotor.media.MediaUtils;
import com.evnotor.widget.UVCCameraTextureView;
import com.serenegiant.usb.UVCCamera;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest {
    private Application app;
    /**
     * The device built from Host.usbDevice(239, 2) is the one the app reacts to;
     * mainShowsDeviceAndOpensLiveView shows the one built from 8 and 6 is ignored.
     */
    private final UsbDevice camera = Host.usbDevice(239, 2);

    @Before
    public void setUp() {
        // Host.prepare hands back the Application used for strings and the main looper.
        app = Host.prepare();
        // each test is a new start of the app: no monitor is left from the one before
        ReflectionHelpers.setStaticField(USBLiveActivity.class, "usbMonitor", null);
    }

    /**
     * Returned as Object; its methods are called by name through ReflectionHelpers.
     */
    static Object cameraHandler(USBLiveActivity live) {
        return ReflectionHelpers.getField(live, "cameraHandler");
    }

    static boolean cameraOpened(USBLiveActivity live) {
        // Asks the handler whether the camera is open: true after attach, false after detach.
        return ReflectionHelpers.callInstanceMethod(cameraHandler(live), "isCameraOpened");
    }

    /** The status follows matching devices; one attached at creation opens the live view. */
    @Test
    public void mainShowsDeviceAndOpensLiveView() throws Exception {
        // Built with no device attached, so the status starts at no_device.
        ActivityController<USBMainActivity> none = Robolectric.buildActivity(USBMainActivity.class).setup();
        TextView status = none.get().findViewById(R.id.devices);
        assertEquals(app.getString(R.string.no_device), status.getText().toString());
        // a dialog over the screen pauses it without stopping it
        none.pause().resume();
        // A device built from other arguments leaves the status at no_device; only the camera
        // changes it.
        Host.attach(Host.usbDevice(8, 6));
        // Idling runs the main-looper work that attach queued before the status is checked.
        shadowOf(app.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_device), status.getText().toString());
        Host.attach(camera);
        shadowOf(app.getMainLooper()).idle();
        assertEquals(app.getString(R.string.usb_device_found), status.getText().toString());
        Host.detach(camera);
        shadowOf(app.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_device), status.getText().toString());
        // The button starts USBLiveActivity even with no device present.
        none.get().findViewById(R.id.button_usb_camera).performClick();
        assertEquals(USBLiveActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        none.pause().stop().destroy();

        // Attached before creation, the new main screen shows found and starts the live view by
        // itself.
        Host.attach(camera);
        USBMainActivity main = Robolectric.buildActivity(USBMainActivity.class).setup().get();
        assertEquals(app.getString(R.string.usb_device_found), ((TextView) main.findViewById(R.id.devices)).getText().toString());
        assertEquals(USBLiveActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** An attached camera opens and previews; a photo is a 640x480 JPEG; detach and attach toast. */
    @Test
    public void attachedCameraPreviewsTakesPhotoAndToastsOnDetach() throws Exception {
        Host.attach(camera);
        ActivityController<USBLiveActivity> controller = Host.startUsbLive(new Intent());
        USBLiveActivity live = controller.get();
        assertTrue(Host.waitFor(() -> cameraOpened(live), 3000));
        // The photo is taken from the scanner's list, not the folder, and must be a 640x480 JPEG
        // in PICTURE_DIR.
        File photo = scannedAfter(live.findViewById(R.id.button_photo)::performClick);
        assertEquals(new File(MediaUtils.PICTURE_DIR), photo.getParentFile());
        assertEquals(640, ImageIO.read(photo).getWidth());
        assertEquals(480, ImageIO.read(photo).getHeight());
        assertTrue(Host.waitFor(() -> live.findViewById(R.id.button_preview).getBackground() instanceof BitmapDrawable, 3000));

        // Detach and attach within one activity: each shows its toast, the camera closes and then
        // reopens.
        Host.detach(camera);
        shadowOf(app.getMainLooper()).idle();
        assertEquals(app.getString(R.string.usb_device_disconnect), toastText());
        assertTrue(Host.waitFor(() -> !cameraOpened(live), 3000));
        Host.attach(camera);
        shadowOf(app.getMainLooper()).idle();
        assertEquals(app.getString(R.string.usb_device_connected), toastText());
        assertTrue(Host.waitFor(() -> cameraOpened(live), 3000));

        // closing the screen ends the camera thread
        Thread cameraThread = ((WeakReference<Thread>) ReflectionHelpers.getField(cameraHandler(live), "threadRef")).get();
        // The thread was taken from threadRef before destroy, while the handler still held it;
        // join waits up to 3 s before the alive check.
        controller.pause().stop().destroy();
        cameraThread.join(3000);
        assertFalse(cameraThread.isAlive());
    }

    private static String toastText() {
        // Reads the text view toast_message from the latest toast's custom view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
    }

    /** Started by the attach intent, the live view recreates itself once. */
    @Test
    public void attachIntentRecreatesOnce() throws Exception {
        // Resets the static flag so this start counts as the first attach.
        ReflectionHelpers.setStaticField(USBLiveActivity.class, "usbAttachHandled", false);
        List<Activity> created = new ArrayList<>();
        // Records every activity created in the app, so a recreate shows up as a second entry.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { created.add(activity); }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        Host.startUsbLive(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // Two creations, the first instance already destroyed: the live view recreated itself.
        assertTrue(Host.waitFor(() -> created.size() == 2, 3000));
        assertTrue(created.get(0).isDestroyed());
        // Waits in real time and then a second of looper time so a further recreate would have
        // happened; the count must stay at 2.
        Thread.sleep(800);
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, created.size());
        assertFalse(created.get(1).isDestroyed());
    }

    /** Each of several recordings encodes its frames into a scanned .mp4; a photo still lands after them. */
    @Test
    public void recordingLeavesScannedMp4() throws Exception {
        // One 640x480 frame at this size is 640 * 480 * 3 / 2 = 460800 bytes.
        int frameSize = 640 * 480 * 3 / 2;
        // The registered encoder copies input to output, so every encoded frame is a full frame
        // long, which is why each .mp4 must be at least frameSize bytes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> out.put(in)));
        Host.attach(camera);
        USBLiveActivity live = Host.startUsbLive(new Intent()).get();
        assertTrue(Host.waitFor(() -> cameraOpened(live), 3000));
        live.findViewById(R.id.state_record).performClick();
        CheckBox record = live.findViewById(R.id.button_record);
        TextView time = live.findViewById(R.id.record_time);
        // Four takes in one activity check that recording starts again after each stop.
        for (int take = 1; take <= 4; take++) {
            record.setChecked(true);
            assertTrue(record.isChecked());
            assertTrue(Host.waitFor(() -> time.getText().toString().equals("00:00:01"), 3000));
            // Unchecking saves the take; the new .mp4 is found through the scanner.
            File video = scannedAfter(() -> record.setChecked(false));
            assertEquals(new File(MediaUtils.VIDEO_DIR), video.getParentFile());
            assertTrue("take " + take, video.getName().endsWith(".mp4") && video.length() >= frameSize);
        }
        // A photo after the recordings checks that photo mode still works.
        live.findViewById(R.id.state_photo).performClick();
        File photo = scannedAfter(live.findViewById(R.id.button_photo)::performClick);
        assertEquals(new File(MediaUtils.PICTURE_DIR), photo.getParentFile());
        assertTrue(photo.length() > 0);
    }

    /** The first file scanned after the action. */
    private static File scannedAfter(Runnable action) throws Exception {
        // Paths scanned so far are set aside; the first new entry in the shadow's list after
        // action is returned.
        Set<String> seen = new HashSet<>(ShadowMediaScannerConnection.getSavedPaths());
        action.run();
        List<String> added = new ArrayList<>();
        assertTrue(Host.waitFor(() -> {
            added.clear();
            added.addAll(ShadowMediaScannerConnection.getSavedPaths());
            added.removeAll(seen);
            return !added.isEmpty();
        }, 5000));
        return new File(added.get(0));
    }

    /** The white balance bar sets the camera's value; rotate cycles 0, 90, 180, 270, 0. */
    @Test
    public void whiteBalanceAndRotate() throws Exception {
        Host.attach(camera);
        // rotation is static, so it is set to 0 here lest an earlier test leave it turned.
        USBLiveActivity.rotation = 0;
        USBLiveActivity live = Host.startUsbLive(new Intent()).get();
        assertTrue(Host.waitFor(() -> cameraOpened(live), 3000));
        ((SeekBar) live.findViewById(R.id.white_balance)).setProgress(42);
        // Progress 42 on the bar must reach the UVCCamera unchanged as its white balance.
        UVCCamera uvc = ReflectionHelpers.callInstanceMethod(cameraHandler(live), "getCamera");
        assertEquals(42, uvc.getWhiteBlance());

        UVCCameraTextureView view = live.findViewById(R.id.camera_view);
        // Each click adds 90 degrees to the view's rotation, and 270 wraps to 0.
        for (int degrees : new int[] { 90, 180, 270, 0 }) {
            live.findViewById(R.id.button_rotate).performClick();
            assertEquals(degrees, view.getRotation(), 0f);
        }
    }
}
