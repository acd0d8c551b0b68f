/*
 * Shows a sectioned list of app information, namely the installed version and the phone number
 * from the shared application state. A tap on the version row runs an update check, and possibly
 * an upgrade, on a worker thread. onCreate builds the rows, puts them in an InfoAdapter under a
 * "General" section and registers a receiver, so that a return-to-main broadcast closes this
 * screen; onDestroy unregisters it. After a successful upgrade the activity broadcasts
 * return-to-main and exit-application, then finishes.
 */
package com.privalio.taxipickup.online;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavavia.common.Misc;
import com.quavavia.common.Progress;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class InfoActivity extends ListActivity
{
	/**
	 * The application object, cast to Variables; it supplies the phone number and the
	 * latest_version checker used below.
	 */
	private Variables vars;
	private ArrayList<Info> items = null;
	SeparatedListAdapter listAdapter;
    
    /**
     * Finishes this screen on ACTION_RETURN_TO_MAIN, including the broadcast this activity sends
     * itself after an upgrade.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (action.equals(Defines.ACTION_RETURN_TO_MAIN))
	        {
	        	// close this activity
	        	finish();
	        }
	    }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getApplication must return a Variables instance, or this cast throws.
		vars = (Variables)getApplication();
		
		listAdapter = new SeparatedListAdapter(this);
	
		loadInfoItems();
    	
    	// register the receiver
		registerReceiver(mReceiver, new IntentFilter(Defines.ACTION_RETURN_TO_MAIN));
	}
	
	@Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	// unregister the receiver
		if (mReceiver != null)
			unregisterReceiver(mReceiver);
    }
    
	private void loadInfoItems()
	{
		// A fresh list is built on each call and handed to a new InfoAdapter.
		items = new ArrayList<Info>(0);
	
    	PackageInfo pInfo = null;
		try
		{
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The label is the app name plus " Version"; onItemClick matches on exactly this text,
			// so the two must change together.
			items.add(new Info(getString(R.string.app_name) + " Version", 
					"v" + pInfo.versionName, 
					"Click to check for an update."));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// If the package can't be looked up, the row shows "??" with no description, but it
			// keeps the same label and so still starts the check when tapped.
			items.add(new Info(getString(R.string.app_name) + " Version", 
								"??"));
		}
		items.add(new Info("Your Phone", vars.environment.phoneNumber));
    	
    	listAdapter.addSection("General", new InfoAdapter(this, items));
    	
		// The adapter and the click listener are set on the UI thread.
		runOnUiThread (new Runnable() {
	        public void run() {
	        	setListAdapter(listAdapter);
				getListView().setOnItemClickListener(onItemClickListener);
	        }
	    });
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			// make sure its not a header that was clicked
			if (listAdapter.isHeader(position))
				return;
			
			// fetch the clicked on item
			Info item = (Info)listAdapter.getItem(position);
			if (item.label.equals(getString(R.string.app_name) + " Version"))
			{
        		// create a progress indicator
        		final Progress progress = new Progress(InfoActivity.this);
				
				// show progress while checking the version
				progress.Show("Please wait...",
						"Checking application version...",
						false);
				// Keeps the reference to the time object from before the check, so the comparison
				// further down can tell whether the check replaced it.
				final GregorianCalendar asked = vars.latest_version.time;
				new Thread (null, new Runnable()
				{
					public void run()
    		        {
						// checkForUpgrade, performUpgrade and any Misc.Alert in this block are all
						// called on this worker thread, not on the UI thread.
						if (vars.latest_version.checkForUpgrade(InfoActivity.this, vars, true))
						{
							if (vars.latest_version.performUpgrade(InfoActivity.this, vars, progress))
							{
								// success! 
								progress.Close();
								// close the app
								sendBroadcast(new Intent(Defines.ACTION_RETURN_TO_MAIN));
								// Both broadcasts are sent; this activity's own receiver also
								// reacts to the first one by finishing.
								sendBroadcast(new Intent(Defines.ACTION_EXIT_APPLICATION));
								
								finish();
								// Returns early because the progress dialog was already closed
								// above.
								return;
							}
							else
							{
								// failure
								Misc.Alert(InfoActivity.this, "Upgrade Failed", "There was an error during the upgrade process. See the log for details or try again.");
							}
						}
						else if (vars.latest_version.time == asked && (vars.environment.IMEI == null || Defines.SPECIAL_IMEI_NUMBERS.indexOf(vars.environment.IMEI) == -1))
						{
							// The error is shown only when the check did not find the app (getLatest
							// renews time when it does), and the IMEI is unknown or absent from the
							// development list. Development phones get no message. The list is
							// searched with indexOf, so a substring of it also counts as listed.
							Misc.Alert(InfoActivity.this, "Error", "Your app was not found in the version check file.\n\rPlease reinstall the application.\n\rIf the problem persists please contact the developers.");
						}
						
						// Reached on every path except a successful upgrade, which closed the
						// dialog itself.
						progress.Close();
    		        }
				}, "Info.onItemClick.Version").start();
	    	}
		}
	};
	
	/**
	 * Binds Info rows to info_list_item and reuses convertView when the list passes one in.
	 */
	private class InfoAdapter extends ArrayAdapter<Info>
	{
		private final ArrayList<Info> items;
		private final Activity context; 
		
		public InfoAdapter(Activity context, ArrayList<Info> items)
		{
			super(context, R.layout.info_list_item, items);
			this.context = context;
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		view = vi.inflate(R.layout.info_list_item, null);
	    	}
    	
	    	Info it = items.get(position);
	    	if (it != null)
	    	{
	    		TextView tLabel = (TextView)view.findViewById(R.id.label);
	            TextView tValue = (TextView)view.findViewById(R.id.value);
	            TextView dValue = (TextView)view.findViewById(R.id.description);
	            if (tLabel != null)
	            	tLabel.setText("" + it.label);
	            if (tValue != null)
	                tValue.setText("" + it.value);
	            if (dValue != null)
	            {
		            // An empty description collapses the description view to zero height rather
		            // than showing a blank line.
		            if (it.description.length() > 0)
		            	dValue.setText("" + it.description);
		            else
		            	dValue.setHeight(0);
	            }
	    	}
	      
	        return view;
		}
	}
	
	/**
	 * Holds one row; the two-argument constructor sets the description to empty, which the adapter
	 * reads as having no description.
	 */
	public class Info
	{
		public String label;
		public String value;
		public String description;
		public Info(String l, String v)
		{
			label = l;
			value = v;
			description = "";
		}
		public Info(String l, String v, String d)
		{
			label = l;
			value = v;
			description = d;
		}
	};
}
