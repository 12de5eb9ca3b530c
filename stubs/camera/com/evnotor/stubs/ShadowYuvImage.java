/*
 * Stand-in for the phone's YUV-to-JPEG encoder: Robolectric's graphics cannot compress a YuvImage
 * (compressToJpeg answers false), so under Robolectric this shadow turns the NV21 or YUY2 pixels of
 * the rectangle into RGB (BT.601) and compresses them through Bitmap as a real JPEG.
 */
package com.evnotor.stubs;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] yuv = image.getYuvData();
        // The row stride is taken as the image width, so any strides given to the YuvImage
        // constructor are ignored here, while Android's YuvImage reads each row at its given
        // stride.
        int width = image.getWidth();
        int[] colors = new int[rectangle.width() * rectangle.height()];
        // No check keeps the rectangle inside the image: Android's compressToJpeg throws
        // IllegalArgumentException for such a rectangle, while here it reads the wrong bytes or
        // fails with an array index error.
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma;
                int u;
                int v;
                if (image.getYuvFormat() == ImageFormat.NV21) {
                    int chroma = width * image.getHeight() + (y / 2) * width + (x & ~1);
                    luma = yuv[y * width + x] & 0xFF;
                    v = yuv[chroma] & 0xFF;
                    u = yuv[chroma + 1] & 0xFF;
                } else {
                    int pair = (y * width + (x & ~1)) * 2;
                    luma = yuv[pair + (x & 1) * 2] & 0xFF;
                    u = yuv[pair + 1] & 0xFF;
                    v = yuv[pair + 3] & 0xFF;
                }
                colors[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = rgb(luma, u - 128, v - 128);
            }
        }
        return Bitmap.createBitmap(colors, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int rgb(int luma, int u, int v) {
        int r = clamp(luma + (int) (1.402f * v));
        int g = clamp(luma - (int) (0.344f * u + 0.714f * v));
        int b = clamp(luma + (int) (1.772f * u));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
