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

/**
 * Records by saving the current frame as numbered JPEGs in temp/tempN folders, encoding each full
 * folder with ffmpeg into temp/video/N.avi, merging those every 30 s, and joining them into
 * Video/<timestamp>.MP4 on stop.
 */
public class VideoRecorder {

    private Bitmap currentFrame;
    private MediaRecorder recorder;
    Process process = null;
    private int frameRate = 20; private boolean hasAudio = false;
    private boolean audioActive = false;
    public int segmentIndex = 1;
    public int frameCounter = 1;public String segmentDir = "temp0";
    private String outputPath = "";
    private final String folderName; private String baseDir;
    public java.util.Timer frameTimer;
    private java.util.Timer audioTimer;
    private java.util.Timer videoTimer;
    private boolean idle;
    /**
     * External storage getPath() has no trailing separator, so paramString must start with "/".
     * idle starts true so a stop before any merge can finalize at once.
     */
    private FfmpegRunner ffmpegRunner; public VideoRecorder(String paramString, Boolean paramBoolean)
  {
    this.folderName=paramString;
    this.hasAudio=paramBoolean.booleanValue();
   
    this.baseDir = (Environment.getExternalStorageDirectory().getPath() + paramString + "/");this.idle = true;
    this.ffmpegRunner = FfmpegRunner.getInstance();

      if(hasAudio)
          Log.e("hasAudio","true");
      else
          Log.e("hasAudio","false");

  }public String getOutputPath(){return this.outputPath;}
  /**
   * Deletes depth-first; a missing path is a no-op, and a directory whose listing returns null is
   * treated as empty.
   */
  protected static void deleteRecursively(File paramFile) {
    File[] arrayOfFile;if (!paramFile.exists())
      return;if (paramFile.isFile()) {
      if (paramFile.delete());
    } else if (((arrayOfFile = paramFile.listFiles()) == null) || (arrayOfFile.length == 0)) {
      if (paramFile.delete());
    } else {
      for (int k = 0; ; k++) { if (k >= arrayOfFile.length) { if (paramFile.delete()) return; return; }
        deleteRecursively(arrayOfFile[k]); }
    }
  }


    /**
     * Unlike setFrame, this also recomputes frameRate from the frame width.
     */
    public void updateFrame(Bitmap frame)
    {
        this.currentFrame = frame; computeFrameRate();
    }


    public int getFrameRate() {
        return this.frameRate;
    }

    public void stopRecording() {
        if (this.frameTimer != null) {
            this.frameTimer.cancel();
        }
        if(this.audioTimer != null)
        {
            this.audioTimer.cancel();
        }this.segmentIndex = 0;this.frameCounter = 0;
        // outputPath must be set before VideoFinalizer runs, since the finalizer reads it; the
        // partly filled segment is encoded here because the cancelled capture timer never reaches
        // the 15-frame mark for it.
        this.audioActive = false;this.outputPath = (this.baseDir + "Video/" + MediaUtils.createTimeStampName() + ".MP4"); (new FrameEncoder(this.segmentDir)).start();
        this.videoTimer = new Timer(); if (this.hasAudio) {
        }
        // Polls every 1.5 s after a 1 s delay and starts the finalizer only while no SegmentMerger
        // is running (idle), then cancels itself so it fires once.
        this.videoTimer.schedule(new TimerTask() { public void run() {
            if (VideoRecorder.this.idle) { new VideoRecorder.VideoFinalizer().start(); VideoRecorder.this.videoTimer.cancel(); }
        }
        }, 1000L, 1500L);
        // recorder is only created on the audio path, so a null or unstarted recorder is expected
        // here and any Throwable is swallowed.
        try {
            this.recorder.stop();
            this.recorder.reset();
            this.recorder.release();
        }
        catch (Throwable localThrowable6)
        {
        }
    }

