/*
 * Models one taxi booking, with its state code, pickup and drop-off details, fare and assigned
 * cab, and passes it between components as a Parcelable. Jobs are identified by id alone, and
 * equals relies on this, so the shared vars.jobs list can find and replace entries. cancel either
 * deletes a finished job at once or, once the user confirms, asks the server to cancel it on a
 * worker thread and deletes it only if that succeeds. update fetches fresh details on a worker
 * thread and writes them into this object, the shared list and the database. It then adjusts
 * vars.activeJob, calls the listener and sends broadcasts.
 */
package com.privalio.taxipickup.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.quavavia.common.Misc;
import com.quavavia.common.Progress;
import com.privalio.servercomms.PickupAPI;
import com.privalio.servercomms.PickupJobUpdateResponse;
import com.privalio.servercomms.PickupResponse;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;

public class Job implements Parcelable
{
	/**
	 * These are the state codes stored in state; cancelled is -1, and 6 has no constant, so
	 * statusString reports it as ERROR.
	 */
	public static final int STATE_UNKNOWN	= 0;
	public static final int STATE_CREATED	= 1;
	public static final int STATE_DISPATCHED= 2;
	public static final int STATE_ALLOCATED	= 3;
	public static final int STATE_PICKEDUP	= 4;
	public static final int STATE_COMPLETED	= 5;
	public static final int STATE_CANCELLED	= -1;
	public static final int STATE_UNAVAILABLE = 7;
	
	public int id;
	public int state;
	public String name;
	public Calendar time;
	public Calendar received;
	public int passengerCount;
	
	public String pickupAddress;
	public String pickupSuburb;
	public Location pickupLocation;
	public String dropOffAddress;
	public String dropOffSuburb;
	public Location dropOffLocation;
	
	public String notes;
	/**
	 * Whole-unit fare; -1 is the default, and any value of zero or below counts as having no fare.
	 */
	public int fare;
	public String phoneNumber;
	public int cabID;
	public Location cabLocation;
 	
	/**
	 * Set true while an update's worker thread runs and cleared in its finally block.
	 */
	protected boolean isUpdating;

	/**
	 * Orders jobs by booking time, earliest first.
	 */
	public static Comparator<Job> timeComparator = new Comparator<Job>()
	{
		public int compare(Job job1, Job job2)
		{
			return job1.time.compareTo(job2.time);
		}
	};
	
	/**
	 * Defaults: id -1, state unknown, one passenger, empty strings, and locations with an empty
	 * provider so those fields aren't null; cabLocation starts null and cabID at 0.
	 */
	public Job()
	{
		isUpdating = false;
		id = -1;
		state = STATE_UNKNOWN;
		name = "";
		time = Calendar.getInstance();
		received = Calendar.getInstance();
		passengerCount = 1;
		pickupAddress = "";
		pickupSuburb = "";
		pickupLocation = new Location("");
		dropOffAddress = "";
		dropOffSuburb = "";
		dropOffLocation = new Location("");
		notes = "";
		fare = -1;
		phoneNumber = "";
		cabLocation = null;
	}
	
