/*
 * Stand-in for the UVC camera library (com.serenegiant), which no registry serves: only the
 * members that the app calls. The app only implements the parent interface of the camera dialog.
 */
package com.serenegiant.usb;

public class CameraDialog {
    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);
    }
}
