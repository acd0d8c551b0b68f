/*
 * Shows the progress of one job, picked from the application-wide job list by the int ID in the
 * launching intent's KEY_JOB extra, as a column of step layouts. Steps up to the current state get
 * normal text, and only the current step gets the enabled border. LoadDetails redraws everything
 * on resume and whenever a job-updated broadcast arrives. Between onResume and onPause, a
 * self-rescheduling runnable animates the label of the current step. A completed job is dropped as
 * the shared active job if it is that job, and an alert is shown; the cancel menu item closes this
 * screen once the cancel callback fires.
 */
package com.privalio.taxipickup.online;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavavia.common.Misc;

import java.util.ArrayList;

public class JobStatusActivity extends Activity {

	/**
	 * Intent extra holding the int ID of the job to show; when the extra is absent the lookup uses
	 * -1.
	 */
	public static final String KEY_JOB = "job";
	/**
	 * Application object shared with other screens; it holds the job list, the active job and the
	 * device location read here.
	 */
	private Variables vars;
	private Resources res;
	/**
	 * Set once in onCreate to the very object stored in vars.jobs, so changes made to that object
	 * elsewhere appear here on the next LoadDetails.
	 */
	private Job job = null;
	/**
	 * Passed to Job.cancel by the cancel menu item and closed in onDestroy.
	 */
	private DbAdapter mDbHelper;
	
	// Menu item IDs
	public static final int MENU_ID_EXIT 		= Menu.FIRST;
	public static final int MENU_ID_SETTINGS 	= Menu.FIRST +1;
	public static final int MENU_ID_LOG 		= Menu.FIRST +2;
	public static final int MENU_ID_INFO 		= Menu.FIRST +3;
	public static final int MENU_ID_JOBS 		= Menu.FIRST +4;
	public static final int MENU_ID_MAP 		= Menu.FIRST +5;
	public static final int MENU_ID_HELP 		= Menu.FIRST +6;
	public static final int MENU_ID_HOME 		= Menu.FIRST +7;
	public static final int MENU_ID_CANCELJOB	= Menu.FIRST +8;
	public static final int MENU_ID_LOCATION	= Menu.FIRST +9;
	public static final int MENU_ID_ROUTE		= Menu.FIRST +10;

	// Timer handlers/runnables
	private Handler updateTimerHandler = new Handler();
	private static final int UPDATE_TIMER_PERIOD = 10000; // milliseconds
	
	private Handler dotDotDotTimerHandler = new Handler(); // Handler and runnable to animate the job state under the currently active state
	private static final int DOTDOTDOT_TIMER_PERIOD = 650; //milliseconds
	/**
	 * Each tick picks the label of the current state (pending, dispatching or complete; other
	 * states change nothing) and updates it on the UI thread. It then posts itself again, so it
	 * repeats every DOTDOTDOT_TIMER_PERIOD ms until onPause removes it.
	 */
	private Runnable dotDotDotTimerRunnable = new Runnable() {
		@Override
		public void run() {
			JobStatusActivity.this.runOnUiThread(new Runnable() {
			@Override
				public void run() {
					TextView tv = null;
					switch(job.state){
					case(Job.STATE_CREATED):{
						tv = (TextView)findViewById(R.id.tPending);
						break;
					}
					case(Job.STATE_DISPATCHED):{
						tv = (TextView)findViewById(R.id.tDispatching);
						break;
					}
					case(Job.STATE_COMPLETED):{
						tv = (TextView)findViewById(R.id.tComplete);
						break;
					}
					default:break;
					}
					if(tv != null){
						String s = tv.getText().toString();
						if(job.state==Job.STATE_COMPLETED){
							// Blink the completed text
							if(s.length()>0)
								s = "";
							else
								s = res.getString(R.string.sComplete);
						}else{
							// Cycle the trailing dots
							int ind1, ind2, ind3, ind4;
							// Each tick advances the trailing pattern one step by finding which
							// three-character ending is present: "Text" becomes "Text.  ", then
							// "Text.. ", "Text...", "Text   ", and back to "Text.  ".
							ind1 = s.indexOf("   ");
							ind2 = s.indexOf(".  ");
							ind3 = s.indexOf(".. ");
							ind4 = s.indexOf("...");
							
							// Matches are only accepted after position 0, so text with no such
							// ending, or with one only at the start, gets ".  " appended instead.
							if(ind1>0)
								s = s.substring(0, ind1) + ".  ";
							else if(ind2>0)
								s = s.substring(0, ind2) + ".. ";
							else if(ind3>0)
								s = s.substring(0, ind3) + "...";
							else if(ind4>0)
								s = s.substring(0, ind4) + "   ";
							else
								s = s + ".  ";
						}
						tv.setText(s);
					}
				}
			});
			// Rescheduling from inside run is what makes this a repeating timer; onResume posts
			// the first run.
			dotDotDotTimerHandler.postDelayed(dotDotDotTimerRunnable, DOTDOTDOT_TIMER_PERIOD);
		}
	};
	