	/**
	 * Same defaults as the no-argument constructor, but with the given id.
	 */
	public Job(int id)
	{
		isUpdating = false;
		this.id = id;
		state = STATE_UNKNOWN;
		name = "";
		time = Calendar.getInstance();
		received = Calendar.getInstance();
		passengerCount = 1;
		pickupAddress = "";
		pickupSuburb = "";
		pickupLocation = new Location("");
		dropOffAddress = "";
		dropOffSuburb = "";
		dropOffLocation = new Location("");
		notes = "";
		fare = -1;
		phoneNumber = "";
		cabLocation = null;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so the two must be changed
	 * together. Fare is not in the parcel, which means a job rebuilt from one always has fare -1.
	 */
	private Job(Parcel in)
	{
		isUpdating = false;
		fare = -1;
		id = in.readInt();
		state = in.readInt();
		name = in.readString();
		time = Calendar.getInstance();
		time.setTimeInMillis(in.readLong());
		received = Calendar.getInstance();
		received.setTimeInMillis(in.readLong());
		passengerCount = in.readInt();
		pickupAddress = in.readString();
		pickupSuburb = in.readString();
		pickupLocation = in.readParcelable(Location.class.getClassLoader());
		dropOffAddress = in.readString();
		dropOffSuburb = in.readString();
		dropOffLocation = in.readParcelable(Location.class.getClassLoader());
		notes = in.readString();
		phoneNumber = in.readString();
		cabID = in.readInt();
		cabLocation = in.readParcelable(Location.class.getClassLoader());
	}
	
	/**
	 * Two jobs are equal when their ids match, whatever their other fields; remove and indexOf on
	 * vars.jobs depend on this. The argument is cast to Job.
	 */
	public boolean equals(Object o)
	{
		if (o != null && id == ((Job)o).id)
			return true;
		return false;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(id);
		dest.writeInt(state);
		dest.writeString(name);
		dest.writeLong(time.getTimeInMillis());
		dest.writeLong(received.getTimeInMillis());
		dest.writeInt(passengerCount);
		dest.writeString(pickupAddress);
		dest.writeString(pickupSuburb);
		dest.writeParcelable(pickupLocation, 0);
		dest.writeString(dropOffAddress);
		dest.writeString(dropOffSuburb);
		dest.writeParcelable(dropOffLocation, 0);
		dest.writeString(notes);
		dest.writeString(phoneNumber);
		dest.writeInt(cabID);
		dest.writeParcelable(cabLocation, 0);
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	public static final Parcelable.Creator<Job> CREATOR = new Parcelable.Creator<Job>()
	{
		public Job createFromParcel(Parcel in)
		{
			return new Job(in);
		}

		public Job[] newArray(int size)
		{
			return new Job[size];
		}
	};
	
	/**
	 * Maps the state code to a display label; a code with no constant gives "ERROR".
	 */
	public String statusString()
	{
		switch (state)
		{
		case STATE_CANCELLED: return "Cancelled";
		case STATE_COMPLETED: return "Completed";
		case STATE_ALLOCATED: return "Allocated";
		case STATE_PICKEDUP: return "Picked Up";
		case STATE_DISPATCHED: return "Dispatched";
		case STATE_UNKNOWN: return "Unknown";
		case STATE_CREATED: return "Created";
		case STATE_UNAVAILABLE: return "Unavailable";
		default: return "ERROR";
		}
	}
	
	public String toString()
	{
		return id + "," + state + "," + name + "," + time.getTime() + "," + pickupAddress + "," + dropOffAddress + "," + notes + "," + phoneNumber;
	}
	
	/**
	 * Created, dispatched, allocated and picked up count as active; completed and cancelled count
	 * as complete; unavailable and unknown count as expired.
	 */
	public boolean isActive()
	{
		return state == Job.STATE_ALLOCATED || state == Job.STATE_DISPATCHED || state == Job.STATE_PICKEDUP || state == Job.STATE_CREATED;
	} 
	public boolean isComplete()
	{
		return state == Job.STATE_COMPLETED || state == Job.STATE_CANCELLED;
	}
	public boolean isExpired()
	{
		return state == Job.STATE_UNAVAILABLE || state == Job.STATE_UNKNOWN;
	}
	
	//
	// remove the job from the active job, the list of jobs and the DB
	//
	public void delete(
			Variables vars, DbAdapter mDbHelper)
	{
		// if this is the active job
		if (vars.activeJob != null && vars.activeJob.equals(this))
		{
			// nullify it
			vars.activeJob = null;
			// Once the active job is cleared, the main screen, if one exists, is told to re-enable
			// its buttons.
			if (MainActivity.instance != null)
				MainActivity.instance.reallowButtons();
		}
		
		// delete from the list of jobs
		synchronized(vars.jobs)
		{
			// Removes by id through equals while holding the list's lock; the cancelled listener
			// is also called inside that lock.
			vars.jobs.remove(this);
			if (onCancelledListener != null)
				onCancelledListener.onCancelled(this);
		}
		
		// delete from the DB
		if (mDbHelper.deleteJob(vars, this))
			Functions.LogDebug(vars, "Job '" + id + "' deleted.");
		else
			Functions.Log(vars, "#JOB.DEL.020 - Failed to remove job '" + toString() + "'.");
	}
	
	/**
	 * A completed or cancelled job is removed locally at once, with no server call. Any other
	 * state asks the user to confirm and then sends the cancel request; the dialog is built and
	 * shown here, so this has to run on the UI thread.
	 */
	public void cancel(
			final Activity activity,
			final Variables vars, 
			final DbAdapter mDbHelper)
	{
		if (state == STATE_COMPLETED || state == STATE_CANCELLED)
		{
			if (MainActivity.instance != null)
				MainActivity.instance.reallowButtons();
			delete(vars, mDbHelper);
			
			Functions.Log(vars, "User manually deleted completed job(" + id + ") from device.");
		}
		else
		{
			// prompt whether the user really wishes to delete
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);

	 		alert.setTitle("Cancel Booking");
	 		alert.setMessage("Are you sure that you want to cancel this booking?");
	 		
	 		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener()
	 		{
	 			@Override
   				public void onClick(DialogInterface dialog, int whichButton)
	 			{
	 				// do the sending on a seperate thread
	 				_sendCancelJobPacket(activity, vars, mDbHelper, "Cancelled by app user");
	 				
	 				if (MainActivity.instance != null)
	 					MainActivity.instance.reallowButtons();
	 				// This runs right after the request thread starts, so the notification uses
	 				// the job's state as it stands now, not the server's answer.
	 				sendNotification(vars, true);
	 			}
   			});

	 		alert.setNegativeButton ("No", new DialogInterface.OnClickListener()
	 		{
        	   			@Override
   	        			public void onClick(DialogInterface dialog, int whichButton)
        	   			{}
   	        		});

	 			// Not cancelable, so the user has to choose Yes or No.
	 			alert.setCancelable(false);
	 			alert.show();
		}
	}

	
	
