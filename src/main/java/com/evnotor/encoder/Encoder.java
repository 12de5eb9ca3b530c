package com.evnotor.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.evnotor.media.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base of the encoders: feeds a MediaCodec and hands its output to the Muxer's track. Calls are
 * serialized on the encoder, so frames from the camera's callback thread and the stop request from
 * the camera thread do not overlap.
 */
public abstract class Encoder {
    private static final long TIMEOUT_US = 10000;

    public interface EncoderListener {
        void onPrepared(Encoder encoder);

        void onStopped(Encoder encoder);
    }

    private final Muxer muxer;
    private final EncoderListener listener;
    private MediaCodec codec;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int trackIndex = -1;
    private boolean capturing;
    private long firstFrameTimeUs = -1;

    protected Encoder(Muxer muxer, EncoderListener listener) {
        this.muxer = muxer;
        this.listener = listener;
        muxer.setEncoder(this);
    }

    /**
     * Creates and configures the codec.
     */
    protected abstract MediaCodec createCodec() throws IOException;

    synchronized void prepare() throws IOException {
        codec = createCodec();
        codec.start();
        listener.onPrepared(this);
    }

    synchronized void startRecording() {
        capturing = true;
    }

    /**
     * Sends the end of stream, drains what is left, then releases the codec and the muxer.
     */
    synchronized void stopRecording() {
        if (!capturing) {
            return;
        }
        capturing = false;
        try {
            while (!queueInput(null, 0)) {
                drain(false);
            }
            drain(true);
        } catch (RuntimeException e) {
            Logger.logError("Encoder", "stop: " + e);
        }
        codec.stop();
        codec.release();
        codec = null;
        muxer.release();
        listener.onStopped(this);
    }

    /**
     * Drains the output that the codec has ready, so the next frame finds room.
     */
    public synchronized void frameAvailableSoon() {
        if (capturing) {
            drain(false);
        }
    }

    /**
     * Queues one raw frame; frames handed before startRecording or after stopRecording are dropped.
     */
    protected synchronized void queueFrame(ByteBuffer frame) {
        if (capturing) {
            queueInput(frame, frame.remaining());
        }
    }

    public String getOutputPath() {
        return muxer.getOutputPath();
    }

    /**
     * Queues the frame, or the end of stream when frame is null; false when the codec had no free
     * input buffer.
     */
    private boolean queueInput(ByteBuffer frame, int length) {
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return false;
        }
        ByteBuffer input = codec.getInputBuffer(index);
        input.clear();
        if (frame == null) {
            codec.queueInputBuffer(index, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else {
            input.put(frame);
            codec.queueInputBuffer(index, 0, length, presentationTimeUs(), 0);
        }
        return true;
    }

    private long presentationTimeUs() {
        long now = System.nanoTime() / 1000;
        if (firstFrameTimeUs < 0) {
            firstFrameTimeUs = now;
        }
        return now - firstFrameTimeUs;
    }

    private void drain(boolean untilEndOfStream) {
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEndOfStream) return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                trackIndex = muxer.addTrack(format);
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // the codec's setup data travels in the track's format
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size > 0 && trackIndex >= 0) {
                    output.position(bufferInfo.offset);
                    output.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, output, bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }
}