	/**
	 * Registered for two actions in onCreate: return-to-main closes this screen, and job-updated
	 * redraws it from the current job.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Defines.ACTION_RETURN_TO_MAIN)) {
				finish();
			} else if (action.equals(Defines.ACTION_JOB_UPDATED)){
				LoadDetails();
			}
	    }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup Main Content View
		getWindow().setWindowAnimations(0);
		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.job_status);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		vars = (Variables)getApplication();
		res = getResources();
		
		registerReceiver(mReceiver, new IntentFilter(Defines.ACTION_RETURN_TO_MAIN));
    	registerReceiver(mReceiver, new IntentFilter(Defines.ACTION_JOB_UPDATED));
		
    	// Without the extra the ID is -1; the scan takes the first job whose id matches.
    	int jobID = getIntent().getIntExtra(KEY_JOB, -1);
    	for(int i=0; i<vars.jobs.size(); i++){
    		if(vars.jobs.get(i).id==jobID){
    			job = vars.jobs.get(i);
    			break;
    		}
    	}
    	// finish() does not return, so onCreate carries on and still creates the database helper
    	// below, which onDestroy then closes.
    	if(job==null){
    		Functions.Log(vars, "JSA.ONC.001 - No job with this ID found");
    		finish();
    	}
    	
		//Setup data connection
    	mDbHelper = new DbAdapter(this);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// Start the state animation
		dotDotDotTimerHandler.postDelayed(dotDotDotTimerRunnable, DOTDOTDOT_TIMER_PERIOD);
		
		// Redrawing on every resume makes changes to the job made while another screen was in
		// front show up on return.
		LoadDetails();
	}

	@Override
	protected void onPause(){
		super.onPause();
		
		// Stop the state animation
		dotDotDotTimerHandler.removeCallbacks(dotDotDotTimerRunnable);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();

		if(mReceiver != null)
			unregisterReceiver(mReceiver);

		mDbHelper.close();
	}
	
	/**
	 * Nothing is added to the bundle; a recreated activity finds its job again from the intent's
	 * KEY_JOB extra.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}
	
	
	/**
	 * Wrapped in runOnUiThread so both onResume and the broadcast receiver can call it the same
	 * way.
	 */
	void LoadDetails(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!job.isComplete()){
					// Index 0 is a null placeholder so that each layout's index equals the job
					// state it stands for; the colouring loop and the highlight below both compare
					// indexes with job.state.
					LinearLayout[] layouts = {null,
							(LinearLayout)findViewById(R.id.layoutPending),
							(LinearLayout)findViewById(R.id.layoutDispatching),
							(LinearLayout)findViewById(R.id.layoutCabDetails),
							(LinearLayout)findViewById(R.id.layoutPickedUp),
							(LinearLayout)findViewById(R.id.layoutComplete)};
					
					for(int i=0; i<layouts.length; i++){
						if(layouts[i]==null)
							continue;
						
						layouts[i].setEnabled(false);
			    		layouts[i].setBackgroundResource(R.drawable.border_disabled);
			    		
			    		ArrayList<TextView> textViewFields = Misc.getTextViewFields(layouts[i]);
			    		// With state 2, for example, layouts 1 and 2 get the normal text colour
			    		// and layouts 3 to 5 the disabled colour.
			    		if(i<=job.state){
			    			for(int j=0; j<textViewFields.size(); j++)
			    				textViewFields.get(j).setTextColor(res.getColor(R.color.cText));
			    		}else{
			    			for(int j=0; j<textViewFields.size(); j++)
			    				textViewFields.get(j).setTextColor(res.getColor(R.color.cTextDisabled));
			    		}
					}
		    		
		    		// Only the current step is re-enabled with the normal border; a state outside
		    		// 1 to 5 leaves every layout disabled.
		    		if(job.state<layouts.length && job.state>=0 && layouts[job.state]!=null){
		    			layouts[job.state].setEnabled(true);
			    		layouts[job.state].setBackgroundResource(R.drawable.border);
		    		}
		    		
					switch(job.state){
					case(Job.STATE_DISPATCHED):{
						TextView tPending = (TextView)findViewById(R.id.tPending);
						if(tPending!=null)
							tPending.setText(res.getString(R.string.sPendingDone));
						break;
					}
					// When the cab has no location the whole text is replaced, so the cab ID is
					// dropped as well.
					case(Job.STATE_ALLOCATED):{
						TextView tCabDetails = (TextView)findViewById(R.id.tCabDetails);
						String text = "";
						
						text = "Cab Details:";
						text = text + "\nCab ID: " + job.cabID;
						if(job.cabLocation!=null){
							text = text + "\nLocation: " + job.cabLocation.getLatitude() + ", " + job.cabLocation.getLongitude();
							
							if(vars.location!=null && job.cabLocation!=null){
								double dist = job.cabLocation.distanceTo(vars.location);
								// The distance is divided by 1000 and labelled km, so it is
								// treated as metres: 1534 shows as "1.5km away" and 742 as "742m
								// away".
								if(dist>=1000){
									text = text + String.format("\n%1.1fkm away", dist/1000);
								}else
									text = text + String.format("\n%1.0fm away", dist);
							}
						}else
							text = "NO CAB DETAILS!";
						
						if(tCabDetails!=null)
							tCabDetails.setText(text);
						break;
					}
					default:break;
					}
					
					// States 3, 4 and 5 fall through into case 2, so both the dispatching and
					// pending labels show as done.
					switch(job.state){
					case(Job.STATE_PICKEDUP):
					case(Job.STATE_ALLOCATED):
					case(Job.STATE_COMPLETED):{
						TextView tDispatching = (TextView)findViewById(R.id.tDispatching);
						if(tDispatching!=null)
							tDispatching.setText(res.getString(R.string.sDispatchingDone));
					}
					case(Job.STATE_DISPATCHED):{
						TextView tPending = (TextView)findViewById(R.id.tPending);
						if(tPending!=null)
							tPending.setText(res.getString(R.string.sPendingDone));
						break;
					}
					default:break;
					}
				}else{
					// Clearing the shared active job only when it is this same object leaves any
					// other active job untouched.
					if(job == vars.activeJob)
						vars.activeJob = null;
					Misc.FatalAlert(JobStatusActivity.this, "Job Details", "This job is "+job.statusString()+"\nNote: "+job.notes);
				}
			}
		});
	}
	
	
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem item;
		
		// The third argument is the display order, so the cancel item, with order 0, sorts ahead
		// of the others; the home and bookings items then get fixed titles in place of their
		// string resources.
		item = menu.add(0, MENU_ID_HOME, 1, R.string.sMenuHome);
		item.setIcon(R.drawable.ic_menu_home_titled).setTitle("HOME");
		
		item = menu.add(0, MENU_ID_JOBS, 2, R.string.sMenuJobs);
		item.setIcon(R.drawable.ic_menu_agenda_titled).setTitle("BOOKINGS");
		
		item = menu.add(0, MENU_ID_MAP, 3, R.string.sMenuMap);
		item.setIcon(R.drawable.ic_menu_map_titled);
		
		item = menu.add(0, MENU_ID_CANCELJOB, 0, R.string.sMenuCancelJob);
		item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		item = menu.add(0, MENU_ID_SETTINGS, 1, R.string.sMenuSettings);
		item.setIcon(android.R.drawable.ic_menu_preferences);

		item = menu.add(0, MENU_ID_INFO, 2, R.string.sMenuInfo);
		item.setIcon(android.R.drawable.ic_menu_info_details);

		item = menu.add(0, MENU_ID_LOG, 3, R.string.sMenuLog);
		item.setIcon(R.drawable.ic_menu_log);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		super.onOptionsItemSelected(item);
		// Any ID not handled below returns false, reporting the selection as not consumed.
		boolean result=true;

		switch (item.getItemId()) {
		case MENU_ID_SETTINGS: {
			Intent i = new Intent(this, Preferences.class);
			startActivity(i);
			break;
		}

		case MENU_ID_LOG: {
			Intent i = new Intent(this, LogActivity.class);
			startActivity(i);
			break;
		}

		case MENU_ID_INFO: {
			Intent i = new Intent(this, InfoActivity.class);
			startActivity(i);
			break;
		}
		
		case MENU_ID_JOBS: {
			Intent i = new Intent(this, BookingActivity.class);
			// Reorder-to-front brings an existing instance of the screen forward instead of
			// starting a new one on top.
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			break;
		}
		
		case MENU_ID_MAP: {
			Intent i = new Intent(this, LocationMapActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			break;
		}
		
		case MENU_ID_HOME: {
			Intent i = new Intent(this, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			break;
		}
		
		case MENU_ID_CANCELJOB:{
			// The listener is set before cancel is called so that it is in place whenever Job
			// reports the cancellation; it clears the shared active job and closes this screen.
			job.onCancelledListener = new Job.OnCancelledListener() {
				@Override
				public void onCancelled(Job job) {
					vars.activeJob = null;
					finish();
				}
			};
			job.cancel(this, vars, mDbHelper);
			break;
		}
		
		default:
			result=false;
			break;
		}

		return result;
	}
}
