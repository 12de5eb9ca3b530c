package com.evnotor.recorder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import com.evnotor.media.Logger;

/**
 * Runs ffmpeg command lines one after another, each to its end.
 */
public class FfmpegRunner {
    private static FfmpegRunner instance = null;

    private FfmpegRunner() {
    }

    public static synchronized FfmpegRunner getInstance() {
        if (instance == null) instance = new FfmpegRunner();
        return instance;
    }

    /**
     * Runs the command and waits for it; its output is dropped. Returns the exit code.
     */
    public int run(String[] command) throws IOException, InterruptedException {
        Logger.logInfo("FfmpegRunner", Arrays.toString(command));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("/dev/null")).start();
        return process.waitFor();
    }

    public void run(List<String[]> commands) throws IOException, InterruptedException {
        for (String[] command : commands) {
            run(command);
        }
    }
}
