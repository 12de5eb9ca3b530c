/*
 * Sends messages to Android's log only while the static debugEnabled switch is on; each public
 * level method forwards to println with no throwable.
 */
package com.evnotor.media;

import android.util.Log;

public class Logger {
    public static boolean debugEnabled = false;

    public static void logInfo(String format, Object... args) {
        println(Log.INFO, null, format, args);
    }

    public static void logDebug(String format, Object... args) {
        println(Log.DEBUG, null, format, args);
    }

    public static void logError(String format, Object... args) {
        println(Log.ERROR, null, format, args);
    }

    /**
     * The format argument is used as the log tag, and the args are concatenated with no separator,
     * so logInfo("Cam", "w=", 640) logs "w=640" under tag Cam. A non-null throwable would replace
     * that text with its message and stack trace.
     */
    private static void println(int priority, Throwable throwable, String format, Object... args) {
        if (!debugEnabled) {
            return;
        }

        String content = "";
        if (null == throwable) {
            if (args != null && args.length > 0) {
                for (Object arg : args) {
                    content += arg;
                }
            }
        } else {
            content = String.format("%1$s\n%2$s", throwable.getMessage(), Log.getStackTraceString(throwable));
        }
        Log.println(priority, format, content);
    }

    public static void setDebugEnabled(boolean debugEnabled) {
        Logger.debugEnabled = debugEnabled;
    }
}
