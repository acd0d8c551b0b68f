/*
 * Base activity that supplies click handlers for a shared header bar: the bookings and map
 * handlers open their screens with animation turned off, and the home handler does nothing.
 */
package com.privalio.taxipickup.online;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public class NavigationActivity extends Activity {
		
	public void header_home_onClick(View v){
		
		return;
	}
	public void header_bookings_onClick(View v){
		startActivity(new Intent(this, BookingActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
		
		return;
	}
	public void header_map_onClick(View v){

		startActivity(new Intent(this, LocationMapActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
		
		return;
	}

}
