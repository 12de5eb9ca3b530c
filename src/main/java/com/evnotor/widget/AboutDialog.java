/*
 * Builds and shows an About dialog whose only content is a centered text view. The text holds the
 * app version from the package manager, a fixed build time and a rights notice. show() builds this
 * text first, then wraps it in a cancelable AlertDialog.
 */
package com.evnotor.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.Gravity;
import android.widget.TextView;

import com.evnotor.evnotor.usb.R;

import java.util.Date;

public class AboutDialog {
	private Context context;
	
	public AboutDialog(Context context) {
		this.context = context;
	}
	
	public void show() {
		// With a null context nothing is shown and no error is raised.
		if (context != null) {
			final String versionText = buildVersionText();
			final TextView textView = new TextView(context);
			textView.setText(versionText);
			// Padding is in raw pixels, while text size 18 is in scaled pixels.
			textView.setPadding(40, 40, 40, 40);
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(18);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.about);			
	        builder.setView(textView);
	        builder.setCancelable(true);			
	        
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	private String buildVersionText() {
		String versionText = null;
		
		try {
			final String packageName = context.getPackageName();		
			final PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
			
			String version = pi.versionName;
			
			versionText = context.getString(R.string.version) + " " + version + "\n";
			// Formats a fixed epoch-millisecond constant with Date.toString in the default time
			// zone, so the line never reflects the current time.
			versionText += context.getString(R.string.built_in) + " " + (new Date(1495088578135L)).toString() + "\n";
			versionText += context.getString(R.string.rights);
		
		} catch (Exception e) {
			e.printStackTrace();
			versionText = "";
		}
		
		return versionText;
	}
}
