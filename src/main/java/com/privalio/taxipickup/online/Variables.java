/*
 * Holds the app-wide state shared by every screen as the Application object, which SplashActivity
 * reaches by casting getApplication(). Its startup thread fills jobs, activeJob, location, the
 * drop-off fields and unsentPackets from the database adapter, and stores the IMEI and phone
 * number in environment. Nested Configuration, Environment and Status objects group settings,
 * device details and live status, and generatePacketID hands out packet numbers.
 */
package com.privalio.taxipickup.online;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class Variables extends Application {

	Version latest_version = new Version();
	
	Notifications notifications = new Notifications();

	/**
	 * Wrapped so that each single call is synchronized on the list; iterating over it still needs
	 * a lock held on the list itself.
	 */
	List<Packet> unsentPackets = Collections.synchronizedList(new ArrayList<Packet>(0));

	Intent connectionServiceIntent = new Intent();

	public DbAdapter mDbHelper = new DbAdapter(this);
	/* Job Details */
	boolean manualAddressMode = false;
	Location location = new Location("Unknown");
	String pickupTextual = "";
	boolean pickupIsAirport = false;
	String pickup_terminal_name = null;
	Date locationTime = new Date();
	Date locationTimeoutTime = new Date();
	Location storedLocation = new Location("Unknown");
	Location dropOffLocation = null;
	String	dropOffLocationText = "";
	String notes = "";
	String airportDetails = "";
	int passengerCount = -1;
	String baggageCount = "";
	String flightNumber = "";
	int fare = -1;

	/* Current Job Details */
	Job activeJob = null;
	
	/* All Jobs List */
	ArrayList<Job> jobs = new ArrayList<Job>(0);
	
	/** Which help screen are we on? (support menu)*/
    int helpMainFileIndex = 0;
    int helpMainMaxIndex = 1; // set to 1
    int helpMapFileIndex = 0;
    int helpMapMaxIndex = 1; // set to 1

	String preferredCompanyString = "";
    
    /* General config variables */
	Configuration config = new Variables.Configuration();
	Environment environment = new Variables.Environment();
    Status status = new Status();
    int _nextPacketID = 1;
    
    // Default Menu Constants
  	public static final int MENU_ID_EXIT = 1;  
  	public static final int MENU_ID_SETTINGS = 2;
  	public static final int MENU_ID_LOG = 3;
  	public static final int MENU_ID_INFO = 4;
  	public static final int MENU_ID_JOBS = 5;
  	public static final int MENU_ID_MAP = 6;
  	public static final int MENU_ID_HELP = 7;
  	public static final int MENU_ID_HOME = 8;
  	public static final int MENU_ID_CANCELJOB = 9;
  	public static final int MENU_ID_LOCATION = 10;
    public static final int MENU_ID_ROUTE = 11;
  	
  // Main config class
  	public class Configuration{
  		int deviceOptions;
  	}
  	
  // Some details about the running environment of the app
  	public class Environment{
  		String phoneNumber = "";
  		/**
  		 * Starts null and is set by SplashActivity's startup thread, which stores an empty string
  		 * when the device reports no ID.
  		 */
  		String IMEI = null;
  		/**
  		 * Read from SystemClock when Variables builds its Environment, so it holds the
  		 * milliseconds since boot at application creation, time asleep included.
  		 */
  		long registrationMilliseconds = SystemClock.elapsedRealtime();
  		Date serverRegistrationTime = new Date();
  		boolean phoneCallActive = false;
  	}
  	
  	public class Status
  	{
		boolean hasGPSLock = false;
		int batteryLevel = 100;
		int signalStrength = 100;
		GregorianCalendar lastNewJobSoundTime = new GregorianCalendar();
		GregorianCalendar lastLocationUpdateTime = new GregorianCalendar();
		boolean checkingVersion = false;
  	}
  	
  	/**
  	 * The counter is raised before it is returned, so with its start value of 1 the first ID is 2;
  	 * after 99999 the next call returns 1, then 2 again.
  	 */
  	public int generatePacketID(){
  		_nextPacketID++;
  		if(_nextPacketID > 99999){
  			_nextPacketID = 1;
  		}
  		return _nextPacketID;
  	}

}