	/**
	 * Shows a progress dialog, calls the server on a worker thread and closes the dialog in
	 * finally on every path. Only a successful response deletes the job; after a refusal or an
	 * exception the job stays, and the user gets an alert.
	 */
	private void _sendCancelJobPacket( 
			final Activity activity,
			final Variables vars, 
			final DbAdapter mDbHelper,
			final String reason)
	{
		// show an indeterminate progress dialog
		final Progress progress = new Progress(activity);
		
		progress.Show(Defines.PROGRESS_TITLE_SERVER_COMMS,
				Defines.PROGRESS_TEXT_CANCELLING_JOB,
				false);
		
		new Thread(null, new Runnable() {
    		public void run()
    		{
    			try
    			{
    				PickupResponse response = PickupAPI.cancelJob(Preferences.getAuthToken(activity), id);
    				if (response.wasSuccess())
    				{
    					// if the response is ok, remove it from the db, otherwise leave and the job will be updated later
						delete(vars, mDbHelper);
						
						Functions.Log(vars, "User deleted uncompleted job(" + id + ") from device." +
								" Delete was verified by the server");
						
    					if (onCancelledListener != null)
    						onCancelledListener.onCancelled(Job.this);
    				}
    				else
    				{
						Misc.Alert(activity, "Unable to cancel job", response.getErrorReason());
						
						Functions.Log(vars, "#JOB.CAN.001 Could not cancel job " + response.getErrorReason());
    				}
    				
				}
				catch (Exception ex)
				{
					Functions.Log(vars, "JOB.SCJP.100 - Error: " + ex.getMessage());
					Misc.Alert(activity, Defines.ERROR_TITLE_SERVER_COMMS, Defines.ERROR_TEXT_SERVER_COMMS);
				}
				finally
				{
					progress.Close();
				}
			}
		}, "_sendCancelJobPacket").start();
	}
	
	
	
	
	// update the notifier icon, and vibrate phone when the state of this booking changes
	public void sendNotification(Variables vars, Boolean stateChanged)
	{
		// Builds lower-case wording for the notification text; the last argument to Update is true
		// only when this is the active job and stateChanged is set.
		String sStatus;
		switch (this.state)
		{
			case Job.STATE_CANCELLED: sStatus = "cancelled"; break;
			case Job.STATE_COMPLETED: sStatus = "completed"; break;
			case Job.STATE_ALLOCATED: sStatus = "allocated"; break;
			case Job.STATE_PICKEDUP: sStatus = "picked Up"; break;
			case Job.STATE_DISPATCHED: sStatus = "dispatched"; break;
			case Job.STATE_UNKNOWN: sStatus = "unknown"; break;
			case Job.STATE_CREATED: sStatus = "created"; break;
			case Job.STATE_UNAVAILABLE: sStatus = "made unavaiable"; break;
			default: sStatus = "ERROR"; break;
		}
		
		// Nothing is posted when MainActivity has no live instance.
		if (MainActivity.instance != null)
			vars.notifications.Update(MainActivity.instance,
					vars,
					true,
					"Your pickup request has been " + sStatus,
					(vars.activeJob != null && vars.activeJob.id == id && stateChanged));
	}
	
