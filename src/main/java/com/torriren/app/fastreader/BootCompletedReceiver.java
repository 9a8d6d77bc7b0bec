package com.torriren.app.fastreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {
	
	public void onReceive(Context context, Intent intent) {
		// Start the clipboard service at boot if it is enabled in settings
		FastReaderPreferences preferences = new FastReaderPreferences(context);
		
		// Both flags must be set; the at-boot option alone starts nothing while the clipboard
		// service itself is disabled.
		if (preferences.getClipboardService() && preferences.getClipboardServiceAtBoot()) {
			Intent serviceIntent = new Intent(context, CheckClipboardService.class);
	        context.startService(serviceIntent);
		}
	}
}
