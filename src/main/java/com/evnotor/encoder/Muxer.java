package com.evnotor.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.evnotor.media.MediaUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes its encoder's track into a file of the video folder, named by time with the given
 * extension.
 */
public class Muxer {
    private final String outputPath;
    private final MediaMuxer mediaMuxer;
    private Encoder encoder;
    private boolean started;

    public Muxer(String extension) throws IOException {
        outputPath = MediaUtils.VIDEO_DIR + MediaUtils.createTimeStampName() + extension;
        mediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    void setEncoder(Encoder encoder) {
        this.encoder = encoder;
    }

    String getOutputPath() {
        return outputPath;
    }

    public void prepare() throws IOException {
        encoder.prepare();
    }

    public void startRecording() {
        encoder.startRecording();
    }

    public void stopRecording() {
        encoder.stopRecording();
    }

    /**
     * Adds the encoder's track and starts the file, which takes samples from then on.
     */
    synchronized int addTrack(MediaFormat format) {
        int track = mediaMuxer.addTrack(format);
        mediaMuxer.start();
        started = true;
        return track;
    }

    synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (started) {
            mediaMuxer.writeSampleData(track, data, info);
        }
    }

    synchronized void release() {
        if (started) {
            mediaMuxer.stop();
            started = false;
        }
        mediaMuxer.release();
    }
}
