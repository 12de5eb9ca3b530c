/*
 * Builds a toast whose custom layout_toast view shows the given string resource, or returns null
 * when that string is empty.
 */
package com.evnotor.media;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evnotor.evnotor.usb.R;

public class ToastFactory {
    public static Toast makeToast(Context context, int contentId, int duration) {
        Toast toast = null;

        String content = context.getString(contentId);
        if (!TextUtils.isEmpty(content)) {
            toast = new Toast(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated with no parent, and setView below attaches it to the toast.
            View layout = inflater.inflate(R.layout.layout_toast, null);
            TextView textView = layout.findViewById(R.id.toast_message);
            textView.setText(content);
            toast.setView(layout);
            toast.setDuration(duration);
        }

        return toast;
    }
}