    /**
     * Returns 4 once capture has started and 0 otherwise; needs mounted storage and a frame
     * already set by updateFrame or setFrame.
     */
    public int startRecording() {
        FrameCapture localFrameCapture;
        String str;
        int i;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)&&currentFrame!= null)
        {
            Object localObject = Environment.getExternalStorageDirectory().getPath() + folderName + "/temp/";
            str = Environment.getExternalStorageDirectory().getPath() + folderName + "/audio/";
            File localFile1 = new File((String)localObject);
            File localFile2 = new File(str);
            // Clears frames and audio left over from a previous session.
            if ((localFile1.exists()) || (localFile2.exists())) {
                deleteRecursively(localFile1);
                deleteRecursively(localFile2);
            }
            audioActive = true;

            localFrameCapture = new FrameCapture();
            // Without audio, capture starts and the method returns here; the MediaRecorder setup
            // below is for audio only.
            if (!hasAudio) {
                localFrameCapture.start();
                // Every 30 s, merges encoded segments unless a previous merge is still running.
                audioTimer = new Timer();
                if (audioActive)
                    audioTimer.schedule(new TimerTask() {
                        public void run() { if (idle) new VideoRecorder.SegmentMerger().start();
                        }
                    }, 30000L, 30000L);
                return 4;
            }
        }
        else
        {
            localFrameCapture = null;
            str = "";
        }
        try {
                // A recorder left from an earlier take is let go before a new one is made.
                try {
                    recorder.stop();
                    recorder.reset();
                    recorder.release();
                }
                catch (Throwable localThrowable5)
                {
                }
                recorder = new MediaRecorder();
                try {
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    File localFile2 = new File(str);
                    File localFile3 = new File(str + "temp.aac");
                    // A leftover temp.aac is removed so the recorder writes a fresh file.
                    if (localFile3.exists())
                        localFile3.delete();
                    if ((!localFile2.exists()) || (!localFile2.isDirectory())) {
                        localFile2.mkdirs();
                    }
                    localFile2.exists();localFile2.isDirectory();
                    recorder.setOutputFile(str + "temp.aac");
                    recorder.prepare();
                    recorder.start();
                }
                catch (Throwable localThrowable7)
                {
                    try {
                        recorder.stop();
                        recorder.reset();
                        recorder.release();
                    }
                    catch (Throwable localThrowable6)
                    {
                    }
                }
                localFrameCapture.start();
                audioTimer = new Timer();
                if (audioActive) {
                    audioTimer.schedule(new TimerTask() {
                        public void run() { if (idle) new VideoRecorder.SegmentMerger().start();
                        }
                    }, 30000L, 30000L);
                }
                i = 4;
            return i;


        }
        catch (Throwable localThrowable3)
        {
        }
        return 0;
    }

    /**
     * The pattern also matches the empty string, so "" counts as numeric.
     */
    public boolean isNumeric(String paramString) {
        String str = "[0-9]*";
        Pattern localPattern = Pattern.compile(str);
        return localPattern.matcher(paramString).matches();
    }


    public boolean isRecording()
    {
        return this.audioActive;
    }


    public void setFrame(Bitmap frame)
    {
        this.currentFrame = frame;
    }


    /**
     * Maps known widths to rates, wider frames getting fewer per second; any other width gets 5.
     * The rate is never 0, so 1000 / frameRate cannot divide by zero; e.g. 1024 wide gives 8 fps,
     * a frame every 125 ms.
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
     * Drives capture from a Timer; the thread itself only schedules and then ends.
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
                        // The old folder name is passed before segmentDir changes, so the encoder
                        // gets the finished segment.
                        new VideoRecorder.FrameEncoder(VideoRecorder.this.segmentDir).start();
                        VideoRecorder.this.segmentDir = ("temp" + String.valueOf(VideoRecorder.this.segmentIndex));
                        // e.g. "temp0" with index 1 becomes "temp1" and index 2. The counter is
                        // reset to 1, saved, then incremented, so the check hits at 15 and each
                        // segment holds 00001 to 00014.
                        VideoRecorder.this.segmentIndex++;VideoRecorder.this.frameCounter = 1;
                    }
                    new VideoRecorder.FrameSaver().start();
                    VideoRecorder.this.frameCounter++; 
                }
            };
            frameTimer = new java.util.Timer();
            // The period is fixed from frameRate at scheduling; later rate changes do not alter
            // it.
            frameTimer.schedule(this.frameTask, 0L,1000 / frameRate);
        }
    }


    /**
     * Encodes one folder "tempN" to temp/video/N.avi; the name must be "temp" followed by digits
     * or parseInt throws.
     */
    public class FrameEncoder extends Thread
    {
        private String segmentName;
        public FrameEncoder(String paramString)
        {
            this.segmentName = paramString;
        }

        public void run()
        {
            String str1 = Environment.getExternalStorageDirectory().getPath() + folderName + "/";
            File localFile = new File(str1 + "temp/video/");
            int i = Integer.parseInt(this.segmentName.substring(4));

            if ((!localFile.exists()) || (!localFile.isDirectory()))
                localFile.mkdirs();

            try
            {
                String str2 = "chmod 755 " + str1;
                Runtime.getRuntime().exec(str2);
                Runtime.getRuntime().exec("chmod 6755 /data/data/com.evnotor.evnotor/ffmpeg");

                // Input and output rates match, so each JPEG becomes one video frame; 14 frames at
                // 20 fps give 0.7 s.
                String inputRate = "" + frameRate;
                String str3 = str1 + "temp/" + this.segmentName + "/%5d.jpg";
                String outputRate = "" + frameRate;
                String str4 = str1 + "temp/video/" + i + ".avi";
                try
                {
                    String[] arrayOfString = {
                            "/data/data/com.evnotor.evnotor/ffmpeg", "-r", inputRate, "-i", str3,"-r", outputRate,str4
                    };
                    ffmpegRunner.run(arrayOfString);

                    // The frame folder is deleted 2 s later on its own timer.
                    new Timer().schedule(new TimerTask()
                    {
                        public void run()
                        {
                            File localFile = new File(Environment.getExternalStorageDirectory().getPath() + folderName + "/temp/" + segmentName + "/");
                            if (localFile.exists())
                                deleteRecursively(localFile);
                        }
                    }
                            , 2000L);
                }
                catch (Exception localException)
                {
                    localException.printStackTrace();
                }
            }
            catch (IOException localIOException)
            {
                localIOException.printStackTrace();
            }
        }
    }


    /**
     * Writes the current frame as a quality-90 JPEG into the current segment folder.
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
                String str1 = Environment.getExternalStorageDirectory().getPath() + folderName + "/temp/" + frameDir + "/";
                File localFile1 = new File(str1);
                if ((!localFile1.exists()))
                {
                    localFile1.mkdirs();
                    localFile1.setReadable(true);
                }
                // The name is the counter padded to five digits, e.g. 7 gives "00007" + ".jpg".
                String str2 = "0000" + String.valueOf(frameNumber);
                File localFile2 = new File(str1 + str2.substring(-5 + str2.length()) + ".jpg");
                if ((!localFile2.exists()))
                {
                    localFile2.createNewFile();
                }
                FileOutputStream localFileOutputStream = new FileOutputStream(localFile2);
                try {
                    currentFrame.compress(Bitmap.CompressFormat.JPEG, 90, localFileOutputStream);
                    localFileOutputStream.flush();
                } finally {
                    localFileOutputStream.close();
                }
                return;
            }
            catch (Exception localException) {
                localException.printStackTrace();
            }
        }
    }


    /**
     * Concatenates the segment files in temp/video into one timestamped .avi there and deletes the
     * inputs.
     */
    public class SegmentMerger extends Thread
    {
        public SegmentMerger()
        {
        }
        public void run()
        {
            // idle false holds off VideoFinalizer and the next 30 s merge until this run ends.
            idle = false;
            String str2 = Environment.getExternalStorageDirectory().getPath() + folderName + "/";
            str2 = str2 + "temp/video/";
            File localFile = new File(str2);
            String[] arrayOfString = localFile.list();
            VideoRecorder.NumericNameComparator localNumericNameComparator = new VideoRecorder.NumericNameComparator();
            // Numeric order, so 10.avi sorts after 2.avi.
            Arrays.sort(arrayOfString, localNumericNameComparator);
            int i = 0;
            while (i < arrayOfString.length)
                try
                {
                    // ffmpeg's concat input lists every segment by its full path, joined with "|".
                    String str1 = "concat:";
                    for (i = 0; i < arrayOfString.length; i++)
                        str1 = str1 + (i > 0 ? "|" : "") + str2 + arrayOfString[i];
                    String str3 = str2 + MediaUtils.createTimeStampName() + ".avi";
                    ArrayList localArrayList = new ArrayList();
                    String[] arrayOfString1 = (new String[] {
                            "/data/data/com.evnotor.evnotor/ffmpeg", "-i", str1, "-vcodec", "copy", str3
                    });
                    localArrayList.add(arrayOfString1);
                    ffmpegRunner.run(localArrayList);
                    // Every listed input is deleted after the merge call; only the new timestamped
                    // file stays.
                    for (i = 0; i < arrayOfString.length; i++) {
                        File localFile2 = new File(str2 + arrayOfString[i]);
                        if (localFile2.exists())
                            localFile2.delete();
                    }
                    idle = true;
                    return;
                }
                catch (Exception localException)
                {
                    localException.printStackTrace();
                }
            idle = true;
        }
    }

    /**
     * Joins the segment files in temp/video into outputPath; with audio it first concatenates to
     * audio/temp.avi, then muxes that with audio/temp.aac.
     */
    public class VideoFinalizer extends Thread
    {
        public VideoFinalizer()
        {
        }

        public void run()
        {
            String str1 = "";
            str1 = listFrameFiles();
            String str2 = baseDir + "audio/temp.avi";
            String str3 = baseDir + "audio/temp.avi";
            String str4 = baseDir + "audio/temp.aac";
            String str5 = outputPath;

             try
                {
                    if (hasAudio)
                    {
                        str1 = "concat:" + str1;
                        ArrayList localArrayList1 = new ArrayList();
                        String[] arrayOfString1 = (new String[] {
                                "/data/data/com.evnotor.evnotor/ffmpeg", "-i", str1, "-vcodec", "copy", str2
                        });
                        // aac_adtstoasc rewrites the ADTS AAC stream so it can be stream-copied
                        // into the MP4 container.
                        String[] arrayOfString2 = (new String[] {
                                "/data/data/com.evnotor.evnotor/ffmpeg", "-i", str3, "-i", str4, "-vcodec", "copy", "-acodec", "copy", "-bsf:a", "aac_adtstoasc", str5
                        });
                        localArrayList1.add(arrayOfString1);
                        localArrayList1.add(arrayOfString2);
                        ffmpegRunner.run(localArrayList1);
                    }
                    // The whole temp tree, encoded segments included, is deleted 1.8 s after this
                    // point.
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
                        String str6 = "concat:" + str1;
                        List localArrayList2 = new ArrayList();
                        String[] arrayOfString3 = (new String[] {
                                "/data/data/com.evnotor.evnotor/ffmpeg", "-i", str6, "-vcodec", "copy",str5
                        });
                        localArrayList2.add(arrayOfString3);
                        ffmpegRunner.run(localArrayList2);
                    }
                }
                catch (Exception localException1)
                {
                    localException1.printStackTrace();
                }

        }
    }

    /**
     * Lists encoded segments in temp/video, sorted numerically and joined with "|" as full paths
     * for ffmpeg's concat: input, e.g. 2.avi and 1.avi give "<dir>1.avi|<dir>2.avi". Returns ""
     * when the folder is missing or empty.
     */
    public String listFrameFiles()
    {
        String str1 = this.baseDir + "temp/video/"; File localFile = new File(str1);
        String[] arrayOfString1 = localFile.list(); VideoRecorder.NumericNameComparator localNumericNameComparator = new VideoRecorder.NumericNameComparator();
        String str2 = "";
        if ((arrayOfString1 != null) && (arrayOfString1.length > 0)) {
            Arrays.sort(arrayOfString1, localNumericNameComparator);
            for (int i = 0; ; i++) {
                if (i >= arrayOfString1.length) {
                    // Drops the trailing "|" left by the loop.
                    if (str2.length() >= 1)
                        str2 = str2.substring(0, -1 + str2.length());
                    Log.i("stepname com", str2);
                    return str2; }
                str2 = str2 + str1 + arrayOfString1[i] + "|";
            }
        }
        return str2;
    }

    /**
     * Orders names by the number before the first '.'; a non-numeric first name sorts before the
     * other, and equal numbers compare as 0.
     */
    private class NumericNameComparator
            implements Comparator
    {
        private NumericNameComparator()
        {
        }

        public int compare(Object paramObject1, Object paramObject2)
        {
            return compareFileNames((String)paramObject1, (String)paramObject2);
        }

        public int compareFileNames(String paramString1, String paramString2)
        {
            int j = -1; 	int k = 1;
            try
            {
                // A name without '.' or with an empty prefix makes substring or parseInt throw,
                // and the pair then compares as equal.
                String str1 = paramString1.substring(0, paramString1.indexOf("."));
                String str2 = paramString2.substring(0, paramString2.indexOf("."));
                if (!VideoRecorder.this.isNumeric(str1))
                    return j;
                boolean bool = VideoRecorder.this.isNumeric(str2);
                if (!bool)
                    return k;
                int m = Integer.parseInt(str1) - Integer.parseInt(str2);
                if (m < 0)
                    return j;
                if (m > 0)
                    return k;
            }
            catch (Exception localException)
            {
                localException.printStackTrace();
            }
            return 0;
        }
    }
}
