/*
 * Stand-in for the UVC camera library (com.serenegiant), which no registry serves: only the
 * members that the app calls. A plain device: it keeps its size and white balance and, while the
 * preview runs, hands plain frames of the asked pixel format to the frame callback. It draws
 * nothing on the preview surface. A callback that throws is logged and gets the next frame.
 */
package com.serenegiant.usb;

import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class UVCCamera {
    private static final String TAG = "UVCCamera";
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;
    /** Pixel format of setFrameCallback for NV21; any other gives YUY2. */
    private static final int PIXEL_FORMAT_NV21 = 5;
    private static final int[][] SIZES = { { 640, 480 }, { 800, 600 }, { 1024, 768 }, { 1280, 720 } };
    private static final long FRAME_INTERVAL_MS = 50;

    private USBMonitor.UsbControlBlock ctrlBlock;
    private int width = 640;
    private int height = 480;
    private Surface surface;
    private volatile IFrameCallback frameCallback;
    private volatile int pixelFormat;
    private volatile Thread previewThread;
    private int whiteBalance;

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        this.ctrlBlock = ctrlBlock;
    }

    public String getSupportedSize() {
        return Arrays.deepToString(SIZES);
    }

    public synchronized void setPreviewSize(int width, int height, int frameFormat) {
        if (ctrlBlock == null) {
            throw new IllegalStateException("camera not open");
        }
        for (int[] size : SIZES) {
            if (size[0] == width && size[1] == height) {
                this.width = width;
                this.height = height;
                return;
            }
        }
        throw new IllegalArgumentException("unsupported size " + width + "x" + height);
    }

    public synchronized void setPreviewDisplay(Surface surface) {
        this.surface = surface;
    }

    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        this.pixelFormat = pixelFormat;
        this.frameCallback = callback;
    }

    public synchronized void startPreview() {
        if (ctrlBlock == null || surface == null || previewThread != null) {
            return;
        }
        previewThread = new Thread("UVCCamera") {
            @Override
            public void run() {
                int shade = 0;
                while (previewThread == this) {
                    IFrameCallback callback = frameCallback;
                    if (callback != null) {
                        try {
                            callback.onFrame(frame(pixelFormat, (shade += 8) & 0xFF));
                        } catch (RuntimeException e) {
                            Log.w(TAG, "frame callback failed", e);
                        }
                    }
                    try {
                        Thread.sleep(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        previewThread.start();
    }

    /** A frame of one grey shade: YUY2 takes 2 bytes a pixel, NV21 a Y plane and half a VU plane. */
    private ByteBuffer frame(int format, int shade) {
        int pixels = width * height;
        byte[] data = new byte[format == PIXEL_FORMAT_NV21 ? pixels * 3 / 2 : pixels * 2];
        Arrays.fill(data, (byte) 128);
        if (format == PIXEL_FORMAT_NV21) {
            Arrays.fill(data, 0, pixels, (byte) shade);
        } else {
            for (int i = 0; i < data.length; i += 2) {
                data[i] = (byte) shade;
            }
        }
        return ByteBuffer.wrap(data);
    }

    public synchronized void stopPreview() {
        previewThread = null;
        frameCallback = null;
    }

    public synchronized void destroy() {
        stopPreview();
        ctrlBlock = null;
        surface = null;
    }

    public void setWhiteBlance(int whiteBalance) {
        this.whiteBalance = whiteBalance;
    }

    public int getWhiteBlance() {
        return whiteBalance;
    }
}
