/*
 * Runs one background thread that opens the StreamSource at the set url and reads frames in a
 * loop. It rotates each frame by the current rotation, publishes it as the latest bitmap, and asks
 * for a redraw, and onDraw paints that bitmap fitted or stretched over the background color. The
 * playbackThread field also serves as the stop signal: a thread keeps running only while the field
 * still points to it, so stopPlayback clears the field and closes the source. The view's monitor
 * makes that check and the publishing of a frame happen as one step.
 */
package com.evnotor.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.evnotor.media.Logger;
import com.evnotor.media.MediaUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Plays the MJPEG stream of a StreamSource on its own thread and draws the latest frame.
 */
public class CameraView extends View {
    /** Display mode that keeps the frame's aspect ratio; any other mode fills the view. */
    public static final int DISPLAY_MODE_FIT = 4;

    private final StreamSource source;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private String url;
    private volatile Thread playbackThread;
    private volatile Bitmap bitmap;
    private volatile boolean playing;
    private volatile int rotation;
    private int displayMode = DISPLAY_MODE_FIT;
    private int overlayBackgroundColor;

    public CameraView(Context context, StreamSource source) {
        super(context);
        this.source = source;
    }

    public void setSource(String url) {
        this.url = url;
        startPlayback();
    }

    public synchronized void startPlayback() {
        // With no url yet, or with a thread already running, this does nothing, so a new url given
        // to setSource during playback is used only after stopPlayback and a later start.
        if (url == null || playbackThread != null) {
            return;
        }
        playbackThread = new Thread("CameraView") {
            @Override
            public void run() {
                try {
                    source.open(url);
                    // The loop ends once stopPlayback or a restart replaces the field, and a frame
                    // that decodes to null is skipped.
                    while (playbackThread == this) {
                        Bitmap frame = source.readFrame();
                        if (frame == null) {
                            continue;
                        }
                        if (rotation != 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotation);
                            // createBitmap with the matrix builds a new rotated copy, so a 640x480
                            // frame turned by 90 degrees becomes 480x640.
                            frame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
                        }
                        // Checking again under the lock means a frame read just before
                        // stopPlayback is never published after the field was cleared.
                        synchronized (CameraView.this) {
                            if (playbackThread != this) {
                                break;
                            }
                            bitmap = frame;
                            playing = true;
                        }
                        postInvalidate();
                    }
                } catch (IOException e) {
                    Logger.logError("CameraView", "stream ended: " + e);
                } finally {
                    synchronized (CameraView.this) {
                        // Only the current thread clears playing, so an old thread that ends late
                        // does not mark a newer one as stopped.
                        if (playbackThread == this) {
                            playing = false;
                        }
                    }
                }
            }
        };
        playbackThread.start();
    }

    public synchronized void stopPlayback() {
        playbackThread = null;
        playing = false;
        // Closing the source makes the playback thread's next read fail with IOException, which
        // ends the thread.
        source.close();
    }

    /**
     * True while frames arrive.
     */
    public boolean isPlaying() {
        return playing;
    }

    /**
     * The latest frame, null before the first.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Writes the latest frame as a JPEG into the picture folder; returns its path, or null when
     * there is no frame or it could not be written.
     */
    public String takeSnapshot() {
        // The field is read once so that the null check and the save both use the same frame while
        // newer frames arrive.
        Bitmap frame = bitmap;
        if (frame == null) {
            return null;
        }
        String path = MediaUtils.ensurePictureDir() + MediaUtils.createTimeStampName() + ".jpg";
        try (FileOutputStream out = new FileOutputStream(path)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return path;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns the picture a further step of degrees.
     */
    public void rotate(int degrees) {
        // Positive steps stay within 0..359, so 270 plus 180 gives 90, while a negative step from
        // 0 gives -90. The new angle applies to frames read from now on.
        rotation = (rotation + degrees) % 360;
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
        invalidate();
    }

    public void setOverlayBackgroundColor(int color) {
        overlayBackgroundColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(overlayBackgroundColor);
        Bitmap frame = bitmap;
        if (frame == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        if (displayMode == DISPLAY_MODE_FIT) {
            // Fit mode scales by the smaller ratio and centres the frame. A 640x480 frame in a
            // 1080x1920 view gets scale 1.6875, a size of 1080x810, and a top edge at 555.
            float scale = Math.min(width / (float) frame.getWidth(), height / (float) frame.getHeight());
            int w = Math.round(frame.getWidth() * scale);
            int h = Math.round(frame.getHeight() * scale);
            canvas.drawBitmap(frame, null, new Rect((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), paint);
        } else {
            canvas.drawBitmap(frame, null, new Rect(0, 0, width, height), paint);
        }
    }
}
