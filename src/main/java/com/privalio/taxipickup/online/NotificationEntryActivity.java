/*
 * Runs the notification update with the shared Variables object, then finishes at once without
 * setting a layout, so opening it only refreshes notifications.
 */
package com.privalio.taxipickup.online;

import android.app.Activity;
import android.os.Bundle;

public class NotificationEntryActivity extends Activity {

	/**
	 * Broadcast action names published as constants; this class neither sends nor receives them.
	 */
	public static final String ACTION_EXIT_APPLICATION = "NotificationEntryActivity_ExitApplication";
	public static final String ACTION_RETURN_TO_MAIN = "NotificationEntryActivity_ReturnToMain";
	private Variables vars;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		vars = (Variables) this.getApplication();

		vars.notifications.Update(this, vars, false, "No notifications", false);
		finish();
		return;

	}
}
