/*
 * Records video as a stream of JPEG frames that an external ffmpeg binary turns into AVI segments
 * and then into one MP4, optionally muxed with microphone audio. startRecording clears the temp
 * and audio folders, starts a MediaRecorder when audio is wanted, and starts FrameCapture.
 * FrameCapture's timer saves each current frame through FrameSaver into numbered folders and hands
 * each finished folder to FrameEncoder. Every 30 s a SegmentMerger joins the segments made so far,
 * guarded by the shared idle flag. stopRecording encodes the last folder, waits for idle and runs
 * VideoFinalizer, which writes outputPath under Video/.
 */
package com.evnotor.recorder;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.evnotor.media.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class VideoRecorder {

    private Bitmap currentFrame;
    private MediaRecorder recorder;
    Process process = null;
    private int frameRate = 20;
    private boolean hasAudio = false;
    private boolean audioActive = false;
    /**
     * Number given to the next segment folder; temp0 is the first folder, so the first switch goes
     * to temp1.
     */
    public int segmentIndex = 1;
    /**
     * Number of the next frame inside the current segment folder; the capture tick reads and
     * advances it, and each FrameSaver copies it.
     */
    public int frameCounter = 1;
    /**
     * Name of the folder under temp/ that frames are being written to now.
     */
    public String segmentDir = "temp0";
    private String outputPath = "";
    private final String folderName;
    private String baseDir;
    public Timer frameTimer;
    private Timer audioTimer;
    private Timer videoTimer;
    /**
     * Cleared by SegmentMerger while it merges; the merge timer and the stop poller start work
     * only while it is true.
     */
    private boolean idle;
    private FfmpegRunner ffmpegRunner;

    /**
     * External storage getPath() has no trailing separator, so folderName must start with "/".
     * idle starts true so a stop before any merge can finalize at once.
     */
    public VideoRecorder(String folderName, Boolean hasAudio)
    {
        this.folderName = folderName;
        // Unboxing means a null hasAudio throws NullPointerException here.
        this.hasAudio = hasAudio.booleanValue();

        this.baseDir = Environment.getExternalStorageDirectory().getPath() + folderName + "/";
        this.idle = true;
        this.ffmpegRunner = FfmpegRunner.getInstance();

        if(hasAudio)
            Log.e("hasAudio","true");
        else
            Log.e("hasAudio","false");

    }

    public String getOutputPath() {
        return this.outputPath;
    }

    /**
     * Deletes a file, or deletes a folder after recursively deleting each of its children; a
     * folder that lists as null or empty is deleted directly, and a missing path is ignored.
     */
    protected static void deleteRecursively(File file) {
        File[] children;
        if (!file.exists())
            return;
        if (file.isFile()) {
            file.delete();
        } else if (((children = file.listFiles()) == null) || (children.length == 0)) {
            file.delete();
        } else {
            for (int k = 0; ; k++) {
                if (k >= children.length) {
                    file.delete();
                    return;
                }
                deleteRecursively(children[k]);
            }
        }
    }


    /**
     * Unlike setFrame, also recomputes frameRate from the new frame's width.
     */
    public void updateFrame(Bitmap frame)
    {
        this.currentFrame = frame;
        computeFrameRate();
    }


    public int getFrameRate() {
        return this.frameRate;
    }

    /**
     * Stops capture and the periodic merge, resets the counters, fixes outputPath under Video/ and
     * encodes the folder still in progress. videoTimer checks idle 1 s after the stop and every
     * 1.5 s after that, starts VideoFinalizer on the first idle check and cancels itself, so the
     * finalizer waits for any running merge.
     */
    public void stopRecording() {
        if (this.frameTimer != null) {
            this.frameTimer.cancel();
        }
        if(this.audioTimer != null)
        {
            this.audioTimer.cancel();
        }
        this.segmentIndex = 0;
        this.frameCounter = 0;
        this.audioActive = false;
        this.outputPath = this.baseDir + "Video/" + MediaUtils.createTimeStampName() + ".MP4";
        new FrameEncoder(this.segmentDir).start();
        this.videoTimer = new Timer();
        this.videoTimer.schedule(new TimerTask() {
            public void run() {
                if (VideoRecorder.this.idle) {
                    new VideoRecorder.VideoFinalizer().start();
                    VideoRecorder.this.videoTimer.cancel();
                }
            }
        }, 1000L, 1500L);
        // Stopping the recorder can throw, for example when no audio recording was started and
        // recorder is null; any throwable is ignored.
        try {
            this.recorder.stop();
            this.recorder.reset();
            this.recorder.release();
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Needs mounted external storage and at least one frame. It returns 4 once capture has started
     * and 0 if setup throws. Without audio it returns early after starting capture; with audio it
     * first starts a fresh MediaRecorder writing audio/temp.aac, and capture starts even if that
     * recorder fails.
     */
    public int startRecording() {
        FrameCapture frameCapture;
        String audioDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)&&currentFrame!= null)
        {
            String tempDir = Environment.getExternalStorageDirectory().getPath() + folderName + "/temp/";
            audioDir = Environment.getExternalStorageDirectory().getPath() + folderName + "/audio/";
            File tempFolder = new File(tempDir);
            File audioFolder = new File(audioDir);
            // Leftover temp and audio folders from an earlier take are removed so that old frames
            // and segments are not merged into the new video.
            if ((tempFolder.exists()) || (audioFolder.exists())) {
                deleteRecursively(tempFolder);
                deleteRecursively(audioFolder);
            }
            audioActive = true;

            frameCapture = new FrameCapture();
            if (!hasAudio) {
                frameCapture.start();
                audioTimer = new Timer();
                // Merges run every 30 s, starting 30 s after the start, and only while idle is
                // true.
                if (audioActive)
                    audioTimer.schedule(new TimerTask() {
                        public void run() {
                            if (idle) new VideoRecorder.SegmentMerger().start();
                        }
                    }, 30000L, 30000L);
                return 4;
            }
        }
        else
        {
            // When storage is not mounted or no frame exists yet, frameCapture stays null, so
            // frameCapture.start() below throws and the outer catch makes the method return 0.
            frameCapture = null;
            audioDir = "";
        }
        try {
            // A recorder left from an earlier take is let go before a new one is made.
            try {
                // On the first call recorder is null, and the resulting exception is ignored.
                recorder.stop();
                recorder.reset();
                recorder.release();
            }
            catch (Throwable ignored)
            {
            }
            recorder = new MediaRecorder();
            try {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                File audioFolder = new File(audioDir);
                File audioFile = new File(audioDir + "temp.aac");
                if (audioFile.exists())
                    audioFile.delete();
                if ((!audioFolder.exists()) || (!audioFolder.isDirectory())) {
                    audioFolder.mkdirs();
                }
                recorder.setOutputFile(audioDir + "temp.aac");
                recorder.prepare();
                recorder.start();
            }
            catch (Throwable e)
            {
                // If any setup step fails, the recorder is released and capture goes on without
                // audio.
                try {
                    recorder.stop();
                    recorder.reset();
                    recorder.release();
                }
                catch (Throwable ignored)
                {
                }
            }
            frameCapture.start();
            audioTimer = new Timer();
            if (audioActive) {
                audioTimer.schedule(new TimerTask() {
                    public void run() {
                        if (idle) new VideoRecorder.SegmentMerger().start();
                    }
                }, 30000L, 30000L);
            }
            return 4;
        }
        catch (Throwable ignored)
        {
        }
        return 0;
    }

    /**
     * Matches digits only, and also the empty string, since the pattern allows zero digits.
     */
    public boolean isNumeric(String name) {
        return Pattern.compile("[0-9]*").matcher(name).matches();
    }


    /**
     * True from the point where startRecording finds mounted storage and a frame until
     * stopRecording runs.
     */
    public boolean isRecording()
    {
        return this.audioActive;
    }


    /**
     * Replaces the frame without touching frameRate.
     */
    public void setFrame(Bitmap frame)
    {
        this.currentFrame = frame;
    }


    /**
     * Maps the frame width to frames per second: 640 gives 20, 800 gives 10, 1024 gives 8, 1280
     * gives 5, 1600 gives 4, 2048 gives 2, and any other width gives 5. The capture period is then
     * 1000 / frameRate ms, for example 50 ms at width 640.
     */
    protected void computeFrameRate()
    {
        this.frameRate = 1;
        switch (this.currentFrame.getWidth()) {
            case 640: this.frameRate = 20;
            return;
            case 800: this.frameRate = 10;
            return;
            case 1024: this.frameRate = 8;
            return;
            case 1280: this.frameRate = 5;
            return;
            case 1600: this.frameRate = 4;
            return;
            case 2048: this.frameRate = 2;
            return;
            }
        this.frameRate = 5;
    }


    /**
     * The thread only schedules frameTask on frameTimer and then ends, so the ticks run on the
     * timer's thread. The period is fixed at 1000 / frameRate ms when the task is scheduled, so a
     * later change to the frame rate does not alter it.
     */
    public class FrameCapture extends Thread
    {
        TimerTask frameTask;
        public FrameCapture()
        {
        }
        public void run()
        {
            this.frameTask = new TimerTask()
            {
                public void run()
                {
                    // every 15 frames the current segment is encoded and a new segment folder is started
                    if (VideoRecorder.this.frameCounter % 15 == 0)
                    {
                        // Traced from the start, frames 1 to 14 go into temp0. On the tick where
                        // frameCounter is 15, temp0 goes to the encoder, segmentDir becomes temp1,
                        // segmentIndex becomes 2 and frameCounter becomes 1. That tick's frame is
                        // then saved as 00001 in temp1, so each folder receives 14 frames.
                        new VideoRecorder.FrameEncoder(VideoRecorder.this.segmentDir).start();
                        VideoRecorder.this.segmentDir = ("temp" + String.valueOf(VideoRecorder.this.segmentIndex));
                        VideoRecorder.this.segmentIndex++;
                        VideoRecorder.this.frameCounter = 1;
                    }
                    // FrameSaver copies segmentDir and frameCounter as it is constructed, so it is
                    // made after the switch above and before the increment below.
                    new VideoRecorder.FrameSaver().start();
                    VideoRecorder.this.frameCounter++; 
                }
            };
            frameTimer = new Timer();
            frameTimer.schedule(this.frameTask, 0L,1000 / frameRate);
        }
    }


    /**
     * Encodes one folder of JPEG frames into temp/video/<n>.avi with the bundled ffmpeg, where n
     * is the number after "temp" in the folder name; for example, temp12 gives 12.avi. The frame
     * folder is deleted 2 s after the command is handed to ffmpegRunner.
     */
    public class FrameEncoder extends Thread
    {
        private String segmentName;
        public FrameEncoder(String segmentName)
        {
            this.segmentName = segmentName;
        }

        public void run()
        {
            String recorderDir = Environment.getExternalStorageDirectory().getPath() + folderName + "/";
            File videoFolder = new File(recorderDir + "temp/video/");
            // substring(4) drops the "temp" prefix, and parseInt throws for a name that is not
            // temp followed by digits.
            int segmentNumber = Integer.parseInt(this.segmentName.substring(4));

            if ((!videoFolder.exists()) || (!videoFolder.isDirectory()))
                videoFolder.mkdirs();

            try
            {
                Runtime.getRuntime().exec("chmod 755 " + recorderDir);
                Runtime.getRuntime().exec("chmod 6755 /data/data/com.evnotor.evnotor/ffmpeg");

                // frameRate is read at encode time and used as both the input image rate and the
                // output rate.
                String inputRate = "" + frameRate;
                String framePattern = recorderDir + "temp/" + this.segmentName + "/%5d.jpg";
                String outputRate = "" + frameRate;
                String segmentFile = recorderDir + "temp/video/" + segmentNumber + ".avi";
                try
                {
                    String[] command = {
                            "/data/data/com.evnotor.evnotor/ffmpeg", "-r", inputRate, "-i", framePattern, "-r", outputRate, segmentFile
                    };
                    ffmpegRunner.run(command);

                    new Timer().schedule(new TimerTask()
                    {
                        public void run()
                        {
                            File frameFolder = new File(Environment.getExternalStorageDirectory().getPath() + folderName + "/temp/" + segmentName + "/");
                            if (frameFolder.exists())
                                deleteRecursively(frameFolder);
                        }
                    }
                            , 2000L);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Writes a frame as a quality-90 JPEG into temp/<frameDir>/, named by its frame number.
     */
    public class FrameSaver extends Thread {
        // Taken when the capture tick makes the saver, before the tick moves the folder and counter on.
        private final String frameDir = segmentDir;
        private final int frameNumber = frameCounter;

        public FrameSaver() {
        }

        @SuppressLint({"NewApi"})
        public void run() {
            try {
                String framePath = Environment.getExternalStorageDirectory().getPath() + folderName + "/temp/" + frameDir + "/";
                File frameFolder = new File(framePath);
                if ((!frameFolder.exists()))
                {
                    frameFolder.mkdirs();
                    frameFolder.setReadable(true);
                }
                // Adding four zeros in front and keeping the last five characters pads the number
                // to five digits: 7 becomes 00007 and 123 becomes 00123.
                String paddedNumber = "0000" + String.valueOf(frameNumber);
                File frameFile = new File(framePath + paddedNumber.substring(-5 + paddedNumber.length()) + ".jpg");
                if ((!frameFile.exists()))
                {
                    frameFile.createNewFile();
                }
                FileOutputStream out = new FileOutputStream(frameFile);
                try {
                    // currentFrame is read when this thread runs, so it can be newer than the
                    // frame that was current at the tick.
                    currentFrame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                } finally {
                    out.close();
                }
                return;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Concatenates every segment in temp/video, in numeric order, into one file named by
     * createTimeStampName in the same folder, then deletes the inputs, so later merges and the
     * finalizer see the merged file in their place. idle stays false while this runs.
     */
    public class SegmentMerger extends Thread
    {
        public SegmentMerger()
        {
        }
        public void run()
        {
            idle = false;
            String videoDir = Environment.getExternalStorageDirectory().getPath() + folderName + "/temp/video/";
            String[] segments = new File(videoDir).list();
            Arrays.sort(segments, new NumericNameComparator());
            // The while body runs at most once: it returns on success, and after a caught
            // exception the inner loops have left i at segments.length, which ends the loop.
            int i = 0;
            while (i < segments.length)
                try
                {
                    // ffmpeg's concat input lists every segment by its full path, joined with "|".
                    String concatInput = "concat:";
                    for (i = 0; i < segments.length; i++)
                        concatInput = concatInput + (i > 0 ? "|" : "") + videoDir + segments[i];
                    String mergedFile = videoDir + MediaUtils.createTimeStampName() + ".avi";
                    List<String[]> commands = new ArrayList<String[]>();
                    commands.add(new String[] {
                            "/data/data/com.evnotor.evnotor/ffmpeg", "-i", concatInput, "-vcodec", "copy", mergedFile
                    });
                    ffmpegRunner.run(commands);
                    for (i = 0; i < segments.length; i++) {
                        File segmentFile = new File(videoDir + segments[i]);
                        if (segmentFile.exists())
                            segmentFile.delete();
                    }
                    idle = true;
                    return;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            idle = true;
        }
    }

    /**
     * Builds the final file at outputPath from the segments in temp/video. With audio, it first
     * concatenates them into audio/temp.avi and then muxes that with audio/temp.aac, copying both
     * streams, where aac_adtstoasc converts the ADTS audio headers for the MP4 container. The
     * whole temp folder is deleted 1.8 s after that step.
     */
    public class VideoFinalizer extends Thread
    {
        public VideoFinalizer()
        {
        }

        public void run()
        {
            String segmentList = listFrameFiles();
            String joinedVideo = baseDir + "audio/temp.avi";
            String audioFile = baseDir + "audio/temp.aac";
            String output = outputPath;

            try
            {
                if (hasAudio)
                {
                    segmentList = "concat:" + segmentList;
                    List<String[]> commands = new ArrayList<String[]>();
                    String[] joinCommand = {
                            "/data/data/com.evnotor.evnotor/ffmpeg", "-i", segmentList, "-vcodec", "copy", joinedVideo
                    };
                    String[] muxCommand = {
                            "/data/data/com.evnotor.evnotor/ffmpeg", "-i", joinedVideo, "-i", audioFile, "-vcodec", "copy", "-acodec", "copy", "-bsf:a", "aac_adtstoasc", output
                    };
                    commands.add(joinCommand);
                    commands.add(muxCommand);
                    ffmpegRunner.run(commands);
                }
                new Timer().schedule(new TimerTask()
                {
                    public void run()
                    {
                        VideoRecorder.deleteRecursively(new File(Environment.getExternalStorageDirectory().getPath() + folderName + "/temp/"));
                    }
                }
                        , 1800L);

                // Without audio the segments are joined straight into outputPath; with audio the
                // mux above already wrote it.
                if (!hasAudio) {
                    String concatInput = "concat:" + segmentList;
                    List<String[]> commands = new ArrayList<String[]>();
                    commands.add(new String[] {
                            "/data/data/com.evnotor.evnotor/ffmpeg", "-i", concatInput, "-vcodec", "copy", output
                    });
                    ffmpegRunner.run(commands);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the full paths of the files in temp/video in numeric order, joined with "|"; for
     * example, 2.avi, 10.avi and 1.avi give .../1.avi|.../2.avi|.../10.avi. A missing or empty
     * folder gives an empty string.
     */
    public String listFrameFiles()
    {
        String videoDir = this.baseDir + "temp/video/";
        String[] segments = new File(videoDir).list();
        String joined = "";
        if ((segments != null) && (segments.length > 0)) {
            Arrays.sort(segments, new NumericNameComparator());
            for (int i = 0; ; i++) {
                if (i >= segments.length) {
                    // Strips the one trailing separator that the loop leaves.
                    if (joined.length() >= 1)
                        joined = joined.substring(0, -1 + joined.length());
                    Log.i("stepname com", joined);
                    return joined;
                }
                joined = joined + videoDir + segments[i] + "|";
            }
        }
        return joined;
    }

    /**
     * Orders names by the number before the first '.'; a non-numeric first name sorts before the
     * other, and equal numbers compare as 0.
     */
    private class NumericNameComparator
            implements Comparator<String>
    {
        private NumericNameComparator()
        {
        }

        public int compare(String name1, String name2)
        {
            return compareFileNames(name1, name2);
        }

        /**
         * Numeric order puts 2.avi before 10.avi, where string order would not. A name with no '.'
         * makes substring throw, and a name starting with '.' gives an empty number that isNumeric
         * accepts but parseInt rejects; both exceptions are caught and give 0.
         */
        public int compareFileNames(String name1, String name2)
        {
            try
            {
                String number1 = name1.substring(0, name1.indexOf("."));
                String number2 = name2.substring(0, name2.indexOf("."));
                if (!VideoRecorder.this.isNumeric(number1))
                    return -1;
                if (!VideoRecorder.this.isNumeric(number2))
                    return 1;
                int difference = Integer.parseInt(number1) - Integer.parseInt(number2);
                if (difference < 0)
                    return -1;
                if (difference > 0)
                    return 1;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return 0;
        }
    }
}
