/*
 * Shows the booking list held in the shared Variables application object, sorted by time, and lets
 * the user open, expand, cancel or delete bookings. The activity and its JobsAdapter work on the
 * same vars.jobs list, so sorting or changing that list and then calling updateJobsList redraws
 * the rows and the count line. Two broadcasts drive it from outside: one closes the screen and the
 * other refreshes the list. Delete mode is switched on and off from the options menu; while it is
 * on, taps check rows instead of opening them. The custom header and the options menu move to the
 * home and map screens, finishing this one.
 */
package com.privalio.taxipickup.online;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavia.common.Misc;

import java.util.ArrayList;
import java.util.Collections;

public class BookingActivity extends Activity {

	private Handler updateTimerHandler = new Handler();

	/**
	 * Id of the view whose context menu was built last; onContextItemSelected only acts when it is
	 * the jobs list.
	 */
	private int _longPressListID;

	private Variables vars;

	private JobsAdapter jobsListAdapter;

	/**
	 * Position of the completed row shown in full, or -1 when every completed row is collapsed.
	 */
	private int jobTouchedIndex = -1;
	/**
	 * True while taps check rows for deletion instead of opening or expanding them.
	 */
	private boolean jobDeleteEnabled = false;
	private static final int UPDATE_TIMER_PERIOD = 10000; // Ten seconds

	private boolean _backPressToExitPending = false;

	private Resources res;
	
	private static final int MENU_ID_CANCEL = Menu.FIRST;
	private static final int MENU_ID_LOG = Menu.FIRST + 1;
	private static final int MENU_ID_DELETE = Menu.FIRST + 2;
	
	private static final int MENU_ID_JOBS = Menu.FIRST + 4;
	private static final int MENU_ID_MAP = Menu.FIRST + 5;
	private static final int MENU_ID_HOME = Menu.FIRST + 7;
	
	private Toast toast = null;
	// BroadCast Receiver
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
	    @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            String action = intent.getAction();
	            
