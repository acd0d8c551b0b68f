/*
 * Runs the booking screen of a taxi pickup app: it keeps pickup, drop-off, time, passenger count
 * and notes in the shared Variables application object, shows them on screen and edits each one
 * through its own dialog. The pickup either follows location updates, which a background Geocoder
 * task turns into text and posts back through mHandler, or is a typed or airport address marked by
 * vars.manualAddressMode; typed addresses are geocoded by Volley requests into locPickup and
 * locDropoff. When the package is Defines.PACKAGE_CHEAP, calculateFare asks the server for a fixed
 * price once both addresses are set. bBookNowClicked needs the token fetched by doRequestToken at
 * start-up, then doCreateBooking asks for any missing name or phone number, books on a worker
 * thread, stores the job and opens the next screen. The flags processingBookingRequest and
 * loadingSomething keep the same step from being started twice.
 */
package com.privalio.taxipickup.online;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quavavia.common.HorizontalNumberPicker;
import com.quavavia.common.Misc;
import com.quavavia.common.Progress;
import com.privalio.servercomms.PickupAPI;
import com.privalio.servercomms.PickupAuthenticationResponse;
import com.privalio.servercomms.PickupBookingResponse;
import com.privalio.servercomms.PickupFareResponse;
import com.privalio.servercomms.PickupJobUpdateResponse;
import com.privalio.servercomms.PickupResponse;
import com.privalio.taxipickup.adapters.SuggestedAddressAdapter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The static instance field points at the most recently created screen; onCreate overwrites it,
 * and several helpers find their views through it rather than through this. Booking values live in
 * the shared vars object so other screens see them, while the fields here hold per-screen progress
 * such as pending geocode replies, the open pickup dialog and the guard flags.
 */
public class MainActivity extends Activity
{
	/**
	 * Set in onCreate and read by disableButtons, reallowButtons, setPickupLocationText and
	 * setPassengerCount; it stays null until the first onCreate, so those helpers must not run
	 * before it.
	 */
	public static MainActivity instance;
	private final String TAG = "MainActivity";
    public static final String ACTION_JOBS_UPDATED = "MainActivity_JobsUpdated";
	
	private static final int TEN_SECONDS = 10000;	//Ten second interval for location updates.
	private static final int TEN_METERS = 10;		//Ten meters is for location updates.
	/**
	 * Passed as Message.what by ReverseGeocodingTask and matched in mHandler, which then writes
	 * the looked-up address onto the pickup line.
	 */
	private static final int UPDATE_ADDRESS = 1;	//Used to tell if the location updated.
	
	/**
	 * Only MENU_ID_LOG is added to the options menu in onCreateOptionsMenu; the other IDs are
	 * matched in onOptionsItemSelected.
	 */
	private static final int MENU_ID_EXIT = 1;
	private static final int MENU_ID_SETTINGS = 2;
	private static final int MENU_ID_LOG = 3;
	private static final int MENU_ID_INFO = 4;
	private static final int MENU_ID_JOBS = 5;
	private static final int MENU_ID_MAP = 6;
	private static final int MENU_ID_HELP = 7;
	
	
	/**
	 * True from a first back press until the Handler callback in onBackPressed resets it after
	 * Defines.BACK_PRESS_INTERVAL; a second press while it is true disconnects instead of showing
	 * the toast again.
	 */
	private boolean _backPressToExitPending=false;
	
