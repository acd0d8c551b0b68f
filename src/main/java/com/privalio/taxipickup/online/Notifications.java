/*
 * Builds one status-bar notification and posts it under the fixed id NOTIFICATION_ID, so each
 * posting replaces the one before and Cancel removes it. Create assembles the Notification, adds
 * the sound and vibration defaults, and attaches a tap intent that opens NotificationEntryActivity
 * with the key as an extra. Create also records that key in currentKey, which GetCurrentKey
 * returns. The Set overloads, Update and CreateDefault all build through Create, so whichever of
 * them ran last decides the stored key.
 */
package com.privalio.taxipickup.online;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class Notifications {
	public static final String ONGOING_NOTIFICATION_TITLE = "Online Taxi PickUp";
	public static final String ONGOING_NOTIFICATION_MESSAGE = "Online Taxi PickUp is running. No notifications.";
	public static final int ONGOING_NOTIFICATION_ICON = R.drawable.pickup_grey;

	/**
	 * Each key is a single distinct bit (0x01 to 0x40), so keys can be combined and tested with a
	 * bitwise and, as Update does with NOTIFICATION_KEY_PENDING_JOB.
	 */
	static final int NOTIFICATION_KEY_NONE = 0x00;
	static final int NOTIFICATION_KEY_PENDING_JOB = 0x01;
	static final int NOTIFICATION_KEY_FUTURE_JOB = 0x02;
	static final int NOTIFICATION_KEY_MESSAGE = 0x04;
	static final int NOTIFICATION_KEY_CONNECTION = 0x08;
	static final int NOTIFICATION_KEY_BLUETOOTH = 0x10;
	static final int NOTIFICATION_KEY_ENABLE_GPS = 0x20;
	static final int NOTIFICATION_KEY_ERROR = 0x40;
	/**
	 * Key of the last notification built by Create, whether or not it was ever posted.
	 */
	private int currentKey = NOTIFICATION_KEY_NONE;
	private String errorText;
	public boolean hasError = false;
	
	/**
	 * The defaults flags are ORed in, so asking for both vibration and sound sets both bits.
	 */
	public Notification Create(Context context, int iconID,
			String contentTitle, String tickerText, String contentText,
			int key, boolean allowSound, boolean showTime, boolean allowVibrate) {
		// Create the new notification.
		Notification notification = new Notification(iconID, tickerText, System.currentTimeMillis());

		// If requested, vibrate the phone.
		if (allowVibrate)
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		
		if (allowSound)
			notification.defaults |= Notification.DEFAULT_SOUND;

		// Zeroing when replaces the creation time given to the constructor above.
		if (!showTime)
			notification.when = 0;
		
		// Set the intent for the notification
		Intent intent = new Intent(context, NotificationEntryActivity.class);
		// Stored here, not when posting, so calling CreateDefault alone already resets the key to
		// NOTIFICATION_KEY_NONE.
		currentKey = key;
		intent.putExtra("notificationKey", key);
		// Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent and replace its extras,
		// so tapping any shown notification delivers the most recent key.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		
		return notification;
	}
	
	public Notification CreateDefault(Context context, Variables vars) {
		String contentTitle = context.getString(R.string.app_name);
		
        return Create(context, ONGOING_NOTIFICATION_ICON, contentTitle, null,
        		ONGOING_NOTIFICATION_MESSAGE, NOTIFICATION_KEY_NONE, false, false, false);
	}
	
	/**
	 * Because it builds through Create with NOTIFICATION_KEY_NONE, currentKey reads
	 * NOTIFICATION_KEY_NONE after every call.
	 */
	public void Update(Context context, Variables vars, boolean allowSound, String message, boolean allowVibrate) {
		if ((currentKey & NOTIFICATION_KEY_PENDING_JOB) == 0 && allowSound) {
		}
		
		String contentTitle = context.getString(R.string.app_name);

		// The updated notification never plays a sound and carries no key.
		Set(context, Create(context, ONGOING_NOTIFICATION_ICON, contentTitle, null,
        		message, NOTIFICATION_KEY_NONE, false, false, allowVibrate));
	}

	public void Set(Context context, int iconID,
			String contentTitle, String tickerText, String contentText,
			int key, boolean allowSound, boolean showTime, boolean allowVibrate) {

		// Create the new notification.
		final Notification notification = Create(context, iconID, contentTitle, tickerText, contentText, key, allowSound, showTime, allowVibrate);

		// Pass the notification to the NotificationManager
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id makes this replace, not add to, whatever notification is currently shown.
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	public static final int NOTIFICATION_ID =  12590;                  

	/**
	 * The ticker text also serves as the content text, and the time is always shown.
	 */
	public void Set(Context context, String contentTitle, String tickerText,
			int key, boolean allowSound, boolean allowVibrate) {
		
		Set(context, R.drawable.pickup_grey, contentTitle, tickerText, tickerText,
				key, allowSound, true, allowVibrate);
	}
	
	public void Set(Context context, Notification notification) {

		// Pass the notification to the NotificationManager
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	public void Cancel(Context context) {

		// Remove the notification through the NotificationManager
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	public int GetCurrentKey(Variables vars) {
		return currentKey;
	}

}
