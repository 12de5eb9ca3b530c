/*
 * Configures an H.264 encoder for 640x480 semi-planar input at 30 frames a second and about 2
 * Mbit/s. It turns each NV21 camera frame into NV12 before passing it to the base class's
 * queueFrame, which drops the frame unless recording is on.
 */
package com.evnotor.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes the camera's NV21 frames at 640x480 to H.264.
 */
public class VideoEncoder extends Encoder {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    private static final int FRAME_RATE = 30;
    private static final int BIT_RATE = 2000000;

    public VideoEncoder(Muxer muxer, EncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    protected MediaCodec createCodec() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, WIDTH, HEIGHT);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // A key frame about every second, which is every 30 frames at the set frame rate.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return codec;
    }

    /**
     * Queues one NV21 frame; its interleaved VU plane is turned into the UV order (NV12) that
     * YUV420SemiPlanar asks for.
     */
    public void encode(ByteBuffer frame) {
        // The frame is copied out so the byte swap runs on a private array, and reading it moves
        // the caller's buffer position to its limit.
        byte[] data = new byte[frame.remaining()];
        frame.get(data);
        // The chroma plane begins right after the WIDTH*HEIGHT luma bytes, so the loop starts at
        // 307200. On a full 460800-byte frame it swaps 76800 V,U pairs into U,V order, and the i +
        // 1 bound leaves a trailing odd byte alone.
        for (int i = WIDTH * HEIGHT; i + 1 < data.length; i += 2) {
            byte v = data[i];
            data[i] = data[i + 1];
            data[i + 1] = v;
        }
        queueFrame(ByteBuffer.wrap(data));
    }
}
