/*
 * Inflates the header layout into this view and makes three of its images navigation buttons:
 * Home, Bookings and Map each start their activity and then finish the hosting one, so screens
 * replace each other instead of stacking up. The context given to the constructor must be an
 * Activity, because onClick casts it in order to finish it.
 */
package com.privalio.taxipickup.online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class Header extends LinearLayout implements View.OnClickListener
{
	Context mContext;
	
	public Header(Context context)
	{
		super(context);
		mContext = context;
		// Inflating with this view as the root attaches the header's children to it, which is what
		// lets the findViewById calls below find the images.
		LayoutInflater.from(context).inflate(R.layout.header, this);
		
		// listen for clicks on the header images
		ImageView imageview = (ImageView)findViewById(R.id.header_ivLogo);
		// The logo gets a listener too, but onClick has no branch for its id, so a tap on it does
		// nothing.
		imageview.setOnClickListener(this);
		
		imageview = (ImageView)findViewById(R.id.header_ivHome);
		imageview.setOnClickListener(this);
		
		imageview = (ImageView)findViewById(R.id.header_ivBookings);
		imageview.setOnClickListener(this);
		
		imageview = (ImageView)findViewById(R.id.header_ivMap);
		imageview.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Branches on the clicked view's id; calling finish after startActivity takes the current
		// screen off the back stack.
		if (R.id.header_ivHome == v.getId())
		{
			// go to the main screen
			mContext.startActivity(new Intent(mContext, MainActivity.class));
			((Activity)mContext).finish();
		}
		else if (R.id.header_ivBookings == v.getId())
		{
			// go to the booking screen
			mContext.startActivity(new Intent(mContext, BookingActivity.class));
			((Activity)mContext).finish();
		}
		else if (R.id.header_ivMap == v.getId())
		{
			// go to the map screen
			mContext.startActivity(new Intent(mContext, LocationMapActivity.class));
			((Activity)mContext).finish();
		}
	}
}
