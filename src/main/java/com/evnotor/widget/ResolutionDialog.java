/*
 * Lets the user pick one of four fixed preview resolutions in a single-choice dialog. The entry
 * saved through MediaUtils is preselected, and the choice is written back only when OK is pressed.
 */
package com.evnotor.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evnotor.evnotor.usb.R;
import com.evnotor.media.MediaUtils;

public class ResolutionDialog {
	
	/**
	 * Static, so the current choice is shared by every open dialog and persists between shows
	 * until the reset at each show.
	 */
	static int selectedIndex = 0;
	public static final String RESOLUTIONS[] = { "640*480", "800*600", "1024*768", "1280*720" };
	
	public static void showResolutionDialog(final Context context) {
		if (context != null) {			
			String savedResolution = MediaUtils.getSavedResolution(context);						
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.setting);
			builder.setCancelable(true);
			
			selectedIndex = 0;
			// An empty saved value, or one not in the list, leaves the first entry, 640*480,
			// preselected.
			if (!savedResolution.isEmpty()) {
				int index = 0;
				for (String resolution : RESOLUTIONS) {
					if (resolution.equals(savedResolution)) {
						selectedIndex = index;
						break; 
					}
					index++;
				}
			}
			builder.setSingleChoiceItems(RESOLUTIONS, selectedIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Tapping an item only records the index; nothing is stored until OK.
					selectedIndex = which;					
				}								
			});
			
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (selectedIndex >= 0 && selectedIndex < RESOLUTIONS.length) {
						MediaUtils.setSavedResolution(context, RESOLUTIONS[selectedIndex]);
					}					
				}
			});
			
			// Cancel closes without saving, so the stored resolution stays unchanged.
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			
			builder.show();
		}
	}
}