	/**
	 * Returns at once for cancelled or completed jobs. Otherwise the server call and every write
	 * run on a worker thread, so the caller gets nothing back; the results show up through the
	 * listener, broadcasts, vars.activeJob and the database.
	 */
	public void update(
			final Context context,
			final Variables vars, 
			final DbAdapter mDbHelper)
	{
		if (state == STATE_CANCELLED || state == STATE_COMPLETED)
			return;
		
		final Job job = this;
		new Thread (null, new Runnable()
		{
			public void run()
		    {
				try
				{
					isUpdating = true;
					
					// call the API
					PickupResponse response = PickupAPI.requestJobUpdate(Preferences.getAuthToken(context), id);
					if (response.wasSuccess())
					{
						// now update the job
						PickupJobUpdateResponse update = (PickupJobUpdateResponse)response;
						int JobID = update.get_jobID();
						// A response for a different id is ignored completely.
						if (JobID == id)
						{
							// Saved before it is overwritten, so the status broadcast below fires
							// only when the server's state differs, for example going from
							// allocated (3) to picked up (4).
							int oldJobStatus = state;
							job.state = update.get_state();
							job.cabID = update.get_driverid();
							job.cabLocation = update.get_driverLocation();
							job.notes = update.get_notes();
							job.passengerCount = update.get_passenger_count();
							
							SimpleDateFormat sdf = new SimpleDateFormat(Defines.SERVER_DATE_FORMAT);
							try
							{
								// The server time is parsed as yyyy-MM-dd HH:mm:ss in the device's
								// default time zone; if it can't be parsed, the old time stays and
								// the other fields still update.
								time.setTime(sdf.parse(update.get_time()));
							}
							catch (ParseException e)
							{
								e.printStackTrace();
							}
							// Replaces the list entry that has the same id, relying on equals. The
							// list's lock keeps a removal from landing between the two calls.
							synchronized(vars.jobs)
							{
								int index = vars.jobs.indexOf(job);
								if (index >= 0)
									vars.jobs.set(index, job);
							}
							// Saved to the database even when the job was not found in the list.
							mDbHelper.updateJob(vars, job);
							
							// update the active job
							if ((isActive() && vars.activeJob == null) || job.equals(vars.activeJob))
								vars.activeJob = job;
							else if (job.equals(vars.activeJob) && !isActive())
								vars.activeJob = null;
							
							// call the listener, if it isn't null
							if (onUpdatedListener != null)
								onUpdatedListener.onUpdated(job);
							
							// Both broadcasts go out on every successful update for this id, even
							// when no field changed.
							vars.sendBroadcast(new Intent(Defines.ACTION_JOB_UPDATED));
							vars.sendBroadcast(new Intent(Defines.ACTION_LOCATION_UPDATED));
							
							// only send a broadcast if the job status changed
							if (vars.activeJob != null && vars.activeJob.id == id && oldJobStatus != job.state)
							{
								// broadcast to anyone listening
								vars.sendBroadcast(new Intent(Defines.ACTION_JOB_STATUS_CHANGED));
								
								// udpate the status icon in the notification section of the ui
								sendNotification(vars, true);
							}
						}
					}
					else
					{
						// After a refusal the user is alerted from this worker thread, and the
						// job's fields stay as they were.
						Misc.Alert(context, "Could not request job update", response.getErrorReason());
						
						Functions.Log(vars, "#JOB.UPD.003 Could not request job update " + response.getErrorReason());
					}
				}
				catch (Exception ex)
				{
					// Exceptions here are only logged; unlike in cancel, no alert is shown.
					Functions.Log(vars, "JOB.UPD.100 - Error: " + ex.getMessage());
				}
				finally
				{
					isUpdating = false;
				}
		    }
		}, "Job.update").start();
	}
	
	/**
	 * Returns null when there is no fare (zero or below); otherwise it formats with two decimals,
	 * so a fare of 25 gives "$25.00".
	 */
	public String getPriceAsString()
	{
		String s;
		if (fare <= 0)
		{
			s = null;
		}
		else
		{
			DecimalFormat df = new DecimalFormat("#.00");
			s = "$" + df.format(fare);
		}
		
		return s;
	}
	
	//
	// used to listen for changes to job details
	//
	public interface OnUpdatedListener
	{
		public abstract void onUpdated(Job job);
	}
	/**
	 * Called on update's worker thread, not on the UI thread.
	 */
	protected OnUpdatedListener onUpdatedListener;
	
	public interface OnCancelledListener
	{
		public abstract void onCancelled(Job job);
	}
	/**
	 * Called from delete while it holds the vars.jobs lock.
	 */
	protected OnCancelledListener onCancelledListener;
}
