/*
 * Turns the back key into a two-press exit: the first press shows a hint toast and arms a 2000 ms
 * window on a main-thread handler, a second press inside that window finishes the activity, and
 * the timed reset task disarms the window when it lapses. Keys other than back return false.
 */
package com.evnotor.media;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Toast;

import com.evnotor.evnotor.usb.R;

public class ExitConfirmer {
    private Toast toast;
    /**
     * True from a first back press until either the reset task runs or a second press finishes the
     * activity.
     */
    private boolean exitPending;
    private final Activity activity;
    private Handler handler;

    public ExitConfirmer(Activity activity) {
        this.activity = activity;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public boolean handleBack(int keyCode, KeyEvent event) {
        boolean isBackHandled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (exitPending) {
                    // Removing the pending reset stops it from running after the activity has been
                    // finished.
                    handler.removeCallbacks(exitResetTask);
                    if (toast != null) {
                        toast.cancel();
                    }
                    activity.finish();
                } else {
                    exitPending = true;
                    if (toast == null) {
                        // The toast is built once and reused on later first presses.
                        toast = ToastFactory.makeToast(activity, R.string.double_to_exit, 2000);
                    }
                    toast.show();
                    handler.postDelayed(exitResetTask, 2000);
                }
                isBackHandled = true;
                break;
        }

        return isBackHandled;
    }

    private Runnable exitResetTask = new Runnable() {
        @Override
        public void run() {
            exitPending = false;
            if (toast != null) {
                toast.cancel();
            }
        }
    };
}
