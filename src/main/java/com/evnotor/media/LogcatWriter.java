/*
 * Copies logcat lines that mention this process's id into a log file on a background thread.
 * startLogging picks the folder, prepareLogDir creates it and stores it slash-terminated in the
 * static logDir, and startLogcat hands that folder and the pid to a LogcatReader. The reader opens
 * logcat_<yyyyMMdd_HHmmss>.log in append mode when it is constructed and writes timestamped lines
 * in run(). stopLogging only raises the reader's stop flag, and the reader closes the logcat
 * process, its stream and the file itself when its loop ends.
 */
package com.evnotor.media;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Captures this process's logcat output into timestamped files under evnotor/Logcat.
 */
public class LogcatWriter {
    private static LogcatWriter instance = null;
    private static String TAG = LogcatWriter.class.getName();

    private LogcatWriter() {
    }

    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static LogcatWriter getInstance() {
        if (instance == null) instance = new LogcatWriter();
        return instance;
    }

    private LogcatReader logcatThread = null;
    private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat fileFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    private static String logDir;

    private int pid = android.os.Process.myPid();

    /**
     * Uses the shared external storage root when it is mounted, otherwise the app's internal files
     * folder, and appends evnotor/Logcat to either.
     */
    public void startLogging(Context context) {
        String logcatDir;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            logcatDir = Environment
                    .getExternalStorageDirectory().getAbsolutePath() + File.separator + "evnotor/Logcat";
        } else {
            logcatDir = context.getFilesDir().getAbsolutePath() + File.separator + "evnotor/Logcat";
        }

        LogcatWriter.getInstance().startLogcat(logcatDir);
    }

    /**
     * Throws IllegalArgumentException when the path is still not a directory after mkdirs, for
     * example when a plain file already sits there.
     */
    private void prepareLogDir(String dir) {
        File fileDir = new File(dir);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        if (!fileDir.isDirectory()) {
            throw new IllegalArgumentException("The logcat folder path is not a directory: " + dir);
        }

        if (!dir.endsWith("/")) {
            dir += "/";
        }
        logDir = dir;
        Log.d(TAG, logDir);
    }

    public void startLogcat(String logDir) {
        prepareLogDir(logDir);

        if (logcatThread == null) {
            // LogcatWriter.logDir is qualified because the parameter of the same name shadows the
            // static field, and the field holds the slash-terminated form.
            logcatThread = new LogcatReader(String.valueOf(pid), LogcatWriter.logDir);
        }
        logcatThread.start();
    }

    /**
     * The reader checks the flag only between lines, so it stops after the next line arrives or
     * when logcat's output ends.
     */
    public void stopLogging() {
        if (logcatThread != null) {
            logcatThread.requestStop();
            logcatThread = null;
        }
    }


    private class LogcatReader extends Thread {
        private Process logcatProcess;
        private BufferedReader reader = null;
        /**
         * volatile so the reading loop sees the value that requestStop sets from another thread.
         */
        private volatile boolean running = true;
        String command = null; 
        private FileOutputStream fileWriter = null;
        private String pidFilter;

        public LogcatReader(String pid, String outputDir) {
            pidFilter = pid;

            try {
                // If opening fails, the writer stays null and run() reads every line but discards
                // it.
                fileWriter = new FileOutputStream(new File(outputDir, "logcat_" + fileFormat.format(new Date()) + ".log"), true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // Runs without a shell, so no pipe: run() keeps the lines of this pid itself.
            command = "logcat *:e *:w *:d";
        }

        public void requestStop() {
            running = false;
        }

        @Override
        public void run() {
            try {
                logcatProcess = Runtime.getRuntime().exec(command);
                reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()), 1024);
                String line = null;
                while (running && (line = reader.readLine()) != null && running) {
                    if (line.length() == 0)
                        continue;
                    // A line is kept when the pid's decimal string appears anywhere in it.
                    if (fileWriter == null || !line.contains(pidFilter))
                        continue;

                    // Each stored line is the wall-clock time of writing, as yyyy-MM-dd HH:mm:ss,
                    // then two spaces, then the raw logcat line.
                    fileWriter.write((timeFormat.format(new Date()) + "  " + line + "\n").getBytes());
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Cleanup runs whether the loop ended on a stop request, at end of stream or on an
                // IOException.
                if (logcatProcess != null) {
                    logcatProcess.destroy();
                    logcatProcess = null;
                }
                if (reader != null) {
                    try {
                        reader.close();
                        reader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    fileWriter = null;
                }
            }
        }
    }
}