	            // Each action has its own registration in onCreate; both are handled by this one
	            // receiver.
	            if (action.equals(Defines.ACTION_RETURN_TO_MAIN))
	            {
	            	BookingActivity.this.finish();
	            }
	            else if (action.equals(Defines.ACTION_JOB_UPDATED)) {
	            	
	            	BookingActivity.this.updateJobsList();	            	
	            }
	        }
	    };

	    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window animations are turned off for this screen.
		this.getWindow().setWindowAnimations(0);
		// requestWindowFeature must run before setContentView, or the framework rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.status);

		// Force Portrait View
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The application object holds the job list and database helper shared with other screens.
		vars = (Variables) this.getApplication();
		
				
		res = getResources();
		
		registerReceiver(mReceiver, new IntentFilter(Defines.ACTION_RETURN_TO_MAIN));
		registerReceiver(mReceiver, new IntentFilter(Defines.ACTION_JOB_UPDATED));
		
		// Set our list adapter
		jobsListAdapter = new JobsAdapter(this, vars.jobs);
		
		ListView lv = (ListView) findViewById(R.id.jobsList);
		if (lv != null) {
			lv.setAdapter(jobsListAdapter);
			lv.setOnItemClickListener(onJobItemClickListener);
			// Long-pressing a row builds the context menu in onCreateContextMenu.
			registerForContextMenu(lv);
		}	
		else {
			Functions.Log(vars, "#MAI.001.022 - jobListAdapter is null.");
		}
		
		// Customise Header of Status Page
		ImageView header_ivHome = (ImageView) findViewById(R.id.header_ivHome);
		if (header_ivHome != null) {
			// The header marks Bookings as the current tab: it gets the selected icon and the only
			// visible border.
			header_ivHome.setImageDrawable(res.getDrawable(R.drawable.ic_menu_home_titled));
		}
		
		ImageView header_ivHomeBorder = (ImageView) findViewById(R.id.header_ivHomeBorder);
		if (header_ivHomeBorder != null) {
			header_ivHomeBorder.setVisibility(View.GONE);
		}
		
		ImageView header_ivBookings = (ImageView) findViewById(R.id.header_ivBookings);
		if (header_ivBookings != null) {
			header_ivBookings.setImageDrawable(res.getDrawable(R.drawable.ic_menu_agenda_titled_selected));
		}
		
		ImageView header_ivBookingsBorder = (ImageView) findViewById(R.id.header_ivBookingsBorder);
		if (header_ivBookingsBorder != null) {
			header_ivBookingsBorder.setVisibility(View.VISIBLE);
		}
		
		ImageView header_ivMap = (ImageView) findViewById(R.id.header_ivMap);
		if (header_ivMap != null) {
			header_ivMap.setImageDrawable(res.getDrawable(R.drawable.ic_menu_map_titled));
		}
		
		ImageView header_ivMapBorder = (ImageView) findViewById(R.id.header_ivMapBorder);
		if (header_ivMapBorder != null) {
			header_ivMapBorder.setVisibility(View.GONE);
		}
	}
	
	  @Override
	  protected void onResume() {
		  super.onResume();
		  // Jobs may have changed while away, so the list is re-sorted and redrawn, and any
		  // expanded completed row collapses.
		  updateJobsList();
		  jobTouchedIndex = -1;
	  }
	  
	  @Override
	  protected void onPause() {
		  super.onPause();
			// Leaving the screen ends delete mode and drops any checked rows, so it reopens in
			// normal mode.
			if (jobDeleteEnabled) {
				jobDeleteEnabled = false;
				jobsListAdapter.clearCheckedItems();
				updateJobsList();
			}		  

	  }
	
	  
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
	}

	@Override
    public void onBackPressed() {		
		// Back always opens MainActivity and closes this screen instead of returning to whatever
		// came before.
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
	
	/**
	 * Sorts on the calling thread, then posts the redraw; runOnUiThread runs it at once when
	 * already on the UI thread.
	 */
	public void updateJobsList()
	{		
		// Sort list
		Collections.sort(vars.jobs, Job.timeComparator);			
		
		// Notify adapter for changes
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				jobsListAdapter.notifyDataSetChanged();
				updateJobCount();
			}
		});
	}

	/**
	 * Completed and expired jobs are counted together as expired. With 5 jobs of which 2 are
	 * complete or expired the line reads "5 Bookings (2 Expired):"; with none it reads "No
	 * Bookings.".
	 */
	private void updateJobCount()
	{
		TextView tv = (TextView) findViewById(R.id.tJobCount);
		
		int expiredJobCount = 0;
		if (vars.jobs.size() != 0) {
			for (int i=0;i<vars.jobs.size(); i++) {
				if (vars.jobs.get(i).isComplete() || vars.jobs.get(i).isExpired()) {
					expiredJobCount ++;
				}
			}
		}
		
		if (vars.jobs.size() == 0)
			tv.setText("No Bookings.");
		else
			tv.setText(new StringBuilder(String.valueOf(vars.jobs.size())).append(" Bookings").append(expiredJobCount > 0 ? " (" + expiredJobCount + " Expired)" : "").append(":").toString());
	}

	/**
	 * Each tap takes one of three paths: in delete mode it toggles the row's check; a completed
	 * job expands or collapses; a job that is neither complete nor expired opens
	 * JobStatusActivity. A tap on an expired, incomplete job does nothing.
	 */
	private AdapterView.OnItemClickListener onJobItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(final AdapterView<?> parent, final View child, int position, long id)
		{		
			final Job job = jobsListAdapter.getItem(position);
			
			// In delete mode a tap checks or unchecks the row.
			if (jobDeleteEnabled) {
				jobsListAdapter.setCheckedItem(position, !jobsListAdapter.getCheckedItems().contains(job));
				jobsListAdapter.notifyDataSetChanged();
			}
			else if (job.isComplete()) {	
				// Tapping the expanded row again collapses it; tapping another completed row moves
				// the expansion there.
				if (jobTouchedIndex == position)
					jobTouchedIndex = -1;
				else
					jobTouchedIndex = position;
					
				jobsListAdapter.notifyDataSetChanged();
			}
			else if (! job.isExpired()) {
				Intent intent = new Intent(BookingActivity.this, JobStatusActivity.class);
				intent.putExtra(JobStatusActivity.KEY_JOB, job.id);
				startActivity(intent);
			}
		}
	};
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{		
		_longPressListID = v.getId();
	
		// Only the jobs list gets a menu, and only for a job that is not complete.
		if (_longPressListID == R.id.jobsList) {
			int index = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

		    // Guards against a position past the end of the list, which can happen if the list
		    // shrank since it was drawn.
		    if (index < vars.jobs.size()) {
		    	Job job = vars.jobs.get(index);

		    	if (! job.isComplete()) {
			        String[] menuItems = getResources().getStringArray(R.array.jobMenuArray);
			        
			        for (int i = 0; i < menuItems.length; i++) {
			            // Each item id is its index in jobMenuArray; onContextItemSelected treats
			            // 0 as Job Status and 1 as Cancel and ignores any other index.
			            menu.add(Menu.NONE, i, i, menuItems[i]);
			        }
		    	}
		    }
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();
	
		if (_longPressListID == R.id.jobsList) {			
			// The menu position indexes vars.jobs directly, which matches the row order because
			// the adapter wraps that same list.
			final Job job = vars.jobs.get(info.position);
			if (menuItemIndex == 0) {	// Job Status
				Intent intent = new Intent(BookingActivity.this, JobStatusActivity.class);
				intent.putExtra(JobStatusActivity.KEY_JOB, job.id);
				startActivity(intent);
			}

			else if (menuItemIndex == 1) {	// Cancel

				// Once the cancel completes, the active job is cleared if it was this one, and the
				// list redrawn.
				job.onCancelledListener = new Job.OnCancelledListener() {
                	public void onCancelled(Job job) {
                		if (vars.activeJob == job)
                			vars.activeJob = null;
                		updateJobsList();
                	}
				};
				job.cancel(this, vars, vars.mDbHelper);
			}
		}
	
		// The selection is reported as handled whatever item was picked.
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem jobStatusItem = menu.findItem(MENU_ID_JOBS);
		if (jobStatusItem != null) {
			jobStatusItem.setIcon(R.drawable.ic_menu_agenda_titled_selected);
		}
		
		// All items share the same order value.
		menu.add(0, MENU_ID_LOG, Menu.FIRST, R.string.sMenuLog).setIcon(R.drawable.ic_menu_log);
		menu.add(0, MENU_ID_DELETE, Menu.FIRST, "Delete").setIcon(android.R.drawable.ic_menu_delete);
		menu.add(0, MENU_ID_CANCEL, Menu.FIRST, "Cancel").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, MENU_ID_MAP, Menu.FIRST, R.string.sMenuMap).setIcon(R.drawable.ic_menu_map_titled);
		menu.add(0, MENU_ID_HOME, Menu.FIRST, R.string.sMenuHome).setIcon(R.drawable.ic_menu_home_titled);
		
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		super.onOptionsItemSelected(menuItem);
		
		boolean handled = false;
		
		switch (menuItem.getItemId()) 
		{
		// Leaves delete mode and unchecks every row.
		case MENU_ID_CANCEL:
			if (jobDeleteEnabled) {
				jobDeleteEnabled = false;
				jobsListAdapter.clearCheckedItems();
				updateJobsList();
			}
			// Reported as not handled
			break;
				
		case MENU_ID_LOG:
			startActivity(new Intent(this, LogActivity.class));
			handled = true;
			break;

		case MENU_ID_DELETE:				
			// The first Delete press turns on delete mode; a second press asks to confirm deletion
			// of the checked rows. With 3 checked the prompt ends "these 3 bookings?"; with 1 or 0
			// it ends "this booking?".
			if (jobDeleteEnabled) {
				String str = "Are you sure you want to delete ";
				if (jobsListAdapter.getCheckedItems().size() > 1)
					str += "these " + jobsListAdapter.getCheckedItems().size() + " bookings?";
				else 
					str += "this booking?";
				
				// Create a confirmation dialog to delete a job
				Misc.Alert(
					this,
					"Checked Items",
					str,
					"Yes",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(final DialogInterface dialog, final int whichButton)  {
                        	ArrayList<Job> jobs = jobsListAdapter.getCheckedItems();
                        	
                        	for (int i=0;i<jobs.size();i++) {
        				    	final Job job = jobs.get(i);
        				    	
        				    	// The active job is cancelled rather than deleted; every other
        				    	// checked job is deleted.
        				    	if (job == vars.activeJob) {
            						job.cancel(BookingActivity.this, BookingActivity.this.vars, BookingActivity.this.vars.mDbHelper);
            					}
            					else {
            						job.delete(vars, vars.mDbHelper);
            					}
                        	}
                        	// Both the Yes and the No handlers clear the checks and redraw, so no
                        	// row stays marked after the dialog.
                        	jobsListAdapter.clearCheckedItems();
                        	updateJobsList();
                        }
                    },
                    "No",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(final DialogInterface dialog, final int whichButton)
                        {
                        	jobsListAdapter.clearCheckedItems();
                        	updateJobsList();
                        }
                    }
                );

				// Delete mode ends as soon as the dialog is shown, before the user answers it.
				jobDeleteEnabled = false;	
			}
			else {
				jobDeleteEnabled = true;	
				// Notify adapter for changes
				updateJobsList();
			}
			
			handled = true;
			break;			

		case MENU_ID_MAP:
			// The map screen is brought forward without animation and this screen is finished.
			startActivity(new Intent(this, LocationMapActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
										.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
			finish();
			handled = true;
			break;
			
		case MENU_ID_HOME:
			startActivity(new Intent(BookingActivity.this, MainActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
										.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			finish();
			
			handled = true;
			break;			
		}
		
		return handled;
	}
	
	
	/**
	 * Builds booking rows and tracks which jobs are checked in delete mode; items is the same list
	 * the activity sorts.
	 */
	private class JobsAdapter extends ArrayAdapter<Job>
	{				
		private final Activity context;
		/**
		 * Holds Job objects, not positions, so checks stay with their jobs when the list is
		 * re-sorted.
		 */
		private final ArrayList<Job> checkedItems;
		private ArrayList<Job> items;

		/**
		 * Adds only when absent and removes only when present, so a job is never listed twice and
		 * an unchecked job is not removed again.
		 */
		public void setCheckedItem(int item, boolean state) {
			final Job job = items.get(item);	
			if (checkedItems.contains(job) && state == false)
				checkedItems.remove(job);
			if (! checkedItems.contains(job) && state == true)
				checkedItems.add(job);
		}
		
		public void clearCheckedItems() {
			checkedItems.clear();
		}
		
		public ArrayList<Job> getCheckedItems() {
			return checkedItems;
		}
		
		public JobsAdapter(final Activity context, final ArrayList<Job> items)
		{
			super(context, R.layout.job_list_item_linear, items);
			this.context = context;
			this.items = items;
			this.checkedItems = new ArrayList<Job>(0);
		}
	
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			View rowView = null;
			final Job job = items.get(position);		
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);			
			// A new row is inflated on every call, so nothing set on an earlier row carries over.
			rowView = inflater.inflate(R.layout.job_list_item_linear, null);
			
		
			if (job != null) {				
				TextView tName = (TextView) rowView.findViewById(R.id.name);
				TextView tPickup = (TextView) rowView.findViewById(R.id.pickup);
				TextView tDropoff = (TextView) rowView.findViewById(R.id.dropoff);
				TextView tPassengerCount = (TextView) rowView.findViewById(R.id.passengerCount);
				TextView tStatus = (TextView) rowView.findViewById(R.id.status);
				TextView tNote = (TextView) rowView.findViewById(R.id.notes);
				TextView tTime = (TextView) rowView.findViewById(R.id.time);
				TextView tTimeAway = (TextView) rowView.findViewById(R.id.timeAway);
				TextView tFare = (TextView) rowView.findViewById(R.id.jobFare);
				Button bDelete = (Button) rowView.findViewById(R.id.delete);

				if (tName != null)
					tName.setText(job.name);
				if (tPickup != null)
					tPickup.setText(job.pickupAddress);
				if (tDropoff != null)
					tDropoff.setText(job.dropOffAddress);
				if (tPassengerCount != null)
					tPassengerCount.setText(new StringBuilder(String.valueOf(job.passengerCount)).append(" Passenger").append(job.passengerCount > 1 ? "s" : "").toString());
				if (tStatus != null)
					tStatus.setText(job.statusString());
				if (tNote != null)
					tNote.setText(job.notes);
				
				if (tTime != null) {
					tTime.setText(Functions.UserTimestamp(job.time.getTime()));
				}	
				
				if (tTimeAway != null) {
					// Shows how far the pickup time is from now, in brackets.
					tTimeAway.setText("(" + Misc.TimeDifference(job.time.getTime(), "Now") + ")");
				}	
				
				String price = job.getPriceAsString();
				// A job with no price hides the fare; INVISIBLE keeps its space so the row layout
				// does not shift.
				if (price == null) {
					tFare.setVisibility(View.INVISIBLE);
				}
				else {					
					tFare.setVisibility(View.VISIBLE);
					tFare.setText(price);
				}
			
				// A job with empty notes hides both the note text and its icon.
				if (job.notes.equals("")) {
					ImageView noteImg = (ImageView) rowView.findViewById(R.id.iconNote);
					tNote.setVisibility(View.INVISIBLE);
					noteImg.setVisibility(View.INVISIBLE);
				}
				
				if (bDelete != null) {
					// The row's job is stored on the button so the click handler reads it from the
					// view that was clicked.
					bDelete.setTag(job);
					bDelete.setOnClickListener(new View.OnClickListener() {										
						public void onClick(final View view) {
							Job job = (Job) view.getTag();
							job.onCancelledListener = new Job.OnCancelledListener() {
			                	public void onCancelled(Job job) {
									if (vars.activeJob == job)
										vars.activeJob = null;
									updateJobsList();
			                	}
							};
							job.cancel(BookingActivity.this, vars, BookingActivity.this.vars.mDbHelper);
						}
					});
				}
				
				// Completed rows always get the expired background. Unless the row is the one
				// expanded by a tap, its pickup, note, countdown and time are hidden, the job time
				// is shown in the cancelled-time field instead, and the button reads "Delete".
				if (job.isComplete()){
					if (position != jobTouchedIndex) {
						if (tPickup != null)
							tPickup.setVisibility(View.GONE);						
						if (tNote != null)
							tNote.setVisibility(View.GONE);
						if (tTimeAway != null)
							tTimeAway.setVisibility(View.GONE);
																					
						ImageView iPickup = (ImageView) rowView.findViewById(R.id.iconPickup);
						ImageView iNote = (ImageView) rowView.findViewById(R.id.iconNote);
						
						TextView passengerCount = (TextView) rowView.findViewById(R.id.passengerCount);
						TextView timeCancelled = (TextView) rowView.findViewById(R.id.timeCancelled);
						
						if (iPickup != null) {
							iPickup.setVisibility(View.GONE);
						}
						if (iNote != null) {
							iNote.setVisibility(View.GONE);
						}
						if (passengerCount != null) {
							passengerCount.setTextColor(res.getColor(R.color.cLabel));
						}
						
						if (tTime != null) {
							tTime.setVisibility(View.GONE);
						}
						
						if (timeCancelled != null) {
							timeCancelled.setVisibility(View.VISIBLE);
							timeCancelled.setText(Functions.UserTimestamp(job.time.getTime()));
						}
						if (bDelete != null) {
							bDelete.setText("Delete");
						}
					}
					LinearLayout layout = (LinearLayout) rowView.findViewById(R.id.background);
					
					if (layout != null) {
						layout.setBackgroundResource(R.color.cJobExpiredBackground);
					}
				}
				
				// A row checked in delete mode is marked the way the main screen marks a choice.
				if (checkedItems.contains(job)) {
					// The grey is set on the row's outer view.
					rowView.setBackgroundColor(Color.LTGRAY);
				}
			}
			

			return rowView;
		}		
	}

	//---------------------------------------------------
	// UI Event Handling for Customized Header

	
	public void header_home_onClick(final View view) {		
		// Opens the home screen and closes this one.
		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * Bookings is the current screen, so this tab does nothing.
	 */
	public void header_bookings_onClick(final View view) {
	}

	/**
	 * Opens the map without animation and closes this screen.
	 */
	public void header_map_onClick(final View view) {
		startActivity(new Intent(this, LocationMapActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
		finish();
	}
	
	//---------------------------------------------------
}
