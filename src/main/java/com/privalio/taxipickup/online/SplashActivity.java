package com.privalio.taxipickup.online;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavavia.common.Misc;
import com.quavavia.common.Progress;

import java.util.Calendar;
import java.util.List;

/************************************************************
* This activity is the entry point from the Android
* platform itself.
* 
* This runs our startup sequence and initialisation. Once
* initialisation is complete, we hide the splash screen and
* display the main screen.
* 
* Using the splash screen in this manner allows us to setup
* most of the Main activity screen before we launch it.
* 
*************************************************************/


public class SplashActivity extends Activity {
	private Variables vars;
	private boolean userEnablingGPS = false;
	private boolean loadStarted = false;
	private MainActivity mainContext = new MainActivity();
	private ConnectionService connectService;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		vars = (Variables)getApplication();

		try{
			Version use_version = Version.getAppVersion(this, vars);
			// The handler applies to every thread in the process, so crashes after this point go
			// to the reporter. A failure here is only logged and startup carries on.
			Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(vars, "http://reports.example/webservice/online_taxi_reporter.php",use_version.toString()));
		}
		catch(Exception ex){
			Functions.Log(vars,"#SPL.ONC.001 - Error setting exception handler. " + ex.getMessage());
		}
	}
    
	@Override
	public void onPause() {
		super.onPause();
		Functions.Log(vars,"Splash.onPause.");
	}
	
	@Override 
	public void onDestroy(){
		super.onDestroy();
		if(connectService != null){
			unbindService(mServiceConnection);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Functions.Log(vars,"Splash.onResume.");
		// The flag is set only by userPromptGPSEnabled before it opens location settings. The
		// first resume after that re-checks GPS instead of loading straight away. The first other
		// resume runs the startup sequence; later ones leave the one already running alone.
		if(userEnablingGPS == true){
			userEnablingGPS = false;
			if(checkGPSEnabled()){
				doOnLoad();
			}
			else {
				Misc.FatalAlert(this, "GPS Error", "GPS must be enabled to continue! Please enable GPS and try again.");
			}
		}
		else if(!loadStarted){
			doOnLoad();
		}
	}
	
	void doBindService() {
	    // Establish a connection with the service.
	    bindService(new Intent(this, 
	            ConnectionService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Runs the startup steps on a background thread named "startupThread", stepping the progress
	 * bar from 10 to 100. Dialogs raised from here go through Misc and Progress.
	 */
	private void doOnLoad(){
		loadStarted = true;
		final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
		final TextView progressText = (TextView)findViewById(R.id.progressInfo);
		final Progress progress = new Progress(this,progressBar,progressText);
        
        Thread thread = new Thread(new Runnable(){
            @Override
			public void run() {
				progress.SetProgress("Checking Setup...", 10);
				if(!checkGPSEnabled()){
					// onResume goes on with the start-up when the user comes back with GPS on.
					userPromptGPSEnabled();
					return;
				}
				
				// Startup the connection service!
				progress.SetProgress("Starting Service...", 15);
				// startMyService blocks until the service shows as running, so the bind below
				// targets a started service.
				startMyService();
		     	 doBindService();
				
				// -----------------------------------------------------------------------------------
				// Load Required variables from environment and update config
				// -----------------------------------------------------------------------------------
				progress.SetProgress("Loading Environment...", 20);	
		        TelephonyManager telephonyManager;
		        telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
				
				
		        // get IMEI
		        vars.environment.IMEI = telephonyManager.getDeviceId();
				// A null device ID becomes an empty string, so later string use never sees null.
				if(vars.environment.IMEI == null ){
					vars.environment.IMEI = "";
				}
		        Functions.Log(vars,"Application Started, "+Version.getAppVersion(SplashActivity.this, vars).toString()+".");
				
		        vars.environment.phoneNumber = telephonyManager.getLine1Number();
		        
		        // The line number is only copied into the preference when none is saved, so a
		        // value already stored is kept.
		        if(Preferences.GetString(SplashActivity.this, Preferences.KEY_PHONE_NUMBER, "")
		        		.length() == 0) {
		        	Preferences.SaveValue(SplashActivity.this, Preferences.KEY_PHONE_NUMBER, vars.environment.phoneNumber);
		        	
		        }
				
				// -------------------------------------------------------------------------------------
				// Check for upgrades
				// -------------------------------------------------------------------------------------
				progress.SetProgress("Checking for upgrade...", 30);
				// "Yes" runs performUpgrade on its own thread. On success the splash finishes
				// without loading the database. On failure the splash stays up with a back-key
				// hint. "No" loads the database on a thread of its own.
				if(vars.latest_version.checkForUpgrade(SplashActivity.this, vars, false)){
					String str = "A newer version is available. Would you like to go to the play store to download it now?";
					
					Misc.Alert(SplashActivity.this, "Upgrade Available", str, "Yes", new DialogInterface.OnClickListener(){
						 public void onClick(DialogInterface dialog, int which) {
							    Thread thread = new Thread(null, new Runnable() {
									@Override
									public void run() {
										// Perform the upgrade
										if(vars.latest_version.performUpgrade(SplashActivity.this, vars, progress)){
											SplashActivity.this.finish();
										}
										else {
											Misc.Alert(SplashActivity.this, "Upgrade Failed", "There was an error during the upgrade process. See the log for details.");
											progress.SetProgress("Press the back key to exit.", 0);
										}
									}
							    	}, "doConnection." + "Upgrade");
							    thread.start();
						   }
						  }, "No", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int whichButton) {
							    dialog.dismiss();
							    // Loaded off the UI thread, as on the path without an upgrade.
							    new Thread(new Runnable(){
							    	public void run() { loadDatabase(progress); }
							    }, "startupThread").start();
						   }
						  });
				}
				else {
					loadDatabase(progress);
				}
				
			}}, "startupThread");
		thread.start();
	}
	
	/**
	 * Rebuilds the job list from the database and then replaces the splash with the next screen.
	 * Jobs and the active job are cleared first, so nothing from an earlier load remains.
	 */
	private void loadDatabase(Progress progress) {
		// Load all active jobs from the database
		progress.SetProgress("Loading Database...", 50);
		vars.jobs.clear();
		vars.activeJob = null;
		List<Job> tempJobs = vars.mDbHelper.getAllJobs();
		Functions.Log(vars, "Access Granted - " + tempJobs.size() + " Jobs Found");
		for(int count = 0 ; count < tempJobs.size() ; count++){
			// Fills 60 to 79 percent using integer division. With 5 jobs this gives 60, 64, 68,
			// 72, 76. An empty list skips the loop, so there is no division by zero.
			progress.SetProgress("Loading Database...", ((count*20)/(tempJobs.size())) + 60);
			Job job = tempJobs.get(count);
			// Jobs older than 90 days are removed from the database
			Calendar cal = Calendar.getInstance();
			// The cutoff is recomputed for each job from the current time.
			cal.add(Calendar.DAY_OF_MONTH, -90);
			if(job.time.before(cal)){
				if(vars.mDbHelper.deleteJob(vars,job)){
					Functions.Log(vars,"Job '"+job.id+"' was removed on load (" + job.toString() + ").");
				}
				else {
					Functions.Log(vars,"#SPL.ONL.045 - Failed to delete job '" + job.toString() + "'.");
				}
				// Expired jobs are skipped whether or not the delete succeeded.
				continue;
			}
			vars.jobs.add(job);
			// If several jobs are active, the last one in the list becomes activeJob.
			if(job.isActive()){
				vars.activeJob = job;
				vars.location = vars.activeJob.pickupLocation;
				// A job without a drop-off location leaves the earlier dropOffLocation in place.
				if(vars.activeJob.dropOffLocation != null){
					vars.dropOffLocation = vars.activeJob.dropOffLocation;
				}
				vars.dropOffLocationText = vars.activeJob.dropOffAddress;
			}
		}
		vars.unsentPackets.clear();
		// Replaces the list object with the database copy. The helper is closed only after both
		// reads.
		vars.unsentPackets = vars.mDbHelper.getAllUnsentPackets(vars);
		vars.mDbHelper.close();
		
		progress.SetProgress("Connecting...", 90);
		
		progress.SetProgress("Updating Information...", 95);
		Misc.Sleep(200);

		progress.SetProgress("Done...", 100);
		Intent myIntent = new Intent(getApplicationContext(),MainActivity.class);
		// Any remaining job, active or not, opens BookingActivity instead of MainActivity.
		if(vars.jobs.size() > 0){
			myIntent = new Intent(getApplicationContext(), BookingActivity.class);
		}
		startActivity(myIntent);
		// Removes the splash from the back stack.
		finish();
	}
	
	public boolean checkGPSEnabled() {
		LocationManager locationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE );
		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
	    	return false;      
		} else {
			return true;
		}
	}
	
	/**
	 * Sets userEnablingGPS before the settings screen opens, so onResume re-checks GPS on return.
	 * Cancel closes the splash.
	 */
	private void userPromptGPSEnabled() {
    	runOnUiThread(new Runnable()
    	{
    	    public void run()
    	    {
				userEnablingGPS = true;

				AlertDialog alertDialog = new AlertDialog.Builder(SplashActivity.this).create();
	    		// Setting Dialog Title
	        	// Setting Dialog Message
	        	alertDialog.setTitle("GPS Status");
	        	alertDialog.setMessage("GPS is disabled. Please enable GPS to continue.");
	        	alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	// Open the location settings screen
	                	try{
	                		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							// Required because the intent is started from a dialog callback.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
	                	}
	                	catch(Exception ex){
	                		Functions.Log(vars,"#SER.045.010 - Failed to show GPS alert. " + ex.toString());
	                	}
	                }
	        	});

	        	alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        			finish();
	        		}
	        	});

	        	// Showing Alert Message
	        	alertDialog.show();
	        	
    	    }
    	});
	}
	
	/**
	 * Starts the service and polls the running-service list every 10 ms until its class appears.
	 * There is no timeout, so this blocks until it does.
	 */
	private void startMyService() {
		// Load the main service
		vars.connectionServiceIntent = new Intent(this,ConnectionService.class);
		ComponentName name = startService(vars.connectionServiceIntent);
		
		// Wait for the ConnectionService to start
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		boolean running;
		do{
			running = false;
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		    	if (name.getClassName().equals(service.service.getClassName())) {
		    		running = true;
		    		break;
		    	}
		    }
		    if(!running){
		    	Misc.Sleep(10);
		    }
		}while(running == false);
	}
	
	/**
	 * Holds the bound service in connectService while connected and sets it back to null on
	 * disconnect.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	        connectService = ((ConnectionService.ServiceBinder) binder).getService();
	        Functions.LogDebug(vars,"Main.mServiceConnection - Bound");
	    }
	
	    public void onServiceDisconnected(ComponentName className) {
	        connectService = null;
	        Functions.LogDebug(vars,"Main.mServiceConnection - Unbound");
	    }
	};
	
}