	//Closes the screen when the application is asked to exit.
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Registered for this action in onCreate before the EXIT check; finishing here leads
            // to onDestroy, which unregisters this receiver, stops the bound service and clears
            // the auth token.
            if(action.equals(Defines.ACTION_EXIT_APPLICATION))
            {
            	MainActivity.this.finish();
            }
        }
    };

	/**
	 * Set true when bBookNowClicked starts a booking and set false again on the paths that end it:
	 * an alert for a missing location, a cancelled name or phone prompt, the failure branches on
	 * the booking thread and both success branches before the next screen opens. While it is true,
	 * further Book taps are ignored.
	 */
	private boolean processingBookingRequest = false;
	
	/**
	 * The Application object cast to Variables; it carries pickup, drop-off, fare, notes, jobs and
	 * location state across screens, so values set here outlast this activity while the process
	 * lives.
	 */
	private Variables vars;
	/**
	 * Set by mServiceConnection once the bind from doBindService completes and cleared if the
	 * service process dies; onDestroy stops and unbinds the service only while it is non-null.
	 */
	private ConnectionService connectService;
	/**
	 * Set at the start of each editor method and cleared once its dialog has been shown, and again
	 * in onResume; it keeps a second editor from being built while one is still being set up.
	 */
	private boolean loadingSomething;
	
	/**
	 * Marks the five row layouts disabled while an editor dialog is open. Each dialog that calls
	 * this calls reallowButtons on its close paths. Views are found through instance, and a row
	 * missing from the layout is skipped.
	 */
	public void disableButtons()
	{
		LinearLayout layoutTime = (LinearLayout)instance.findViewById(R.id.layoutTime);
		LinearLayout layoutNotes = (LinearLayout)instance.findViewById(R.id.layoutNotes);
		LinearLayout layoutPickup = (LinearLayout)instance.findViewById(R.id.layoutPickup);
		LinearLayout layoutDropoff = (LinearLayout)instance.findViewById(R.id.layoutDropoff);
		LinearLayout layoutOptions = (LinearLayout)instance.findViewById(R.id.layoutOptions);
		
		if(layoutTime != null){ layoutTime.setEnabled(false); }
		if(layoutNotes != null){ layoutNotes.setEnabled(false); }
		if(layoutPickup != null){ layoutPickup.setEnabled(false); }
		if(layoutDropoff != null){ layoutDropoff.setEnabled(false); }
		if(layoutOptions!= null){ layoutOptions.setEnabled(false); }
	}
	
	/**
	 * Undoes disableButtons on the same rows; the options row is looked up under
	 * R.id.layoutOptions here too, though the variable is named layoutDetails.
	 */
	public void reallowButtons()
	{
		LinearLayout layoutTime = (LinearLayout)instance.findViewById(R.id.layoutTime);
		LinearLayout layoutNotes = (LinearLayout)instance.findViewById(R.id.layoutNotes);
		LinearLayout layoutPickup = (LinearLayout)instance.findViewById(R.id.layoutPickup);
		LinearLayout layoutDropoff = (LinearLayout)instance.findViewById(R.id.layoutDropoff);
		LinearLayout layoutDetails = (LinearLayout)instance.findViewById(R.id.layoutOptions);
		
		if(layoutTime != null){ layoutTime.setEnabled(true); }
		if(layoutNotes != null){ layoutNotes.setEnabled(true); }
		if(layoutPickup != null){ layoutPickup.setEnabled(true); }
		if(layoutDropoff != null){ layoutDropoff.setEnabled(true); }
		if(layoutDetails!= null){ layoutDetails.setEnabled(true); }
	}
	
	private ClosestCabAdapter closestCabsListAdapter;

	/**
	 * The street-address dialog currently shown by showStreetPickup; the Airport button dismisses
	 * it through this field before opening the airport dialog.
	 */
	private Dialog dialogPickup;
	
	
	
	// Progress Dialog
	private Progress _loadingProgress;
	
	/**
	 * Latest geocoded points for the typed drop-off and pickup addresses. Each editor nulls its
	 * own field when it opens and the Volley reply fills it, so null on OK means no reply has
	 * arrived since that dialog opened.
	 */
	private Location locDropoff;
	private Location locPickup;
	
	/**
	 * A geocode URL is pre + URL-encoded address + post; getPickupJSON and getDropoffJSON both
	 * build it this way.
	 */
	private static final String urlAddress_Geocode_pre = "https://maps.googleapis.com/maps/api/geocode/json?address=";
	private static final String urlAddress_Geocode_post = "&key=YOUR_API_KEY";
	
	/**
	 * True from the moment a geocode request is queued until its reply or error arrives.
	 * showStreetPickup reads waitingOnPickup so it does not queue a second lookup for an address
	 * still being geocoded; getDropoffJSON keeps waitingOnDropoff the same way.
	 */
	private boolean waitingOnPickup;
	private boolean waitingOnDropoff;
	
	/**
	 * Restarts this screen with FLAG_ACTIVITY_CLEAR_TOP and an EXIT extra, then finishes the
	 * caller. Clearing to the top finishes the running instance, whose onDestroy stops the service
	 * and clears the token, and the new instance sees EXIT in onCreate and finishes at once, so
	 * the user leaves the app signed out.
	 */
	public static void doUserDisconnect(Activity context)
	{
		Intent i = new Intent(context.getApplicationContext(), MainActivity.class);
	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
	    i.putExtra("EXIT", true);
	    
	    context.startActivity(i);
	    context.finish();
	    
	}

	 /**
	  * Receives the binder from the bind started in doBindService; the cast to
	  * ConnectionService.ServiceBinder requires the service to return that binder type.
	  */
	 private ServiceConnection mServiceConnection = new ServiceConnection()
     {
         public void onServiceConnected(ComponentName className, IBinder binder)
         {
         	connectService = ((ConnectionService.ServiceBinder)binder).getService();
         	
         	Functions.LogDebug(vars, "Main.mServiceConnection - Bound");
         }
         
         public void onServiceDisconnected(ComponentName className)
         {
         	// This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
         	connectService = null;
         	
         	Functions.LogDebug(vars, "Main.mServiceConnection - Unbound");
         }
     };
     
     
    /**
     * Opened for each successful booking only to insert the job, and closed straight after.
     */
    private DbAdapter mDbHelper;
    
    /**
     * Cached in onCreate; the text setters compare screen text against placeholder strings from
     * it, so they must not run before onCreate sets it.
     */
    private Resources res;
		
	//Toast is here so that it may be cancelled if the app is about to close
	private Toast toast=null;

    /**
     * Joins every address line with a comma and space between them. For lines '12 Main St' and
     * 'Springfield' the result is '12 Main St, Springfield'; an Address with no lines reports a
     * max index of -1, so the loop does not run and the result is empty.
     */
    public static String getAddressString(Address address)
    {
    	StringBuilder sb = new StringBuilder();
    	
    	for (int i=0; i<=address.getMaxAddressLineIndex(); i++)
    	{
    		if (i != 0) sb.append(", "); // Add a comma between address parts
    		
    		sb.append(address.getAddressLine(i));
    	}
    	
		return sb.toString();
    }
	
    /**
     * Accepts any string Long.parseLong accepts. '5550100123' passes, while an empty string, '555
     * 0100' with its space, or a twenty-digit number, which overflows a long, all fail.
     */
    public static boolean isInt(String s)
    {
        boolean Int = true;
        
        try
        {
            // Long, so that phone numbers of ten digits and more pass.
            Long.parseLong(s);
        } catch (NumberFormatException ex)
        {
        	Int = false;
        }
        
		return Int;
    }

    public void header_home_onClick(View v)
    {
    	// Do nothing (We are home already!)
    }

    /**
     * Opens the map screen without a transition; the bookings header below does the same for the
     * bookings list.
     */
    public void header_map_onClick(View v)
    {
    	startActivity(new Intent(this, LocationMapActivity.class)
		.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
		
    }

    public void header_bookings_onClick(View v)
    {
    	startActivity(new Intent(this, BookingActivity.class)
    		.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
		
    }

	public void setDropOffAsHome()
	{
	}
	
	/**
	 * Clears both the drop-off point and its text; setDropOffText with an empty string puts the
	 * drop-off placeholder back on screen.
	 */
	public void resetDropOff()
	{
		vars.dropOffLocation = null;
		vars.dropOffLocationText = "";
		setDropOffText("");
	}

	/**
	 * Looks the stored preferred-company value up in one string array and takes the name at the
	 * same index from a second array, so the two arrays must stay parallel. If no entry matches,
	 * preferredCompanyString keeps its previous value.
	 */
	public void setPreferredCompany(){
		
		String[] phones = res.getStringArray(R.array.Preferences_preferred_company_phone_value);
		for (int i=0; i<phones.length; i++)
    	{
		     if(phones[i].equals(Preferences.GetString(this, Preferences.KEY_PREFERRED_COMPANY)))
		     {
			       String[] Companies = res.getStringArray(R.array.Preferences_preferred_company_human_value);
			       String Company = Companies[i];
			       vars.preferredCompanyString = Company;
			       break;
		     }
	    }
		
	}
	
	/**
	 * Limits the picker to dates from now to two years ahead; both setters exist only from
	 * Honeycomb, so older devices get an unbounded picker and depend on the range check in the OK
	 * handler of bEditTimeClicked.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressLint("NewApi")
	private void setMinMaxDateOnPicker(DatePicker dp)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
		    dp.setMinDate(System.currentTimeMillis() - 1000);
		    
		    Calendar twoYearsInAdvance = Calendar.getInstance();
		    twoYearsInAdvance.add(Calendar.YEAR, 2);
		    
		    dp.setMaxDate(twoYearsInAdvance.getTimeInMillis());
		}
	}
	
	/**
	 * Builds the screen in a fixed order: clears the stored token, binds the service, sets the
	 * window and layout, registers the exit receiver, and leaves at once for an EXIT launch.
	 * Otherwise it loads stored jobs if needed, resets the fields, applies pickup, drop-off, fare
	 * and airport values passed in the intent, starts GPS updates unless an address was given,
	 * wires the notes field, and finally asks for a preferred company and a fresh token.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {        
        super.onCreate(savedInstanceState);
        
        //Clear any stored auth token.
        Preferences.setAuthToken(this, null);
        
        Intent intent = getIntent();
        
        //Disable window animations.
        getWindow().setWindowAnimations(0);
        
        //Attempt to bind to the service.
        doBindService();
        
        // Very important to request the window without a title bar!
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Set the content view to the main screen.
        
        setContentView(R.layout.main);
        // Portrait only, so rotating the device does not change the layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        
        vars = (Variables)getApplication();
        res = getResources();
    	
        // Registered before the EXIT check so that onDestroy, which unregisters it, has a
        // registration to remove even when this launch finishes immediately.
        registerReceiver(mReceiver, new IntentFilter(Defines.ACTION_EXIT_APPLICATION));
        
        // Opened by doUserDisconnect: signed out above, so close at once.
        if (intent.getBooleanExtra("EXIT", false))
        {
        	finish();
        	return;
        }
        
        // Created only after the EXIT check; getPickupJSON and getDropoffJSON add to this queue,
        // so they need onCreate to reach this line first.
        request_queue = Volley.newRequestQueue(this);
        
        /** Mark the home button as selected */
        
        ImageView headerImage = (ImageView)findViewById(R.id.header_ivHome);
        
        // Shows the home tab as selected and the bookings and map tabs as unselected, with their
        // borders hidden.
        if (headerImage != null)
        	headerImage.setImageDrawable(res.getDrawable(R.drawable.ic_menu_home_titled_selected));
        
        headerImage = (ImageView)findViewById(R.id.header_ivHomeBorder);
        
        if (headerImage != null)
        	headerImage.setVisibility(View.VISIBLE);
        

        
        headerImage = (ImageView)findViewById(R.id.header_ivBookings);
        
        if (headerImage != null)
        	headerImage.setImageDrawable(res.getDrawable(R.drawable.ic_menu_agenda_titled));
        
        headerImage = (ImageView)findViewById(R.id.header_ivBookingsBorder);
        
        if (headerImage != null)
        	headerImage.setVisibility(View.GONE);
        
        headerImage.setVisibility(View.GONE);
        
        headerImage = (ImageView)findViewById(R.id.header_ivMap);
        
        if (headerImage != null)
        	headerImage.setImageDrawable(res.getDrawable(R.drawable.ic_menu_map_titled));
        
        headerImage = (ImageView)findViewById(R.id.header_ivMapBorder);
        
        if (headerImage != null)
        	headerImage.setVisibility(View.GONE);
        
        // Keep a reference to the current instance of the main screen.
        
        instance = this;
        
        // Collects the edit texts under the content view once; dispatchTouchEvent uses this list
        // to decide whether a tap landed outside every field.
        ViewGroup viewGroup = (ViewGroup)findViewById(android.R.id.content);
        editTextFields = Misc.getEditTextFields(viewGroup);

        // Initialise the notifications system and update the screen's notifications icon.
        
        vars.notifications.Update(instance, vars, false, "No notifications", false);
        
    	// Declare the location manager.
        
    	locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        
        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        
		// Stored jobs are loaded from the database only when the shared object holds no active
		// job.
		if (vars.activeJob == null) Functions.loadDatabase(this, vars);
		
		// Runs before the intent extras are read, so values passed in replace the defaults it
		// sets; called on the main thread, its runOnUiThread body runs at once.
		ResetFields();
		
		
		/* Check whether we have information from elsewhere in the app */
		
		Bundle b = intent.getExtras();
		
		if (b != null)
		{
			if (b.containsKey(Defines.EXTRA_KEY_PICKUP))
			{
				String tempAddress = b.getString(Defines.EXTRA_KEY_PICKUP);
				
				// The lookup is queued first and the text set second; Volley hands the reply to
				// this same main thread only after onCreate returns, so the pickup text is already
				// in place when the reply compares against it.
				getPickupJSON(tempAddress);
				setPickupLocationText(tempAddress);
				// Manual mode stops location updates and reverse-geocode replies from overwriting
				// this address.
				vars.manualAddressMode = true;
			}
			if (b.containsKey(Defines.EXTRA_KEY_DROPOFF))
			{
				String tempAddress = b.getString(Defines.EXTRA_KEY_DROPOFF);
				
				getDropoffJSON(tempAddress);
				setDropOffText(tempAddress);
			}
			// A fare handed in here is shown on the Book button in onResume and sent with the
			// booking.
			if (b.containsKey(Defines.EXTRA_KEY_FARE))
			{
				vars.fare = b.getInt(Defines.EXTRA_KEY_FARE);
			}
			// An airport terminal switches the pickup to airport mode, opens the airport dialog
			// preset to that terminal, and puts '<terminal> Terminal' into the notes.
			if (b.containsKey(Defines.EXTRA_KEY_AIRPORT_TERMINAL))
			{
				vars.pickupIsAirport = true;
				vars.pickup_terminal_name = b.getString(Defines.EXTRA_KEY_AIRPORT_TERMINAL);
				
				showAirportPickup("");
				
				setCommentText(b.getString(Defines.EXTRA_KEY_AIRPORT_TERMINAL) +" Terminal");
			}
			
		}
		
		// Without a given address the pickup follows GPS: updates are requested, the last GPS fix
		// is merged into vars.location, and if any location is known it is turned into text in the
		// background.
		if (!vars.manualAddressMode)
		{
	        Location l = requestUpdatesFromProvider(LocationManager.GPS_PROVIDER);
	        
	        
	    	// Misc.getBetterLocation picks between the last GPS fix and the location already held.
	    	if (l != null)
	    		vars.location = Misc.getBetterLocation(l, vars.location);

	        if (vars.location != null)
	        {
		        new ReverseGeocodingTask(this).execute(vars.location);
	    	}
		} else setPickupLocationText(vars.pickupTextual);
		
        // The passenger picker on the main layout takes values 1 to 99; a missing picker is
        // skipped.
        HorizontalNumberPicker picker = (HorizontalNumberPicker)findViewById(R.id.passengerCountPicker);
        
        if (picker != null)
        	picker.setRange(1, 99);
        
			/* Comments */
        
        EditText view = (EditText)findViewById(R.id.commentText);
        
        if (view != null)
        {
        	// When the notes field loses focus its text is copied to the read-only notes line
        	// through setCommentText and the two views swap visibility.
        	view.setOnFocusChangeListener(new View.OnFocusChangeListener()
        	{
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus == false)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								String comment = "";
								
								TextView tv = (TextView)findViewById(R.id.commentText);
								
								if (tv != null)
								{
									comment = tv.getText().toString();
									
									tv.setVisibility(View.GONE);
								}
								
								tv = (TextView)findViewById(R.id.comment);
								
								if (tv != null)
								{
									tv.setVisibility(View.VISIBLE);
								}
								
								setCommentText(comment);
							}
							
						});
					}
					
				}
        		
        	});
        	
        	view.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
				{
					boolean handled = false;
					
					// Done clears focus, which fires the focus listener above and so saves the
					// notes text, then hides the keyboard; other actions return false and are left
					// to the default handling.
					if (actionId == EditorInfo.IME_ACTION_DONE)
					{
						if (v.hasFocus() == true)
						{
							v.clearFocus();
						}
						Misc.HideKeyboard(MainActivity.this, v.getWindowToken());
						
						handled = true;
					}
					
					return handled;
				}
			});
        }
        
        registerReceiver(mReceiver, new IntentFilter(ACTION_JOBS_UPDATED));
		
        // doRequestToken fetches a new token on a background thread to replace the one cleared at
        // the start of onCreate; until one is stored, bBookNowClicked refuses to book and asks
        // again.
        setInitialPreferredCompany();
        doRequestToken();
        
	}
    
    
    //Run onResume whenever the app is brought back into focus
    @Override
    protected void onResume()
    {
    	// Refreshes location from the network provider, the preferred-company line and the fare on
    	// the Book button each time the screen returns.
    	super.onResume();
    	
    	if (!vars.manualAddressMode && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
        	// The network provider's last fix is assigned directly, so vars.location becomes null
        	// when that provider has none yet.
        	vars.location = requestUpdatesFromProvider(LocationManager.NETWORK_PROVIDER);
        }
        
        TextView tv = (TextView)findViewById(R.id.preferredCompany);
        // Only the package named Defines.PACKAGE_ONLINE shows a chosen company; other packages
        // show the app name on that line.
        if (getPackageName().equals(Defines.PACKAGE_ONLINE))
		{
        	setPreferredCompany();
        	
			if (tv != null)
				tv.setText(vars.preferredCompanyString);
		
		} else if (tv != null)
			tv.setText(res.getString(R.string.app_name));
        
        // Clears the editor guard so editors can open after returning to the screen.
        loadingSomething = false;
        
        // A fare of 45 shows as '$45.00' on the button; zero or less leaves the label unchanged
        // here.
        if (vars.fare > 0)
        	setBookButtonSuffix("$" + vars.fare +".00");
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Only the log item is added here.
    	super.onCreateOptionsMenu(menu);
    	menu.add(0,MENU_ID_LOG,5,R.string.sMenuLog).setIcon(R.drawable.ic_menu_log);
    	
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	super.onOptionsItemSelected(item);
    	boolean retval = true;
    	
    	Intent intent;
    	
    	// Each known ID opens its screen and returns true; unknown IDs fall to default and return
    	// false so the framework may handle them.
    	switch (item.getItemId())
    	{
    		case MENU_ID_EXIT:
	    		doUserDisconnect(this);
	    		break;
    		case MENU_ID_LOG:
    			intent = new Intent(this, LogActivity.class);
    			startActivity(intent);
    			break;
    		case MENU_ID_INFO:
    			intent = new Intent(this, InfoActivity.class);
    			startActivity(intent);
    			break;
    		case MENU_ID_MAP:
    			intent = new Intent(this, LocationMapActivity.class)
        				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        				.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        				
    			startActivity(intent);
    			
    			break;
    		case MENU_ID_JOBS:
    			intent = new Intent(this, BookingActivity.class)
    				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    				.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    				
    			startActivity(intent);
    			
    			break;
    		case MENU_ID_SETTINGS:
    			startActivity(new Intent(this, Preferences.class));
    			break;
    		case MENU_ID_HELP:
    			openHelp(null);
    			break;
    		case android.R.id.home:
	    		// User clicked the app icon in the actionbar.  Don't want to create a new activity,
	    		// so make sure the top most instance of the MainScreen activity is in front
	    		// and is what gets shown.

	    		Intent intent1 = new Intent(this, MainActivity.class);
	    		intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivity(intent1);
	    		
	    		break;
	    		
    		default:
    			retval=false;
	    		break;
    	}
    	
    	return retval;
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    }
    
    public void openSettings(View v)
    {
    	startActivity(new Intent(this, Preferences.class));    	
    }
    
    /**
     * REORDER_TO_FRONT brings an existing help screen forward rather than stacking a new one.
     */
    public void openHelp(View v)
    {	
    	startActivity(new Intent(this, MainHelpActivity.class)
    		.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }
    
    /**
     * Geocodes a pickup address through Volley. The reply handler takes the first result's
     * coordinates into locPickup, and into vars.location only when the address is still the one on
     * the pickup line; either reply or error clears waitingOnPickup. An encoding error is only
     * printed, and then nothing is queued and the flag is left unchanged.
     */
    private void getPickupJSON(String pickup)
    {
    	try
		{
    		// '12 Main St' becomes '12+Main+St' so it fits in the query string.
    		String innerPickup = URLEncoder.encode(pickup, "UTF-8");
    		
    		String urlFull = urlAddress_Geocode_pre + innerPickup + urlAddress_Geocode_post;
    		
			// Sent as POST with no body; the address travels in the URL.
			JsonObjectRequest request_post = new JsonObjectRequest(Request.Method.POST, urlFull, null, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject json_object)
				{
					// A reply without results parses to 0.0 for both values, so such a reply gives
					// a Location at latitude 0, longitude 0.
					double Lat = parseGeocodeLat(json_object);
					double Lng = parseGeocodeLng(json_object);
					
					Location newLoc = new Location("geocode");
					
					newLoc.setLatitude(Lat);
					newLoc.setLongitude(Lng);
					
					locPickup = newLoc;
					// The address already on the pickup line (handed in by the fare estimate) takes
					// its location here; a typed one takes it on OK.
					if (pickup.equals(vars.pickupTextual))
						vars.location = newLoc;
					
					waitingOnPickup=false;
				}

	        }, new Response.ErrorListener()
	        {
	            @Override
	            public void onErrorResponse(VolleyError error)
				{
					waitingOnPickup=false;
	            }
	        });
	
	        // The flag is set after queuing; this works because the listener runs on the main
	        // thread, which stays busy in this method until it returns.
	        request_queue.add(request_post);
	        waitingOnPickup=true;
		} catch (UnsupportedEncodingException e){ e.printStackTrace(); }
    	
    }

    /**
     * Same lookup for the drop-off address; the reply always writes vars.dropOffLocation, with no
     * check against the text on screen.
     */
    private void getDropoffJSON(String dropoff)
    {
    	try
		{
    		String innerDropoff = URLEncoder.encode(dropoff, "UTF-8");
    		
    		String urlFull = urlAddress_Geocode_pre + innerDropoff + urlAddress_Geocode_post;
    		
			JsonObjectRequest request_post = new JsonObjectRequest(Request.Method.POST, urlFull, null, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject json_object)
				{
					double Lat = parseGeocodeLat(json_object);
					double Lng = parseGeocodeLng(json_object);
					
					Location newLoc = new Location("geocode");
					
					newLoc.setLatitude(Lat);
					newLoc.setLongitude(Lng);
					
					locDropoff = newLoc;
					vars.dropOffLocation = newLoc;
					
					waitingOnDropoff=false;
				}

	        }, new Response.ErrorListener()
	        {
	            @Override
	            public void onErrorResponse(VolleyError error)
				{
					waitingOnDropoff=false;
	            }
	        });
	
	        request_queue.add(request_post);
	        waitingOnDropoff=true;
		} catch (UnsupportedEncodingException e){ e.printStackTrace(); }
    	
    }
    
    /**
     * Opens the pickup editor that matches the current mode. The address passed on is
     * vars.pickupTextual and is used only when the user switches between street and airport; the
     * street dialog reads its own prefill from the screen.
     */
    public void bEditAddressClicked(View v)
    {
    	if (!loadingSomething)
    	{
    		loadingSomething=true;
    		
    		String address = "";
    		TextView tv = (TextView)findViewById(R.id.addressPickup);
			
			if (tv != null)
				address = vars.pickupTextual;
			
    		if (vars.pickupIsAirport){
        		showAirportPickup("");
    		} else {
    			showStreetPickup(address);
    		}
    	}
    }
    
    /**
     * Shows the street-address editor. A picked suggestion is geocoded at once; OK with an empty
     * or unchanged address returns to GPS, and otherwise puts the address on the pickup line,
     * switches to manual mode, takes locPickup as the location and recalculates the fare. The
     * Airport button swaps to the airport editor.
     */
    private void showStreetPickup(final String address)
    {
    	// Nulled so that OK can tell whether a geocode for this dialog has come back.
    	locPickup = null;
		
		String sPickupAddress = "";
		TextView tv = (TextView)findViewById(R.id.addressPickup);
		
		if (tv != null)
			sPickupAddress = tv.getText().toString();
		
		// Clear the default placeholder
		if (sPickupAddress.equals(res.getString(R.string.sLocationText)) ||
			sPickupAddress.equals(res.getString(R.string.sUnknownAddress)))
		{
			sPickupAddress = "";
		}
		
        
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle("Edit Pickup Address");
		
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		
		
		final View dialogView = inflater.inflate(R.layout.address_street, null);
		
		final AutoCompleteTextView inputText = (AutoCompleteTextView)dialogView.findViewById(R.id.textInput);
		
		inputText.setLines(1);
		inputText.setMaxLines(3);
		inputText.setText(sPickupAddress);
		
		// The suggestion adapter starts with an empty list.
		SuggestedAddressAdapter myAdapter = new SuggestedAddressAdapter(MainActivity.this, R.layout.list_item_simple, new ArrayList<String>());
		inputText.setAdapter(myAdapter);
		
		// Picking a suggestion geocodes its full text; setSelection(0) puts the cursor at the
		// start so the beginning of a long address stays in view.
		inputText.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
	        @Override
	        public void onItemClick(AdapterView<?> parent, View clickedView, int position, long rowId)
			{
	        	Functions.HideKeyboard(MainActivity.this);
	        	
	        	inputText.setSelection(0);
	        	getPickupJSON(inputText.getText().toString());
	        }
	    });
		
		
		alert.setView(dialogView);
		
		alert.setPositiveButton("OK",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int whichButton)
			{
				String address = inputText.getText().toString();
				
				// Check if this is the same address as before...
				if (address.equals("") || address.equals(vars.pickupTextual) )
				{
					// An empty or unchanged address is taken as a request to follow GPS again.
					bRestoreGPSClicked(null);
					
				} else
				{
					// The geocode reply comes on this (main) thread, so it is not waited for here:
					// a reply still on its way sets the location of the address on the pickup line
					// when it comes, and a typed address that no suggestion geocoded is looked up now.
					if (!waitingOnPickup && locPickup == null)
						getPickupJSON(address);
					
					// Called on the main thread, so the text and vars.pickupTextual are set before
					// this handler returns and before any pending reply can compare against them.
					setPickupLocationText(address);
					
					vars.manualAddressMode = true;
					findViewById(R.id.bRestoreGPS).setVisibility(View.VISIBLE);
					findViewById(R.id.iLocation).setVisibility(View.GONE);
					vars.pickupIsAirport = false;
					// locPickup is null while a reply is outstanding, so vars.location can be null
					// here until the reply from getPickupJSON sets it.
					vars.location = locPickup;
					vars.airportDetails = "";
					
					
		            Functions.Log(vars, "LOCATION: "+String.valueOf(vars.location));
					
					
					// The fare depends on the pickup text, so it is requested again after each
					// accepted pickup change.
					calculateFare();

					hideKeyboard(inputText);
				}
			}
		});
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int whichButton)
			{
				// Cancelling clears the booking flag.
				processingBookingRequest = false;
			}
		});

		alert.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) { }
		});

		// Kept in dialogPickup so the Airport button can dismiss it.
		dialogPickup = alert.show();
		dialogPickup.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog) { }
		});
		
		final Button bStreet = (Button)dialogView.findViewById(R.id.buttonStreet);
		final Button bAirport = (Button)dialogView.findViewById(R.id.buttonAirport);
		
		// The lighter background marks the editor that is showing: street here, airport in
		// showAirportPickup.
		bStreet.setBackgroundColor(Color.LTGRAY);
		bAirport.setBackgroundColor(Color.GRAY);
		
		bAirport.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if(dialogPickup != null)
					dialogPickup.dismiss();
					showAirportPickup(address);
				}
		});
		// Cleared now that the dialog is up; bEditAddressClicked set it.
		loadingSomething=false;
    	
    }
    
    /**
     * Shows the airport editor: a city, a terminal list that depends on the city, a baggage count
     * and a flight number, each preset from vars when known. OK accepts only a flight number of
     * two or more characters, then stores the airport fields in vars, builds the notes suffix,
     * sets the pickup line and manual mode and recalculates the fare. The Street button swaps back
     * to showStreetPickup.
     */
    private void showAirportPickup(final String address)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Edit Pickup Address");
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		
		
		final View dialogView = inflater.inflate(R.layout.address_airport, null);

		
		final Button bStreet = (Button)dialogView.findViewById(R.id.buttonStreet);
		final Button bAirport = (Button)dialogView.findViewById(R.id.buttonAirport);
		
		bStreet.setBackgroundColor(Color.GRAY);
		bAirport.setBackgroundColor(Color.LTGRAY);
		
		final Spinner spinnerCity = (Spinner)dialogView.findViewById(R.id.spinnerCity);
		final Spinner spinnerTerminal = (Spinner)dialogView.findViewById(R.id.spinnerTerminal);
		final Spinner spinnerBaggage = (Spinner)dialogView.findViewById(R.id.spinnerBaggage);
		// Stays disabled until a city with terminals is chosen.
		spinnerTerminal.setEnabled(false);
		
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( 
		        this, R.array.AirportTerminals_Cities, 
		        android.R.layout.simple_spinner_item);
		
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCity.setAdapter(adapter);
		
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource( 
		        this, R.array.pickup_AirportTerminals_Baggage, 
		        android.R.layout.simple_spinner_item);
		
		// Specify the layout to use when the list of choices appears
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerBaggage.setAdapter(adapter2);
		
		// Set up our select listener
		spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			// Rebuilds the terminal list whenever the city changes. Only the one city name checked
			// here gets a terminal array; any other choice, including the blank first entry, gets
			// the empty array and a disabled spinner.
			public void onItemSelected(AdapterView<?> parent, View selectedView, int pos, long id)
			{
				// Set the terminal Spinner
				int stringArrayID = 0;
				spinnerTerminal.setEnabled(true);
				
				// Set this with the correct title
				if (spinnerCity.getSelectedItem().toString().equals("Auckland"))
				{
					stringArrayID = R.array.pickup_AirportTerminals_Auckland;
				} else
				{
					stringArrayID = R.array.pickup_AirportTerminals_Empty;
					spinnerTerminal.setEnabled(false);
				}	
					
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( 
				        MainActivity.this, stringArrayID,
				        android.R.layout.simple_spinner_item);
				
				// Specify the layout to use when the list of choices appears
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerTerminal.setAdapter(adapter);
				
				
				// If we have a terminal, select it now
				if (vars.pickup_terminal_name != null &&
					!vars.pickup_terminal_name.equals(""))
				{
					String[] options = getResources().getStringArray(R.array.pickup_AirportTerminals_Auckland);
					for (int i = 0; i < options.length; i++)
					{
						if (options[i].equals(vars.pickup_terminal_name))
						{
							spinnerTerminal.setSelection(i);
						}
					}

				}
				
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		// A remembered terminal means the city at position 1 is preselected; the city listener
		// then fills the terminal list and reselects the terminal.
		if (vars.pickup_terminal_name != null &&
			!vars.pickup_terminal_name.equals(""))
		{
			spinnerCity.setSelection(1);
			
			String[] options = getResources().getStringArray(R.array.pickup_AirportTerminals_Auckland);
			for (int i = 0; i < options.length; i++)
			{
				if (options[i].equals(vars.pickup_terminal_name))
				{
					spinnerTerminal.setSelection(i);
				}
			}

		}
		
		// Set the baggage count if we have one...
		if(vars.baggageCount != null &&
			!vars.baggageCount.equals(""))
		{
			// Position 0 is the default, replaced by the matching entry when the stored baggage
			// text is found.
			spinnerBaggage.setSelection(0);
			
			String[] options = getResources().getStringArray(R.array.pickup_AirportTerminals_Baggage);
			for (int i = 0; i < options.length; i++)
			{
				if (options[i].equals(vars.baggageCount))
				{
					spinnerBaggage.setSelection(i);
				}
			}
		}
		
		// Set the flight number we have one.
		if (vars.flightNumber != null &&
			!vars.flightNumber.equals(""))
		{
			EditText et = (EditText)dialogView.findViewById(R.id.textFlightNumber);

			et.setText(vars.flightNumber);
		}
		
		alert.setView(dialogView);
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int whichButton)
			{
				processingBookingRequest = false;
			}
		});

		alert.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
			}
		});
		
		// A null listener here and a click listener set in onShow keep the dialog open when
		// validation fails; a listener given to the builder would close it on any press.
		alert.setPositiveButton(android.R.string.ok, null); //Set to null. We override the onclick
		
		final AlertDialog dialogAirport = alert.create();
		
	    dialogAirport.setOnShowListener(new DialogInterface.OnShowListener()
	    {
	        @Override
	        public void onShow(DialogInterface dialog)
	        {
	            Button b = dialogAirport.getButton(AlertDialog.BUTTON_POSITIVE);
	            b.setOnClickListener(new View.OnClickListener()
	            {

	                @Override
	                public void onClick(View view)
	                {
	                	EditText et = (EditText)dialogView.findViewById(R.id.textFlightNumber);
		                // Fewer than two characters is refused with a toast and the dialog stays
		                // open; 'ab12' passes and is stored as 'AB12'.
		                if (et.getText().toString().length() < 2)
		                {
		                	Misc.ShowToast(MainActivity.this, "Please enter a valid flight number!");
		                	
		                } else
		                {
		                	
		                	// Default output string 
		        			String outAddress = "";
		                	
		        			// Set the string
		        			if (spinnerCity.getSelectedItemPosition() != 0) // Not the blank one
		        			{
		        				outAddress = spinnerCity.getSelectedItem().toString()+" Airport";
		        				
			        			// Appended to the notes when booking, for example 'T1 Terminal ||
			        			// Flight Number: AB12 || <baggage entry>'.
			        			vars.airportDetails = spinnerTerminal.getSelectedItem().toString()+" Terminal" +
			        					" || Flight Number: " +
			        					et.getText().toString().toUpperCase()+
			        					" || " + spinnerBaggage.getSelectedItem()
										;
		        			}
		        			
							
							// Set this for the booking
							vars.flightNumber = et.getText().toString().toUpperCase();
							vars.baggageCount = spinnerBaggage.getSelectedItem().toString();
							vars.pickup_terminal_name = spinnerTerminal.getSelectedItem().toString();
							
		        			// Airport mode makes bEditAddressClicked reopen this editor and makes
		        			// calculateFare send the terminal as a third value.
		        			vars.pickupIsAirport = true;
		                	
		                	setPickupLocationText(outAddress);
		                	
		                	// Fixed location and disable GPS Restore button
		            		ImageView b = (ImageView)findViewById(R.id.bRestoreGPS);
		            		ImageView i = (ImageView)findViewById(R.id.iLocation);
		            		
		            		// Manual mode is set only when both icons are found.
		            		if (b != null && i != null)
		            		{
		            			b.setVisibility(View.VISIBLE);
		            			i.setVisibility(View.GONE);
		            			vars.manualAddressMode = true;
		            		}
		            		
			            	calculateFare();
	        		
			        		//So both Airport-and-Street buttons will dismiss the dialog
			            	dialogAirport.dismiss();
		            	}
	                }
	            });
	        }
	    });
	    
		// The Street button listener is attached after show and refers to the created dialog,
		// which it dismisses before opening the street editor.
		dialogAirport.show();
		bStreet.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dialogAirport.dismiss();
				showStreetPickup(address);
			}
			
		});
		loadingSomething=false;
    }

    /**
     * Shows the drop-off editor. A picked suggestion is geocoded through getDropoffJSON; OK with a
     * new address stores locDropoff, which is null until that reply arrives, sets the drop-off
     * line and recalculates the fare. A typed address with no suggestion picked starts no lookup,
     * so vars.dropOffLocation is filled only by a geocode reply, and doCreateBooking stops with
     * its drop-off alert while it is null.
     */
    public void bEditDropOffAddressClicked(View v)
    {
    	
    	if (!loadingSomething)
    	{
    		loadingSomething=true;
    		locDropoff = null;
    		String address = "";
    		TextView tv = (TextView)findViewById(R.id.addressDropOff);
        
    		if (tv != null)
    			address = tv.getText().toString();
        	
    		// The placeholder text is not offered as an address to edit.
    		if (address.equals(res.getString(R.string.sDropOffText))) address = "";
        
    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	
    		alert.setTitle("Edit DropOff Address");
    	
    		LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
    	
    		View dialogView = inflater.inflate(R.layout.address_dropoff, null);
    	
    		final AutoCompleteTextView inputText = (AutoCompleteTextView)dialogView.findViewById(R.id.textInput);
    	
    		inputText.setSingleLine(false);
    		inputText.setLines(1);
    		inputText.setMaxLines(3);
    		inputText.setText(address);
    	
    		SuggestedAddressAdapter myAdapter = new SuggestedAddressAdapter(MainActivity.this, R.layout.list_item_simple, new ArrayList<String>());
    		inputText.setAdapter(myAdapter);
    	
    		inputText.setOnItemClickListener(new AdapterView.OnItemClickListener()
    		{
	            @Override
	            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long rowId)
    			{
	            	inputText.setSelection(0);
	            	getDropoffJSON(inputText.getText().toString());
	            }
    		});
    	
    		alert.setView(dialogView);
    	
    		alert.setPositiveButton("OK",new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog,int whichButton)
    			{
    				// Not waited for: the geocode reply comes on this (main) thread and sets the
    				// drop-off location itself when it comes.
    				String address = inputText.getText().toString();
    				
    				// Empty input or the same text as before leaves the drop-off untouched.
    				if (address.equals("") || address.equals(vars.dropOffLocationText))
    				{
    					; // Do nothing
    				} else
    				{
    					vars.dropOffLocation = locDropoff;
    					setDropOffText(address);
    					
    					calculateFare();
    				}
    				
    				hideKeyboard(inputText);
    			}
    		});
    	
    		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog,int whichButton)
    			{
    					hideKeyboard(inputText);
    			}
    		});
    	
    		alert.setOnCancelListener(new DialogInterface.OnCancelListener()
    		{
    			@Override
				public void onCancel(DialogInterface dialog) { hideKeyboard(inputText); }
    		});
    	
    		alert.show();
    	
    		// Forces the soft keyboard up for the address field; OK, Cancel and back each hide it
    		// again.
    		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
    	
    		if (inputMethodManager != null)
    		{
    			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    		}
    		loadingSomething=false;
    	}
    }
    
    /**
     * Edits the passenger count in a dialog. The row layouts are disabled while it is open and
     * re-enabled on OK, Cancel and back.
     */
    public void bEditPassengerCountClicked(View v)
    {
    	if (!loadingSomething)
    	{
    		loadingSomething=true;
    		disableButtons();

    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	
    		alert.setTitle("Edit Number of Passengers");
    	
    		LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
    	
    		View dialogView = inflater.inflate(R.layout.passenger_count, null);
    	
    		final HorizontalNumberPicker np = (HorizontalNumberPicker)dialogView.findViewById(R.id.passengerCountPicker);
    	
    		np.setValue(vars.passengerCount);
    	
    		alert.setView(dialogView);
    	
    		alert.setPositiveButton("OK",new DialogInterface.OnClickListener()
			{
    			public void onClick(DialogInterface dialog,int whichButton)
    			{
    				// The fare request sends vars.passengerCount, so the count is stored before
    				// calculateFare runs.
    				setPassengerCount(np.getValue());
    				
    				reallowButtons();
    				
    				calculateFare();
    			}
    		});
    	
    		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog,int whichButton)
    			{
    				reallowButtons();
    			}
    		});
    	
    		alert.setOnCancelListener(new DialogInterface.OnCancelListener()
    		{
    			@Override
				public void onCancel(DialogInterface dialog)
    			{
    				reallowButtons();
    			}
    		});
    	
    		alert.show();
    	
			loadingSomething=false;
    	}
    }
    
    /**
     * Edits the pickup date and time. The pickers start from the time on screen, or now when the
     * placeholder shows, and a preview line follows every change. OK and Cancel are views in the
     * layout rather than dialog buttons, so the dialog closes only when the OK checks pass or
     * Cancel is pressed.
     */
    @SuppressLint("NewApi")
	public void bEditTimeClicked(View v)
	{
    	if (!loadingSomething)
    	{
    		loadingSomething=true;
    		disableButtons();

    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
	
    		alert.setTitle("Edit Pickup Date and Time");
	
    		LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
	
    		View dialogView = inflater.inflate(R.layout.date_time_picker, null);

			
    		final DatePicker datePicker = (DatePicker)dialogView.findViewById(R.id.pickupDatePicker);
    		final TimePicker timePicker = (TimePicker)dialogView.findViewById(R.id.pickupTimePicker);
			
    		// getTime parses the time line, or gives now when the placeholder is shown.
    		Calendar date = getTime();

    		// Set the time (hour and minute)...
    		timePicker.setCurrentHour(date.get(Calendar.HOUR_OF_DAY));
    		timePicker.setCurrentMinute(date.get(Calendar.MINUTE));
			
    		// ...and the date.
    		setMinMaxDateOnPicker(datePicker);
    		
    		datePicker.updateDate(date.get(Calendar.YEAR),
    				date.get(Calendar.MONTH),
    				date.get(Calendar.DAY_OF_MONTH));
    		
				/* Provide a display of the date and time */
				
			final TextView tvDateTime = (TextView)dialogView.findViewById(R.id.tvDateTime);
			
			SimpleDateFormat formater = new SimpleDateFormat("EEE dd MMM yyyy HH:mm", Locale.US);
			
			String pickupTime = formater.format(date.getTime());

			tvDateTime.setText(pickupTime);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			{
				datePicker.setCalendarViewShown(false);
			}
			
			// init applies the date again and attaches the listener that refreshes the preview.
			datePicker.init(date.get(Calendar.YEAR),
					date.get(Calendar.MONTH),
					date.get(Calendar.DAY_OF_MONTH),
					new DatePicker.OnDateChangedListener()
			{
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
				{
					// Reads both pickers rather than the callback arguments so the preview
					// combines the chosen date with the chosen time; the time listener below does
					// the same.
					Calendar date = Calendar.getInstance();
						
					date.set(datePicker.getYear(),
						datePicker.getMonth(),
						datePicker.getDayOfMonth(),
						timePicker.getCurrentHour(),
						timePicker.getCurrentMinute());
					
					SimpleDateFormat formater1 = new SimpleDateFormat ("EEE dd MMM yyyy HH:mm", Locale.US);
					
					String pickupTime = formater1.format(date.getTime());
						
					tvDateTime.setText(pickupTime);
				}
			});

			timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
			{
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
				{
					Calendar date = Calendar.getInstance();
						
					date.set(datePicker.getYear(),
						datePicker.getMonth(),
						datePicker.getDayOfMonth(),
						timePicker.getCurrentHour(),
						timePicker.getCurrentMinute());
					
					SimpleDateFormat formater1 = new SimpleDateFormat ("EEE dd MMM yyyy HH:mm", Locale.US);
					
					String pickupTime1 = formater1.format(date.getTime());
						
					tvDateTime.setText(pickupTime1);
				}
			});
    		
    		alert.setView(dialogView);

    		alert.setOnCancelListener(new DialogInterface.OnCancelListener()
    		{
    			@Override
				public void onCancel(DialogInterface dialog)
    			{
    				reallowButtons();
    			}
    		});

    		// The shown dialog is kept so the layout's OK and Cancel buttons can dismiss it.
    		final Dialog editDateTimeDialog = alert.show();
    		
    		Button bOK = (Button)dialogView.findViewById(R.id.bDateTimeOK);
    		bOK.setOnClickListener(new View.OnClickListener()
    		{
    			public void onClick(View v)
    			{
			    	Calendar date = Calendar.getInstance();
		    	
			    	date.set(
			    			Calendar.YEAR, datePicker.getYear());
			    	
			    	date.set(
			    			Calendar.MONTH, datePicker.getMonth());
			    	
			    	date.set(
			    			Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
			    	
			    	date.set(
			    			Calendar.HOUR, timePicker.getCurrentHour());
			    	
			    	// HOUR_OF_DAY is set after HOUR, so Calendar resolves the hour from this
			    	// 24-hour value, which matches what getCurrentHour returns.
			    	date.set(
			    			Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
			    	
			    	date.set(
			    			Calendar.MINUTE, timePicker.getCurrentMinute());
			    	
			    	// Seconds are zeroed so a booking time lands on the minute.
			    	date.set(
			    			Calendar.SECOND, 0);
			    	
			    	Calendar now = Calendar.getInstance();
			    	now.add(Calendar.MINUTE, -1); // Subtract 1 minute from now so we can still book for current minute
			    	
			    	// Example: at 10:30:40 the limit is 10:29:40; choosing 10:30 gives 10:30:00
			    	// and passes, while 10:29 gives 10:29:00 and is refused.
			    	if(date.compareTo(now) >= 0)
			    	{
			    		Calendar twoYearsInAdvance = Calendar.getInstance();
			    		twoYearsInAdvance.add(Calendar.YEAR, 2);
			    		
			    		if(date.compareTo(twoYearsInAdvance) <= 0)
			    		{
			    			// Written in the pattern getTime parses back, so reopening the editor
			    			// or booking reads the same time.
			    			setTimeText(Misc.Timestamp(date.getTime(), "E d MMM yy, h:mm a"));
			    			
			    			editDateTimeDialog.dismiss();
			    			
			    		} else Misc.Alert(MainActivity.this, "Error", "Bookings cannot be made more than 2 years in advance.\n\rIf you legitimately wish to book more than 2 years in advance please contact the Taxi company directly.");
			    			
			    	} else Misc.Alert(MainActivity.this, "Error", "Bookings cannot be made for before the current time.");
			    	
			    	// Runs after every OK press, including refused ones where the dialog stays
			    	// open.
			    	reallowButtons();
    			}
    		});
    		
    		Button bCancel = (Button)dialogView.findViewById(R.id.bDateTimeCancel);
    		bCancel.setOnClickListener(new View.OnClickListener()
    		{
    			public void onClick(View v)
    			{
    				editDateTimeDialog.dismiss();
    				
    				reallowButtons();
    			}
    		});
    		
    		loadingSomething=false;
    	}
	}
    
    /**
     * Edits the notes in a dialog that also holds a checkbox for the mobility preference; the rows
     * are disabled while it is open and re-enabled on each way out.
     */
    public void bEditCommentClicked(View v)
    {
    	if (!loadingSomething)
    	{
    		loadingSomething=true;
    		disableButtons();
    		
    		String comment = "";
    		TextView tView = (TextView)findViewById(R.id.comment);

    		if (tView != null)
    			comment = tView.getText().toString();
        	
    		if (comment.equals(res.getString(R.string.sCommentsText))) comment = "";
        
    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	
    		alert.setTitle("Edit " + getString(R.string.sLblNotes));
    	
    		LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
    	
    		View dialogView = inflater.inflate(R.layout.notes_input_dialog, null);
    	
    		
    		// The checkbox writes its preference on each click, not on OK, so Cancel does not undo
    		// it; doCreateBooking reads that preference when sending the job.
    		CheckBox tmCheckBox = (CheckBox)dialogView.findViewById(R.id.cbTotalMobility);
			
			tmCheckBox.setChecked(Preferences.isTotalMobilityRequired(this));
			
			tmCheckBox.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					CheckBox cb = (CheckBox)v;
					
					Preferences.setTotalMobilityRequired(MainActivity.this, cb.isChecked());
				}
			});
    		  	
    		final EditText inputText = (EditText)dialogView.findViewById(R.id.textInput);
			
			inputText.setSingleLine(false);
			inputText.setLines(3);
			inputText.setHint(R.string.sLblNotes);
			
			inputText.setText(comment);
    	
    		alert.setView(dialogView);
    	
    		alert.setPositiveButton("OK",new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog,int whichButton)
    			{
    				String comment = inputText.getText().toString();
    				
    				setCommentText(comment);
    				
    				reallowButtons();

    				hideKeyboard(inputText);
    			}
    		});
    	
    		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog,int whichButton)
    			{
    				reallowButtons();
    				
    				hideKeyboard(inputText);
    			}
    		});
    	
    		alert.setOnCancelListener(new DialogInterface.OnCancelListener()
    		{
    			@Override
				public void onCancel(DialogInterface dialog)
    			{
    				reallowButtons();
    				
    				hideKeyboard(inputText);
    			}
    		});
    	
    		alert.show();
    	
    		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
    	
    		if (inputMethodManager != null)
    		{
    			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    		}
    		
    		loadingSomething=false;
    	}
    }
    
	public void updateDisplayedDate()
    {

    }
    
    /**
     * Returns the pickup time shown on screen; while the placeholder is shown the result is the
     * current time.
     */
    private Calendar getTime()
    {
    	Calendar time = Calendar.getInstance();
    	String text = "";
    	TextView tv = (TextView)findViewById(R.id.time);
        
    	if (tv != null)
        	text = tv.getText().toString();
    	
    	if (!text.equals(res.getString(R.string.sTimeText)))
    	{
    		// Parsed with the same pattern setTimeText is given in bEditTimeClicked.
    		time.setTime(Misc.Time(text, "E d MMM yy, h:mm a"));
    	}
    	
    	return time;
    }

	/**
	 * Sets the time line on the main thread, so a worker thread can call it; any error is logged
	 * rather than thrown.
	 */
	void setTimeText(String text)
	{
		final String t = text;
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					TextView tv = (TextView)findViewById(R.id.time);
				
					if (tv != null) tv.setText(t);
					
				} catch (Exception ex){ Functions.Log(vars, "#MAI.STT.010 - Error: " + ex.toString()); }
			}
		});
	}

	/**
	 * Sets the pickup line and vars.pickupTextual. A non-empty address is shown and stored, except
	 * that the location placeholder is stored as empty; null or empty shows the unknown-address
	 * placeholder and stores an empty string. Called on the main thread the body runs at once,
	 * which the reply check in getPickupJSON depends on.
	 */
	void setPickupLocationText(String text)
	{
		final String dstAddress = text;
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					if (dstAddress!=null && !dstAddress.equals(""))
					{
						TextView tv = (TextView)instance.findViewById(R.id.addressPickup);
						
						if (tv != null) tv.setText(dstAddress.length() > 0 ? dstAddress : res.getString(R.string.sLocationText));
						
						vars.pickupTextual = dstAddress.equals(res.getString(R.string.sLocationText)) ? "" : dstAddress;
						
						 Functions.LogDebug(vars, "setLocationText: "+dstAddress);
					} else
					{
						TextView tv = (TextView)instance.findViewById(R.id.addressPickup);
						
						if (tv != null) tv.setText(res.getString(R.string.sUnknownAddress));
						
						vars.pickupTextual = "";
						
					}
					
				} catch (Exception ex){ Functions.Log(vars, "#MAI.SLT.010 - Error: " + ex.toString()); }
			}
			
		});
	}
	
	/**
	 * Sets the pickup line, vars.pickupTextual and vars.location together and switches to manual
	 * mode with the restore-GPS button showing.
	 */
	void setPickUpText(Location location,String text)
	{
		final String dstAddress = text;
		final Location loc=location;
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					TextView tv = (TextView)findViewById(R.id.addressPickup);
					
					if (tv != null) tv.setText(dstAddress);
					
					vars.pickupTextual = dstAddress;
					vars.location=loc;
					
						// Fixed location and disable GPS Restore button
	        		ImageView b = (ImageView)findViewById(R.id.bRestoreGPS);
	        		ImageView i = (ImageView)findViewById(R.id.iLocation);
	        		
	        		b.setVisibility(View.VISIBLE);
	        		i.setVisibility(View.GONE);
	        		
	        		vars.manualAddressMode = true;
					
				} catch (Exception ex){ Functions.Log(vars, "#MAI.SCT.010 - Error: " + ex.toString()); }
			}
		});
	}

	
	/**
	 * Stores the notes in vars.notes; an empty text stores the notes placeholder itself, and that
	 * string is what the line shows and what doCreateBooking sends.
	 */
	void setCommentText(String text)
	{
		final String t = text;
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					vars.notes = t.length() > 0 ? t : res.getString(R.string.sCommentsText);
					
					TextView tv = (TextView)findViewById(R.id.comment);
				
					if (tv != null) tv.setText(vars.notes);
					
				} catch (Exception ex){ Functions.Log(vars, "#MAI.SCT.010 - Error: " + ex.toString()); }
			}
		});
	}
	
	/**
	 * Empty text shows the drop-off placeholder; vars.dropOffLocationText gets the text, except
	 * that the placeholder is stored as empty.
	 */
	void setDropOffText(String text)
	{
		final String dstAddress = text;
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{

					TextView tv = (TextView)findViewById(R.id.addressDropOff);
				
					if (tv != null) tv.setText(dstAddress.length() > 0 ? dstAddress : res.getString(R.string.sDropOffText));

					vars.dropOffLocationText = dstAddress.equals(res.getString(R.string.sDropOffText)) ? "" : dstAddress;
					
				} catch (Exception ex){ Functions.Log(vars, "#MAI.SCT.010 - Error: " + ex.toString()); }
			}
		});
	}
	
	/**
	 * Returns the pickup to GPS: manual mode ends, vars.location takes the best fix kept by
	 * locationListener, the restore button hides and the location icon shows, and the location is
	 * turned into text in the background.
	 */
	public void bRestoreGPSClicked(View v)
	{
		vars.manualAddressMode = false;
		vars.location = vars.storedLocation;
		
		ImageView b = (ImageView)findViewById(R.id.bRestoreGPS);
		ImageView i = (ImageView)findViewById(R.id.iLocation);
		
		if (b != null && i != null)
		{
			b.setVisibility(View.GONE);
			i.setVisibility(View.VISIBLE);
		}
		
		new ReverseGeocodingTask(this).execute(vars.location);
	}
	
	/**
	 * Restores defaults: one passenger, the time, notes and drop-off placeholders, no fare, and
	 * either a GPS pickup or an empty manual one. The booking thread calls it too, and there
	 * runOnUiThread posts the body so the reset happens later on the main thread.
	 */
	private void ResetFields()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					setPassengerCount(1);
			    	setTimeText(res.getString(R.string.sTimeText));
			    	setCommentText(res.getString(R.string.sCommentsText));
			    	
			    	// In GPS mode the pickup is refreshed from the stored fix; in manual mode the
			    	// line is cleared.
			    	if (!vars.manualAddressMode)
			    		bRestoreGPSClicked(null);
			    	else
			    		setPickupLocationText("");
			    	
					setDropOffText("");
					setBookButtonSuffix("");
					
					vars.fare = 0;
					
				} catch (Exception ex){ Functions.Log(vars, "#MAI.RSTF.010 - Error: " + ex.toString()); }
			}
		});
		
	}
		
	/**
	 * Clears the stored token; onDestroy calls it so a closed screen leaves no token behind.
	 */
	public void doLogout()
	{
		Preferences.clearAuthToken(this);
	}
	
	/**
	 * Authenticates with the device ID on a new thread so the network call stays off the main
	 * thread. Success with a token stores it; success without one only logs; failure stores null,
	 * so bBookNowClicked keeps requesting again.
	 */
	public void doRequestToken()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
		        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		        String	imei = telephonyManager.getDeviceId();
				
				PickupResponse response = PickupAPI.authenticate(imei);

				
				if (response.wasSuccess())
				{
					String token = ((PickupAuthenticationResponse) response).getToken();
					if(token != null)
					{
						Functions.Log(vars, "#SRV.DOR.001 Successfully logged in!");
						Preferences.setAuthToken(vars, token);
					} else
					{
						Functions.Log (vars, "#SRV.DOR.002 Token==null? This can't be good..." + response.getErrorReason());
					}
					
					
				} else Preferences.setAuthToken(vars, null);
			}
		}).start();
		
	}

	/**
	 * Removes in place every address more than one degree of latitude or longitude from the given
	 * point. Example: around latitude -36.8, an address at -38.0 differs by -1.2 and is removed,
	 * while one at -37.5 differs by -0.7 and stays.
	 */
	public void purgeAddressList(List<Address> addresses, double latitude, double longitude)
	{
		Address address;
		
        Iterator<Address> iter = addresses.iterator();
        
	    while (iter.hasNext())
        {
	        address = iter.next();	// Get the entry
	        
	        if (address.getLatitude()-latitude < -1.0 || address.getLatitude()-latitude > 1.0	||
	        	address.getLongitude()-longitude < -1.0 || address.getLongitude()-longitude > 1.0)
	        {
	        	iter.remove();
	        }
        }
	}
	
    /**
     * Checks pickup, drop-off, name and phone in that order. A missing location ends with an
     * alert; a missing name or phone opens a non-cancelable prompt whose OK saves the value and
     * calls this method again, so the checks repeat until all pass or the user cancels. Then a
     * worker thread books the job, fetches its update, stores it in memory and the database,
     * resets the form and opens the next screen.
     */
    private void doCreateBooking(final String name, final int passengerCount)
	{
    	if (vars.location == null)
    	{
			Misc.Alert(this, "Location Not Found", "Your pickup location is unknown. Please wait for a loctaion, or edit your location manually.");
			
			processingBookingRequest = false;
			
    	} else if (vars.dropOffLocation == null)
    	{
			Misc.Alert(this, "Location Not Found", "Your dropoff location is unknown. Please try again, or enter your location manually.");
			
			processingBookingRequest = false;
			
    	} else if (name == null || name.length() == 0)
    	{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle("Enter your name");
			
			LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
			
			View dialogView = inflater.inflate(R.layout.text_input_dialog, null);
			
			final EditText inputText = (EditText)dialogView.findViewById(R.id.textInput);
			
			inputText.setText(Preferences.GetString(this, Preferences.KEY_BOOKING_NAME));
			
			alert.setView(dialogView);
			
			alert.setPositiveButton("OK",new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog,int whichButton)
    			{
    				String tempName = inputText.getText().toString();
    				
    				// Saved before the repeat call, which takes the name from its argument and the
    				// phone from preferences.
    				Preferences.SaveValue(MainActivity.this, Preferences.KEY_BOOKING_NAME, tempName);
    				
    				doCreateBooking(tempName, passengerCount);
    			}
    		});
    	
    		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog,int whichButton)
    			{
    				processingBookingRequest = false;
    			}
    		});
    	
    		alert.setCancelable(false);
    	
    		alert.show();
    	} else
    	{
    		// Read from preferences each time, so a number saved by the prompt below is found on
    		// the repeat call.
    		final String number = Preferences.GetString(this, Preferences.KEY_PHONE_NUMBER, null);
    		
    		if (number == null || number.length() == 0)
    		{
    	
    			AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	
    			alert.setTitle("Enter your phone number");
    	
    			LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
    	
    			View dialogView = inflater.inflate(R.layout.number_input_dialog, null);
    	
    			final EditText inputText = (EditText)dialogView.findViewById(R.id.textInput);
    	
    			inputText.setText(Preferences.GetString(this, Preferences.KEY_PHONE_NUMBER));
    	
    			alert.setView(dialogView);
    	
    			alert.setPositiveButton("OK",new DialogInterface.OnClickListener()
        		{
        			public void onClick(DialogInterface dialog,int whichButton)
        			{
        				// Only input that parses as a long is saved; otherwise nothing is stored
        				// and the repeat call asks again.
        				if (isInt(inputText.getText().toString()))
        				{
        					vars.environment.phoneNumber = inputText.getText().toString();
        					Preferences.SaveValue(MainActivity.this, Preferences.KEY_PHONE_NUMBER, vars.environment.phoneNumber);
        				}
        				
        				doCreateBooking(name, passengerCount);
        			}
        		});
        	
        		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        		{
        			public void onClick(DialogInterface dialog,int whichButton)
        			{
        				processingBookingRequest = false;
        			}
        		});
        	
        		alert.setCancelable(false);
        	
        		alert.show();
    		} else
    		{
    			final Progress progress = new Progress(this);
    			
    			progress.Show("Please Wait...", "Booking Job...", false);
    			
    			// The blocking API calls run on a named thread; the screen values they send are
    			// read from vars here.
    			new Thread(null, new Runnable()
    			{
    				public void run()
    				{
        				PickupResponse response;
    					
        				// The pickup time is whatever the time line shows, or now for the
        				// placeholder.
        				Date pickupTime = getTime().getTime();
    					
    					String pickupTimestamp = Functions.PacketTimestamp(vars, pickupTime);
        				
    					
    					// The company depends on the package name: the online package uses the
    					// stored preference, three other packages use fixed constants, and any
    					// other package keeps the default.
    					int companyID = Defines.defaultCompanyIDInt;
    					if (getPackageName().equals(Defines.PACKAGE_ONLINE))
    					{
    						companyID = Integer.parseInt(Preferences.GetString(MainActivity.this, Preferences.KEY_PREFERRED_COMPANY,Defines.defaultCompanyID));
    						
    					} else if (getPackageName().equals(Defines.PACKAGE_DISCOUNT))
    					{
    						companyID = Defines.COMPANY_DISCOUNT;
    						
    					} else if (getPackageName().equals(Defines.PACKAGE_CHEAP))
    					{
    						companyID = Defines.COMPANY_CHEAP;
    						
    					} else if (getPackageName().equals(Defines.PACKAGE_BUDGET))
    					{
    						companyID = Defines.COMPANY_BUDGET;
    					}
    					
        				// Notes and airport details are joined with a space, and a negative fare
        				// is sent as 0.
        				response = PickupAPI.bookJob(
        						Preferences.getAuthToken(MainActivity.this),
        						name,
        						number,
        						companyID,
        						vars.pickupTextual,
        						pickupTimestamp,
        						vars.passengerCount,
        						vars.dropOffLocationText,
        						vars.dropOffLocation,
        						vars.location,
        						Preferences.isTotalMobilityRequired(MainActivity.this),
        						vars.notes + " " + vars.airportDetails,
        						vars.fare >= 0 ? vars.fare : 0);
    					
        				if (response.wasSuccess())
        				{
        					int JobID = ((PickupBookingResponse)response).get_jobID();
        					Functions.Log(vars, "#MAIN.BOO.001 Booked job id= "+JobID+"!");

    						// The update for the new job ID supplies the Job record; the screen's
    						// pickup and drop-off points then replace its locations, and a
    						// positive fare replaces its fare.
    						response = PickupAPI.requestJobUpdate(Preferences.getAuthToken(MainActivity.this),JobID);
    						
        					if(response.wasSuccess())
        					{
        						PickupJobUpdateResponse jobUpdate = (PickupJobUpdateResponse)response;
        						Job j = Functions.getJobFromAPIUpdate(jobUpdate);
        						
        						j.pickupLocation = vars.location;
        						j.dropOffLocation = vars.dropOffLocation;
        						if (vars.fare > 0)
        							j.fare = vars.fare;
        						
        						// vars.jobs is shared with other screens, so the add is done under
        						// its lock.
        						synchronized(vars.jobs)
        						{
        							vars.jobs.add(j);
        						}

        						progress.Close();
        						
        						// Reset relevant fields
        						ResetFields();
        						// The airport fields are cleared after the general reset so the
        						// next airport editor opens empty.
        						vars.flightNumber ="";
        						vars.baggageCount="";
        						vars.pickup_terminal_name = "";

        						mDbHelper = new DbAdapter(MainActivity.this);
        						// A negative insert result is only logged; the job stays in
        						// memory.
        						if (mDbHelper.insertJob(vars, j) < 0)
        						{
        							Functions.Log(vars, "#MAI.DCB.078 - Failed to store job '" + j.toString() + "'.");
        						}
        						
        						mDbHelper.close();
        						
        						Functions.LogDebug(vars, "Pickup request successful (" + j.toString() + ").");
        						
        						// A booking later than the active job goes to the bookings list;
        						// otherwise the new job becomes active, a notification is sent,
        						// and the map opens when Play services are available, the job
        						// status screen when not.
        						if (vars.activeJob != null && j.time.after(vars.activeJob.time))
        						{
        							processingBookingRequest = false;
        							
        							startActivity(new Intent(MainActivity.this, BookingActivity.class));
        							
        						} else
        						{
        							//Booking now, launch the job details screen.
            						processingBookingRequest = false;
            						
        							vars.activeJob = j;
            						
        							j.sendNotification(vars, true);
        							
	    	    					//Check to see if we need to use the map or the details screen.
        						  	int resultCode = GooglePlayServicesUtil
        						  		    .isGooglePlayServicesAvailable(MainActivity.this);
        						  	
        						  	if(resultCode == ConnectionResult.SUCCESS)
	    	    					{
	    	    						Intent intent = new Intent(MainActivity.this, LocationMapActivity.class);
	    	    						startActivity(intent);
	    	    					} else
	    	    					{
	    	    						Intent intent = new Intent(MainActivity.this, JobStatusActivity.class);
	    	    						intent.putExtra(JobStatusActivity.KEY_JOB, j.id);
	    	    						startActivity(intent);
	    	    					}
        						}
        					} else
        					{
        						// Both failure branches clear the flag, show the server's reason
        						// and close the progress dialog.
        						processingBookingRequest = false;
        						Misc.Alert(MainActivity.this, "Could not request job update", response.getErrorReason());
        						Functions.Log(vars, "#MAIN.BOO.003 Could not request job update " + response.getErrorReason());
        						progress.Close();
        					}

        					
        				} else
        				{
        					processingBookingRequest = false;
        					Misc.Alert(MainActivity.this, "Could not book job", response.getErrorReason());
        					Functions.Log(vars, "#MAIN.BOO.003 Could not book job " + response.getErrorReason());
        					progress.Close();
        				}

    				}
    			}, "doCreateBookingNew").start();
    		}
    	}
	}
	
    /**
     * Starts a booking once a token exists, no booking is running and at least one passenger is
     * set. With an active job the user must confirm first, and the confirm dialog can only be left
     * through its buttons, each of which sets or clears the flag.
     */
    public void bBookNowClicked(View v)
	{
    	// Check to see if we're logged in
    	if (Preferences.getAuthToken(this) == null)
    	{
    		// Without a token a new request is started and this tap only shows an alert.
    		doRequestToken();
    		Misc.Alert(this, "Cannot Book Job", "Unable to authenticate, are you connected to the internet?");
    		
    	} else
    	{
    		if (!processingBookingRequest)	// Not already getting a request
    		{
		    	Misc.HideKeyboard(this);
		    		
    			int passengerCount = 0;
    			
    			try
    			{
    				passengerCount = vars.passengerCount;
    				
    			} catch (Exception ex)
    			{
    				Functions.Log(vars,"#MAI.BBNC.005 - Error getting values. Error: " + ex.toString());
    				Misc.Alert(this, "Application Error", "An error occured while getting the values. Please check the log for details.");
    				
    				return;
    			}
    			
    			if (passengerCount < 1)
    			{
    				Misc.Alert(this, "Input Error", "Please enter a valid number of passengers!");
    			} else if (vars.activeJob == null)
    			{
    				// Simply book the job
    				processingBookingRequest = true;
    				
    				// A missing saved name makes doCreateBooking prompt for it.
    				doCreateBooking(Preferences.GetString(this, Preferences.KEY_BOOKING_NAME, null), passengerCount);
    				
    			} else if (vars.activeJob != null)
    			{
    				// Confirm that they're wanting to book more than one job
    				AlertDialog.Builder alert = new AlertDialog.Builder(this);
    				
    				alert.setTitle("Multiple bookings");
    				alert.setMessage("Are you sure you want to create a booking while you have one already active?");
    				
    				alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
    				{
    					public void onClick(DialogInterface dialog, int whichButton)
    					{
    						processingBookingRequest = true;
        					
    						doCreateBooking(Preferences.GetString(MainActivity.this, Preferences.KEY_BOOKING_NAME, null), vars.passengerCount);
    					}
    				});
    				
    				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
    				{
    					public void onClick(DialogInterface dialog, int whichButton)
    					{
    						processingBookingRequest = false;
    					}
    				});
    				
    				alert.setCancelable(false);
    				
    				alert.show();
    				
    				
    			}
    		}
    	} // End of authorisation check
	}

	/**
	 * Cancels queued Volley requests tagged with this activity.
	 */
	public void cancelAllRequests()
	{
		request_queue.cancelAll(this);
	}

	/**
	 * Asks the directions service for a route between two points, parses the XML reply and returns
	 * the text of the last 'text' element. It returns an empty string on any exception or below
	 * Froyo, and ' - ' when the reply has no such element. The HTTP call blocks, so it belongs on
	 * a thread other than the main one.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public String getDistance(double lat1, double lon1, double lat2, double lon2)
	{
		String result_in_kms = "";
		
		String url = "http://maps.google.com/maps/api/directions/xml?origin=" + lat1 + "," + lon1
				+ "&destination=" + lat2 + "," + lon2 + "&sensor=false&units=metric";
		
		String[] tag = { "text" };
		
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			{
				HttpClient httpClient = new DefaultHttpClient();
				HttpContext localContext = new BasicHttpContext();
				HttpPost httpPost = new HttpPost(url);
				
				InputStream is = httpClient.execute(httpPost, localContext).getEntity().getContent();
				
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = builder.parse(is);
				
				if (doc != null)
				{
					ArrayList<String> args = new ArrayList<String>();
					
					// Take the last matching element's text for each tag
					for (String s : tag)
					{
						// The last matching element is taken; with several tags the results keep
						// the order of the tag array.
						NodeList nl = doc.getElementsByTagName(s);
						
						if (nl.getLength() > 0)
						{
							Node node = nl.item(nl.getLength() - 1);
							args.add(node.getTextContent());
						} else args.add(" - ");
					}
					
					result_in_kms = String.format("%s", args.get(0));
					
					return result_in_kms;
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
		
		return result_in_kms;
	}
	
	/**
	 * Reads results[0].geometry.location.lat from a geocode reply. An empty results array or a
	 * missing key is logged and leaves 0.0.
	 */
	private double parseGeocodeLat(JSONObject json_object)
	{
		double lat = 0.0;
		
		try
		{
			JSONArray address_list = json_object.getJSONArray("results");	// First get the "results" list
			
			if (address_list.length() > 0)
			{
				JSONObject add1 = address_list.getJSONObject(0);	// Go one level into the "results" list and store the first object.
				JSONObject geo_data = add1.getJSONObject("geometry");
				
				if (geo_data != null)
				{
					JSONObject loc_data = geo_data.getJSONObject("location");
					
					if (loc_data != null)
					{
						lat = loc_data.getDouble("lat");	// Get the "lat" double
						
					} else throw new JSONException("No Location");
				} else throw new JSONException("No Geometry");
			} else throw new JSONException("No Results");
			
		} catch (JSONException e) {
			Log.e(TAG, "JSONException");
			e.printStackTrace();
		}
		
		return lat;
	}

	/**
	 * Same path as parseGeocodeLat, reading 'lng' instead.
	 */
	private double parseGeocodeLng(JSONObject json_object)
	{
		double lng = 0.0;
		
		try
		{
			JSONArray address_list = json_object.getJSONArray("results");	// First get the Results group in the JSON data
			
			if (address_list.length() > 0)
			{
				JSONObject add1 = address_list.getJSONObject(0);	// Go one level into the Results group and store the first object.
				JSONObject geo_data = add1.getJSONObject("geometry");
				
				if (geo_data != null)
				{
					JSONObject loc_data = geo_data.getJSONObject("location");
					
					if (loc_data != null)
					{
						lng = loc_data.getDouble("lng");	// Get the "lng" double
						
					} else throw new JSONException("No Location");
				} else throw new JSONException("No Geometry");
			} else throw new JSONException("No Results");
			
		} catch (JSONException e) {
			Log.e(TAG, "JSONException");
			e.printStackTrace();
		}
		
		return lng;
	}

	
	/**
	 * Builds one row per Cab showing its number, its company in parentheses, its distance from
	 * vars.location and its ETA.
	 */
	private class ClosestCabAdapter extends ArrayAdapter<Cab>
	{
		private final Activity context;
		
		private ArrayList<Cab> items;
		
		public ClosestCabAdapter(Activity context, ArrayList<Cab> items)
		{
			super(context, R.layout.closest_cabs_list_item, items);
			
			this.context = context;
			this.items = items;
		}
		
        @Override
		public View getView(int position,View convertView,ViewGroup parent)
        {
        	Cab cab = items.get(position);
        	
        	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	
        	// A new row view is inflated on every call; convertView is not reused.
        	View view = inflater.inflate(R.layout.closest_cabs_list_item, null);
        	
        	if (cab != null)
        	{
				TextView tName = (TextView)view.findViewById(R.id.cabName);
				TextView tCompany = (TextView)view.findViewById(R.id.cabCompany);
				TextView tDistanceAway = (TextView)view.findViewById(R.id.distanceAway);
				TextView tTimeAway = (TextView)view.findViewById(R.id.timeAway);
				
				if (tName != null) tName.setText(cab.number);
				if (tCompany != null) tCompany.setText((cab.companyName.length() > 0 ? ("(" + cab.companyName + ")") : ""));
				
				if (tDistanceAway != null)
				{
					// Divided by 1000 to show kilometres: 2345 gives '2.3 Km', and 100 or more
					// shows '-'.
					double distance = cab.distanceAway(vars.location) / 1000.0;
					
					if (distance < 100) // Only displayed when less than 100 km away
					{
						tDistanceAway.setText(String.format("%.1f", distance) + " Km");
					} else tDistanceAway.setText("-");
				}
				
				if (tTimeAway != null)
				{
					// 45 shows 'ETA: 45 s', 600 shows 'ETA: 10 min', 3599 still shows 59 min, and
					// 7200 or more shows 'ETA: - '.
					double time = cab.timeAway(vars.location);
					
					if (time < 60) // Shown in seconds when less than 60 secs away
					{
						tTimeAway.setText("ETA: " + ((int)time) + " s");
					} else if (time < 7200) // Only displayed when less than 2 hrs away
					{
						int minutes = (int)(time / 60);
						
						tTimeAway.setText("ETA: " + minutes + " min");
					} else tTimeAway.setText("ETA: - ");
				}
        	}
        	
        	return view;
        }
	}

	/**
	 * BIND_AUTO_CREATE starts the service if it is not running; mServiceConnection receives it.
	 */
	void doBindService()
	{
		bindService(new Intent(this, ConnectionService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}


	/**
	 * Unregisters the receiver, stops location updates, stops and unbinds the service if bound,
	 * and clears the token.
	 */
	@Override
    protected void onDestroy()
    {
		super.onDestroy();

		if(mReceiver != null)
			unregisterReceiver(mReceiver);
        
        if (locationManager != null && locationListener != null)
        {
        	locationManager.removeUpdates(locationListener);
        }
        
        if (connectService != null)
        {
        	connectService.stopSelf();
	        unbindService(mServiceConnection);
        }
        
        doLogout();
    }

	
	/**
	 * Two back presses within Defines.BACK_PRESS_INTERVAL disconnect through doUserDisconnect; a
	 * single press only shows the toast.
	 */
	@Override
	public void onBackPressed()
	{	
		//If no exit is pending yet
		if(!_backPressToExitPending)
		{
			//Set flag for second check to be true
			_backPressToExitPending=true;
			//Create the toast (kept as a field so it can be cancelled)
			toast=Toast.makeText(this, "Press again to disconnect", Toast.LENGTH_LONG);
			//Display toast
			toast.show();
			//Open a handler
			new Handler().postDelayed(new Runnable()
			{
				//Run the Runnable
				public void run() 
				{
					//When the interval expires reset flag to allow another onBackPressed() check
					_backPressToExitPending=false;
				}
			}, Defines.BACK_PRESS_INTERVAL); //3.5 seconds to press again before flag resets
		} else
		{
			//Cancel the toast in order to display the next toast before the other runs out.
			toast.cancel();
			//Call the Disconnect method
			MainActivity.doUserDisconnect(this);
		}
	}
	
	
	/**
	 * Hides the soft keyboard using the window token of the given view.
	 */
	public void hideKeyboard(View focusedView)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
	}
    
    public void bMoreOptionsClicked(View v)
    {
    	startActivity(new Intent(this, Preferences.class));
    }
    
    /**
     * Calls the taxi company directly. In the online package the number follows the stored company
     * choice, three known choices mapping to their own number strings and any other to a default
     * one; other packages use their single configured number. Devices without telephony get an
     * alert instead, and any exception is shown and logged.
     */
    public void bCallClicked(View v)
    {
    	try
    	{
    		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
    		{
    			Intent callIntent = new Intent(Intent.ACTION_CALL);
    		
    			if(getPackageName().equals(Defines.PACKAGE_ONLINE))
    			{
    				String preferredCompanyID = Preferences.GetString(MainActivity.this, Preferences.KEY_PREFERRED_COMPANY);
		
    				if(preferredCompanyID.equals("7"))
    				{
    					callIntent.setData(Uri.parse("tel:" + res.getString(R.string.phoneDiscountTaxis)));
    				} else if(preferredCompanyID.equals("1"))
    				{
    					callIntent.setData(Uri.parse("tel:" + res.getString(R.string.phonePresidentTaxis)));
    				} else if(preferredCompanyID.equals("21"))
    				{
    					callIntent.setData(Uri.parse("tel:" + res.getString(R.string.phoneWaihekeIndependentTaxis)));
    				} else
    				{
    					callIntent.setData(Uri.parse("tel:" + res.getString(R.string.phoneCheapCabs)));
    				}
    			
    			} else
    			{
    				callIntent.setData(Uri.parse("tel:" + res.getString(R.string.cab_to_call)));
    			}
			
    			startActivity(callIntent);
    		} else
    		{
    			Misc.Alert(this, "Telephone Not Available", "It appears your device does not have telephone support. Please call Example Cabs on 09 555 0100.");
        	}
    	} catch (Exception ex)
    	{
    		Misc.Alert(this, "Call Error", "An error occured. Please see the log for details.");
    		Functions.Log(vars, "MAI.BCAL.005 - Call failed. Error: " + ex.getMessage());
		}
    }

	
	@Deprecated
	public void bClosestCabsClicked(View v)
	{
	}
	
	
	/**
	 * Created in onCreate after the EXIT check; the geocode lookups add to it.
	 */
	private RequestQueue request_queue = null;
	

	/**
	 * Fetches a fixed price off the main thread and applies it on the main thread. Two values mean
	 * pickup and drop-off; a third is the airport terminal, which selects the other API overload.
	 */
	private class checkFareTask extends AsyncTask<String, Void, PickupResponse>
	{
		
		protected PickupResponse doInBackground(String... values)
		{
			return values.length == 2 ? 
				PickupAPI.getFixedPriceFromAddresses(values[0], values[1], vars.passengerCount) :
				PickupAPI.getFixedPriceFromAddresses(values[0], values[1], values[2], vars.passengerCount);
			
		}

		/**
		 * Success shows the price on the Book button, stores it in vars.fare and enables booking;
		 * failure alerts with the reason and disables the Book button. Either way the progress
		 * dialog started by calculateFare is closed.
		 */
		protected void onPostExecute(PickupResponse response)
		{
			if (response.wasSuccess())
			{
				int fare = ((PickupFareResponse)response).getPrice();
				
				setBookButtonSuffix("$" + fare + ".00");
				
				vars.fare = fare;
				
				enableBookButton();
				
				_loadingProgress.Close();
				
			} else
			{
				_loadingProgress.Close();
				
				Misc.Alert(MainActivity.this, "Unable to get an estimate", response.getErrorReason());
				
				disableBookButton();
			}
		}
    }
	
	/**
	 * Only the package named Defines.PACKAGE_CHEAP asks for a price, and only once both pickup and
	 * drop-off text are set; otherwise nothing changes. Airport pickups with a terminal name send
	 * it as a third value.
	 */
	public void calculateFare()
	{
		if (getPackageName().equals(Defines.PACKAGE_CHEAP))
		{
			String pickupAddress = vars.pickupTextual;
			String dropoffAddress = vars.dropOffLocationText;
			
			if(pickupAddress != null &&
 			   !pickupAddress.equals("") &&
 			   dropoffAddress != null &&
 			   !dropoffAddress.equals(""))
			{
				_loadingProgress = new Progress(this);
				
		    	_loadingProgress.Show("Calculating Fare", "Please wait...", false);
		    	
		    	// Must check to see if we have the airport variables as a second and third value for the method
				if(vars.pickupIsAirport && vars.pickup_terminal_name!=null)
				{
					new checkFareTask().execute(pickupAddress, dropoffAddress, vars.pickup_terminal_name);
				} else
				{
					new checkFareTask().execute(pickupAddress, dropoffAddress);
				}
			}
		}
	}
	
	private void disableBookButton()
	{
		Button b = (Button)findViewById(R.id.bBookNow);
		
		b.setEnabled(false);
	}
	
	private void enableBookButton()
	{
		Button b = (Button)findViewById(R.id.bBookNow);
		
		b.setEnabled(true);
	}
	
	/**
	 * '$45.00' gives the Book Now label followed by ' $45.00 (fixed)'; null or empty restores the
	 * plain label.
	 */
	public void setBookButtonSuffix(String suffix)
	{
		Button b = (Button)findViewById(R.id.bBookNow);
		
		if (suffix != null && suffix.length() > 0)
			b.setText(getString(R.string.sBookNow) + " " + suffix + " (fixed)");
		else
			b.setText(getString(R.string.sBookNow));
		
	}
	
	/**
	 * Stores the count in vars and mirrors it on the passenger line.
	 */
	public void setPassengerCount(int value)
	{
		vars.passengerCount = value;
		
		TextView tv = (TextView)instance.findViewById(R.id.tvPassengerCount);
		
		if (tv != null) tv.setText(String.valueOf(value));
	}

	/**
	 * Merges each fix into vars.storedLocation; in GPS mode it also becomes vars.location, a
	 * location-updated broadcast goes out and the pickup line is refreshed by reverse geocoding.
	 */
	private LocationListener locationListener = new LocationListener()
	{

		@Override
		public void onLocationChanged(Location location)
		{
			// A fix without accuracy is logged as 101; the value is used for nothing else.
			float accuracy = (location.hasAccuracy() ? location.getAccuracy() : 101);
			
			Functions.LogDebug(vars, "locationManager.onLocationChanged. Accuracy: " + accuracy + ", Provider: " + location.getProvider());
			
			// storedLocation is kept current even in manual mode, so bRestoreGPSClicked has a
			// recent fix to return to.
			vars.storedLocation = Misc.getBetterLocation(location, vars.storedLocation);

			if(!vars.manualAddressMode)
			{
				vars.location = vars.storedLocation;
	
			    sendBroadcast(new Intent(Defines.ACTION_LOCATION_UPDATED));
			
				new ReverseGeocodingTask(MainActivity.this).execute(vars.location);
			}
		}

		@Override
		public void onProviderDisabled(String provider)
		{
        	Functions.LogDebug(vars, "locationManager.onProviderDisabled (" + provider + ").");
		}

		@Override
		public void onProviderEnabled(String provider)
		{
        	Functions.LogDebug(vars, "locationManager.onProviderEnabled (" + provider + ").");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
		
	};

	private LocationManager locationManager;
	
	/**
	 * Runs getLocationAddress off the main thread and sends the result to mHandler, which sets the
	 * pickup line on the main thread; a null result shows the unknown-address placeholder.
	 */
	private class ReverseGeocodingTask extends AsyncTask<Location, Void, Void>
	{
		Context mContext;
     
		public ReverseGeocodingTask(Context context)
		{
			super();
			
			mContext = context;
		}

		@Override
		protected Void doInBackground(Location... params)
		{
			String addressText = getLocationAddress(mContext, params[0]);
			
			Message.obtain(mHandler, UPDATE_ADDRESS, addressText).sendToTarget();
     
			return null;
		}
	}
	
	/**
	 * Reverse-geocodes one point to a single address string; an IOException is logged and, like an
	 * empty result, gives null.
	 */
	public String getLocationAddress(Context context, Location loc)
	{
		Geocoder gc = new Geocoder(context, Locale.getDefault());
		
		List<Address> addresses = null;
		
		try
		{
			addresses = gc.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			
		} catch (IOException e)
		{
			Functions.Log(vars, "#MAI.GLA.010 - Error: " + e.toString());
		}
		
		return (addresses != null && addresses.size() >0) ? getAddressString(addresses.get(0)) : null;
	}
	
	/**
	 * Forward-geocodes a typed address into up to 100 candidates. With a known non-zero location
	 * the search is bounded to one degree around it, clamped to valid coordinates, and results
	 * outside that square are dropped; then the list is sorted nearest first.
	 */
	public List<Address> getAddressesFromString(Context context, String address)
	{
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		
		List<Address> addresses = new ArrayList<Address>();
		
		try
		{
			// A latitude or longitude of exactly 0.0 is treated as no location, giving an
			// unbounded search.
			if (vars.location != null && vars.location.getLatitude() != 0.0 && vars.location.getLongitude() != 0.0)
			{
				// Example: at latitude 89.5 the box runs from 88.5 to 90.0, the upper edge
				// clamped.
				double minLat = vars.location.getLatitude() - 1.0;
				if (minLat < -90.0) minLat = -90.0;
				double minLng = vars.location.getLongitude() - 1.0;
				if (minLng < -180.0) minLng = -180.0;
				double maxLat = vars.location.getLatitude() + 1.0;
				if (maxLat > 90.0) maxLat = 90.0;
				double maxLng = vars.location.getLongitude() + 1.0;
				if (maxLng > 180.0) maxLng = 180.0;

				addresses = geocoder.getFromLocationName(address, 100, minLat, minLng, maxLat, maxLng);
				
				purgeAddressList(addresses, vars.location.getLatitude(), vars.location.getLongitude());
				
			} else addresses = geocoder.getFromLocationName(address, 100);
			
		} catch (IOException e) { Functions.Log(vars, "#MAI.GAL.010 - Error: " + e.toString()); }
		
		// Sorting uses sortAddressListComparator, which measures from vars.location.
		Collections.sort(addresses, new sortAddressListComparator());
		
		return addresses;
	}
	
	/**
	 * Orders addresses by straight-line distance in degrees from vars.location, nearer first.
	 * Equal coordinates compare as 0, and so does every pair while vars.location is null.
	 */
	public class sortAddressListComparator implements Comparator<Address>
	{
		@Override
		public int compare(Address address1, Address address2)
		{
			int retVal = 0;
			
			if (address1.getLatitude() != address2.getLatitude() ||
				address1.getLongitude() != address2.getLongitude())
			{
				if (vars.location != null)
				{
					double difLat1 = address1.getLatitude() - vars.location.getLatitude();
					double difLng1 = address1.getLongitude() - vars.location.getLongitude();
					double dist1 = Math.sqrt(Math.pow(difLat1, 2) + Math.pow(difLng1, 2));

					double difLat2 = address2.getLatitude() - vars.location.getLatitude();
					double difLng2 = address2.getLongitude() - vars.location.getLongitude();
					double dist2 = Math.sqrt(Math.pow(difLat2, 2) + Math.pow(difLng2, 2));

					if (dist1 > dist2) retVal = 1;
					else retVal = -1;
				}
			}
			
			return retVal;
		}

	}

	/**
	 * Created on the main thread when the activity is built, so ReverseGeocodingTask's messages
	 * are handled there; other message codes are ignored.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case UPDATE_ADDRESS:
					 // An address typed meanwhile stays.
					 if (!vars.manualAddressMode)
						 setPickupLocationText((String)msg.obj);
					 break;
		    
				default:
					break;
			}
		}
	};
	
	/**
	 * Registers locationListener for the provider at 10 s and 10 m and returns its last known fix,
	 * which may be null; a disabled provider gives a toast and null.
	 */
	private Location requestUpdatesFromProvider(String provider)
	{
		Location location = null;
		
		if (locationManager.isProviderEnabled(provider))
		{
			locationManager.requestLocationUpdates(
			provider, TEN_SECONDS, TEN_METERS, locationListener);
			
			location = locationManager.getLastKnownLocation(provider);
			
		} else Misc.ShowToast(this, "Turn on GPS to receive better location locks");
		
		return location;
	}

	/**
	 * Time of the last ACTION_DOWN, used to measure tap length on ACTION_UP.
	 */
	private long touchDownTime;
	ArrayList<EditText> editTextFields = new ArrayList<EditText>();

	// Short taps outside every edit text drop the focus and hide the keyboard.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Only short taps count: a press and release within 150 ms. Example: released 120 ms after
		// touching down outside every field, the focused field loses focus and the keyboard hides;
		// a 400 ms press does nothing here. The event is passed on to the views in every case.
		switch(ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				touchDownTime = SystemClock.elapsedRealtime();
				break;
		      
			case MotionEvent.ACTION_UP:
		        
				long touchDuration = SystemClock.elapsedRealtime() - touchDownTime;
				if(touchDuration <= 150)
				{
					if(editTextFields.size() > 0)
					{
						boolean clickIsOutsideEditTexts = true;
	
						for (EditText field : editTextFields)
						{
							if(Misc.isPointInsideView(ev.getRawX(), ev.getRawY(), field))
							{
								clickIsOutsideEditTexts = false;
								break;
							}
						}
					
						if(clickIsOutsideEditTexts)
				        {
				        	for (EditText field : editTextFields)
				        	{
				        		if(field.hasFocus())
				        		{
				        			field.clearFocus();
				        			Misc.HideKeyboard(this, field.getWindowToken());
				        			break;
				        		}
				        	}
				        }
					} else Misc.HideKeyboard(this);
				}

				break;
		    }

		    return super.dispatchTouchEvent(ev);
	}

	/**
	 * For the online package, shows the stored company and, when none is stored or no name could
	 * be found for it, opens a non-cancelable list. Picking positions 0 to 2 saves the matching ID
	 * and any other position saves the same ID as position 0; the shown name is the picked entry.
	 */
	private void setInitialPreferredCompany()
	{
        if(getPackageName().equals(Defines.PACKAGE_ONLINE))
        {
			TextView tv = (TextView)findViewById(R.id.preferredCompany);
			// The line is filled here, not first in onResume, so that a kept choice is seen.
			setPreferredCompany();
			tv.setText(vars.preferredCompanyString);
			if(!Preferences.Exists(this, Preferences.KEY_PREFERRED_COMPANY) ||
	    		tv.getText().equals("") ||
	    		tv.getText().equals(null) ||
	    		Preferences.GetString(this, Preferences.KEY_PREFERRED_COMPANY) == null)
			{
	    		// Then run up a prompt asking the user to choose one.
	    		AlertDialog.Builder adb = new AlertDialog.Builder(this);
				final String[] items = res.getStringArray(R.array.Preferences_preferred_company_human_value);
	    		adb.setItems(items, new DialogInterface.OnClickListener()
	    		{
	    			public void onClick(DialogInterface dialog, int which)
	    	        {
						switch(which)
						{
							case 0: Preferences.SaveValue(MainActivity.this, Preferences.KEY_PREFERRED_COMPANY, "1"); break;
							case 1: Preferences.SaveValue(MainActivity.this, Preferences.KEY_PREFERRED_COMPANY, "7"); break;
							case 2: Preferences.SaveValue(MainActivity.this, Preferences.KEY_PREFERRED_COMPANY, "14"); break;
							default: Preferences.SaveValue(MainActivity.this, Preferences.KEY_PREFERRED_COMPANY, "1"); break;
						}

						vars.preferredCompanyString = items[which];
	                	
	                	TextView tv = (TextView)findViewById(R.id.preferredCompany);
	                	tv.setText(vars.preferredCompanyString);
	                }
	    		});
	    		adb.setCancelable(false);
	    		adb.setTitle("Please select a preferred taxi company.\n\rThis may be change later in SETTINGS.");
	    		adb.show();
			}
        }
    
	}
}
