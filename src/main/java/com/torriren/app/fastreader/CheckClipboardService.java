/*
 * Runs as a started background service that polls the clipboard on a Timer every five seconds and
 * posts a status bar notification whenever the clipboard holds new non-empty text. onCreate sets
 * up the shared fields and starts the timer, each tick calls checkClipboard on the timer's thread,
 * and onDestroy cancels the timer and removes the notification. The notification shows the first
 * 50 characters, and tapping it opens ReaderActivity with the full copied text in EXTRA_TEXT.
 */
package com.torriren.app.fastreader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;

import com.torriren.app.fastreader.clipboard.ClipboardHelper;

import java.util.Timer;
import java.util.TimerTask;

public class CheckClipboardService extends Service {
	/**
	 * One fixed id, so each new notification replaces the previous one and shutdownService can
	 * remove it.
	 */
	private static final int NOTIFY_ID = 1;

	/**
	 * The first check runs at once, since startService schedules with a delay of 0.
	 */
	private static final long UPDATE_INTERVAL = 5000; // In milliseconds
	
	private NotificationManager mNotificationManager;
	private ClipboardHelper mClipboardHelper;
	private Context mContext;
	private Resources mResources;
	private Timer mTimer;
	/**
	 * Hash of the last text that produced a notification; starting at 0 lets the first non-empty
	 * text trigger one.
	 */
	private int mTextHashCode;
	
	@Override
    public void onCreate() {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mClipboardHelper = ClipboardHelper.createInstance(getApplicationContext());
		mContext = getApplicationContext();
		mResources = getResources();
		mTimer = new Timer();
		
		mTextHashCode = 0;
		
		startService();
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if its process is killed, and
		// onCreate then restarts the timer.
		return Service.START_STICKY;
	}
	
	@Override
    public void onDestroy() {
		shutdownService();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service works only when started.
		return null;
	}
	
	private void startService() {
        mTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                    	// Runs on the Timer's own thread, not the main thread.
                    	checkClipboard();
                    }
                }, 0, UPDATE_INTERVAL);
    }
	
	private void shutdownService() {
		if (mTimer != null) {
			// A cancelled Timer cannot be scheduled again, so a restart goes through a new
			// onCreate.
			mTimer.cancel();
		}
		
		mNotificationManager.cancel(NOTIFY_ID);
	}
	
	private void checkClipboard() {
		if (mClipboardHelper.hasText()) {
			String text = mClipboardHelper.getText();
			
			if (text != null && text.length() > 0) {
				int textHashCode = text.hashCode();
				
				// Hashes are compared rather than strings, so copying the same text again posts
				// nothing.
				if (textHashCode != mTextHashCode) {
					mTextHashCode = textHashCode;
					
					int lenText = text.length();
					// Caps the preview at 50 characters: 120 characters of text give the first 50,
					// and 12 give all 12.
					int len = (lenText < 50)? lenText: 50;
					String initText = text.substring(0, len);
					
					// Create notification
					String tickerText = mResources.getString(R.string.notify_stat_text);
					String contentTitle = mResources.getString(R.string.notify_content_title);
					
			        Notification statNotification = new Notification(R.drawable.ic_stat_clipboard, tickerText, System.currentTimeMillis());
			        // Auto-cancel removes the notification once the user taps it.
			        statNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			        
			        Intent notificationIntent = new Intent(this, ReaderActivity.class);
			        notificationIntent.putExtra(Intent.EXTRA_TEXT, text);
			        
			        // FLAG_CANCEL_CURRENT drops the earlier pending intent that has request code
			        // 0, so the extra holds the latest text.
			        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			        statNotification.setLatestEventInfo(mContext, contentTitle, initText, contentIntent);
			        
			        mNotificationManager.notify(NOTIFY_ID, statNotification);
				}
			}
		}
	}
}
