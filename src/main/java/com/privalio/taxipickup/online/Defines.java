package com.privalio.taxipickup.online;

import android.app.Application;

/**
 * Holds the constants shared across the package. Its only instance member is the empty
 * constructor.
 */
public class Defines extends Application
{
	public Defines()
	{
	}
	
	public static final String PACKAGE_ONLINE = "com.privalio.taxipickup.online";
	public static final String PACKAGE_CHEAP = "com.privalio.taxipickup.cheap";
	public static final String PACKAGE_DISCOUNT = "com.privalio.taxipickup.discount";
	public static final String PACKAGE_BUDGET = "com.privalio.taxipickup.budget";
	public static final String PACKAGE_NZTAXIS = "com.privalio.taxipickup.nztaxis";
	
	/**
	 * Numeric company IDs. They sit beside the package names above but are not tied to them in
	 * this file.
	 */
	public static final int COMPANY_CHEAP = 14;
	public static final int COMPANY_BUDGET = 29;
	public static final int COMPANY_PRESIDENT = 1;
	public static final int COMPANY_DISCOUNT = 7;
	
	public static final String AUCKLAND_AIRPORT_NAME = "Auckland Airport, Auckland, New Zealand";
	/**
	 * Intent extra keys. The sender and the receiver must use the same string, or the value reads
	 * back as missing.
	 */
	public static final String EXTRA_KEY_PICKUP = "pickup";
	public static final String EXTRA_KEY_DROPOFF = "dropoff";
	public static final String EXTRA_KEY_FARE = "fare";
	public static final String EXTRA_KEY_FARE_IS_FIXED = "fare_fixed";
	public static final String EXTRA_KEY_AIRPORT_TERMINAL = "airport_term";
	
	/**
	 * Broadcast action names. Receivers match these exact strings, so renaming one without the
	 * other silences the receiver.
	 */
	public static final String ACTION_LOCATION_UPDATED = "TaxiPickupNotification_LocationUpdated";	// the location updated event
	public static final String ACTION_LOCATION_ROUTEUPDATED = "TaxiPickupNotification_LocationRouteUpdated";	// the route location updated event
	public static final String ACTION_JOB_STATUS_CHANGED = "TaxiPickupNotification_JobStatusChanged";
	public static final String ACTION_JOB_UPDATED = "TaxiPickupNotification_JobUpdated";
	public static final String ACTION_EXIT_APPLICATION = "TaxiPickupNotification_ExitApplication";
	public static final String ACTION_RETURN_TO_MAIN = "TaxiPickupNotification_ReturnToMain";
	
	// socket settings
	static final String SOCKET_ADDRESS = "203.0.113.10";
	/**
	 * Timing works out to: disconnect give-up 600000 ms = 10 minutes, poll 1 s, reconnect 15 s,
	 * keepalive 300000 ms = 5 minutes. At a 15 s retry, about 40 reconnect attempts fit before the
	 * 10 minute give-up.
	 */
	static final int SOCKET_PORT = 4897;
	static final int SOCKET_DISCONNECTED_TIMEOUT = 600000;	// amount of time the socket can be disconnected before giving up and logging off the user (in milliseconds)
	static final long SOCKET_POLL_INTERVAL = 1000;			// how often we poll the read buffer (in milliseconds)
	static final long SOCKET_RECONNECT_INTERVAL = 15000;	// how often we attempt to reconnect when its disconnected (in milliseconds)
	static final long SOCKET_KEEPALIVE_TIMEOUT = 300000;	// how long to wait without receiving data till we send a keepalive packet (in milliseconds)
	
	// date format settings
	public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * User-facing error text, shown through alert dialogs.
	 */
	static final String ERROR_TITLE_SYSTEM = "An Error Occured!";
	static final String ERROR_TEXT_SERVER_COMMS = "There was an error communicating with the server. Please try again, or view the log for details.";
	static final String ERROR_TEXT_SERVER_COMMS_GIVEUP = "The connection to the server has been disconnected for too long. You have been logged out of the system. Please try logging back in.";
	static final String ERROR_TITLE_SERVER_COMMS = "Server Communication Error";
	
	static final String PROGRESS_TITLE_SERVER_COMMS = "Please Wait...";
	static final String PROGRESS_TEXT_PLEASE_WAIT = "Connecting to the server...";
	static final String PROGRESS_TEXT_CANCELLING_JOB = "Cancelling Job...";
	static final String PROGRESS_TEXT_CREATING_ROUTE = "Creating route...";
	
	// time conversions
	static final long MILLISECONDS_MINUTE = 60000;
	/**
	 * Each value builds on the one before: 60000 * 60 = 3600000, * 24 = 86400000, * 7 = 604800000.
	 * All of them still fit in an int.
	 */
	static final long MILLISECONDS_HOUR = 3600000;
	static final long MILLISECONDS_DAY = 86400000;
	static final long MILLISECONDS_WEEK = 604800000;
	
	// Bluetooth printing settings
	static final int BT_TARIFF_MAXLENGTH = 17;
	static final int BT_TARIFF_LABEL_MAXLENGTH = 10;
	static final int BT_EXTRA_MAXLENGTH = 13;
	static final int BT_EXTRA_LABEL_MAXLENGTH = 10;
	
	// this is the default Company ID used when no company has been assign to the device
	public static final String defaultCompanyID = "24";
	/**
	 * Must stay equal to defaultCompanyID above. One is the string form and one the int form of
	 * the same ID.
	 */
	public static final int defaultCompanyIDInt = 24;
	
	/**
	 * A second back press within 3.5 s counts as a double tap.
	 */
	static final int BACK_PRESS_INTERVAL = 3500;				// how many miliseconds to wait for a double-tap on the back key
	
	public static final int SERVER_DEVICE_TYPE = 3;
	
	// IMEI numbers of development phones
	public static final String SPECIAL_IMEI_NUMBERS = "356531042465819, 357750044348349, 357474048770560, 353918052232739, 358240057450751";
	
	// Reporter URLs
	public static final String URL_LOG_MAILER = "http://www.reporting.example/webservice/android_logmailer.php";
	public static final String URL_EXCEPTION_REPORTER = "http://www.reporting.example/webservice/online_taxi_reporter.php";
}
