/*
 * Runs as a sticky foreground service that keeps a repeating ten-second timer and a broadcast
 * receiver alive for the app. onCreate takes the shared Variables from the Application, builds a
 * DbAdapter, posts the first timer tick and registers the receiver. onDestroy stops the timer,
 * unregisters the receiver and cancels all notifications. Each tick asks every job in vars.jobs
 * that is not already updating to update itself, then schedules the next tick. The receiver logs
 * connectivity changes and, on device shutdown, queues a packet in the unsent-packets table;
 * clients that bind get this instance through ServiceBinder.
 */
package com.privalio.taxipickup.online;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;

public class ConnectionService extends Service {
	
	//Constants:
	private static final int UPDATE_TIMER_PERIOD = 10000;
	
	//Private stuff:
	private final IBinder mBinder = new ServiceBinder();
	private DbAdapter mDbHelper;
	/**
	 * Created with the service, so it is bound to the main thread's looper, and every timer tick
	 * runs on that thread.
	 */
	private Handler updateTimerHandler = new Handler();
	private Variables vars;
	private Thread socketReceiveThread;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		//Set up vars:
		this.vars = (Variables)getApplication();
		
		//Set up database handler:
		mDbHelper = new DbAdapter(this);
		
		//Set up update timers:
		updateTimerHandler.postDelayed(updateTimerRunnable, UPDATE_TIMER_PERIOD);
		// The same receiver is registered for three actions; the single unregisterReceiver call in
		// onDestroy removes it for all three.
		registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(mReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        
        Functions.LogDebug(vars, "Service Started.");
	}
	
	@Override
    public void onDestroy() {
		// The callback is removed first because the runnable reposts itself; without this it would
		// keep ticking after the service is destroyed.
		updateTimerHandler.removeCallbacks(updateTimerRunnable);
		unregisterReceiver(mReceiver);
		
		NotificationManager notifManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notifManager.cancelAll();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		//Set up persistant notification:
		startForeground(Notifications.NOTIFICATION_ID, vars.notifications.CreateDefault(this, vars));
        
        //If we get killed, after returning from here, restart
        return START_STICKY;
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public class ServiceBinder extends Binder {
		ConnectionService getService() {
			return ConnectionService.this;
		}
	}
	
	/**
	 * A companyID resource that differs from the default wins; otherwise the saved preference is
	 * used, with null turned into an empty string. For example, a resource value of 7 returns "7"
	 * whatever the preference holds.
	 */
	public static final String getPreferredCompany(Context context) {
		if (context.getResources().getInteger(R.integer.companyID) != Defines.defaultCompanyIDInt)
			return String.valueOf(context.getResources().getInteger(R.integer.companyID));
		else {
			String res = Preferences.GetString(context, Preferences.KEY_PREFERRED_COMPANY);
			return res != null ? res : "";
		}
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Connectivity changes are only logged, with failover checked before the
            // no-connectivity flag. Phone-state broadcasts match neither branch and are ignored.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {   
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
                if (isFailover) {
                	Functions.LogDebug(vars, "Network failover");
                } else if (noConnectivity) {
                	Functions.LogDebug(vars, "Network disconnect");
                } else {
                	Functions.LogDebug(vars, "Network connected");
                }
            } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
            	// On shutdown a new packet with command "31" is stored in the unsent_packets table
            	// instead of being sent; a negative result from the insert means the row was not
            	// written.
            	Packet packet = new Packet("31", vars.generatePacketID());
				
            	//Save an unsent packet to the database:
				if (mDbHelper.insertUnsentPacket(vars, packet) < 0)
					Functions.Log(vars, "#SER.0100.054 - Failed to insert packet '" + packet.toString() + "'.");
				
            	Functions.Log(vars, "Shutdown detected.");
            }
        }
    };
	
	public void endService() {
		stopSelf();
	}
	
	/**
	 * The next tick is posted only after the loop finishes, so ticks are ten seconds apart plus
	 * the loop's own run time.
	 */
	public Runnable updateTimerRunnable = new Runnable() {
		@Override
		public void run() {
			//Go through updating jobs:
			for (int i = 0; i < vars.jobs.size(); i++) {
				Job job = vars.jobs.get(i);
				// Jobs already mid-update are skipped so that one update is not started twice. The
				// empty listener replaces any listener set earlier.
				if (!job.isUpdating) {
					job.onUpdatedListener = new Job.OnUpdatedListener() {
						@Override
						public void onUpdated(Job job) {
						}
					};
					// This passes the DbAdapter held in vars, not this service's own mDbHelper.
					job.update(ConnectionService.this, vars, vars.mDbHelper);
				}
			}
			
			//Set up the timer again:
			updateTimerHandler.postDelayed(this, UPDATE_TIMER_PERIOD);
		}
	};
}
