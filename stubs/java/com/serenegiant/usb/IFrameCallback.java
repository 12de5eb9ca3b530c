/*
 * Stand-in for the UVC camera library (com.serenegiant), which no registry serves: only the
 * members that the app calls. Receives the preview frames of a UVCCamera.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
