/*
 * Shows a Google map for the current booking, with markers for the user, the active job's cab and
 * the drop-off point, and lets the user choose a pickup or destination by long-pressing or by
 * dragging the destination marker. Shared state lives in the application object vars (location,
 * dropOffLocation, activeJob), and broadcasts received by mReceiver trigger marker refreshes,
 * auto-zoom, route redraws and header status updates. updateRoute fetches directions on a worker
 * thread, stores the finished polyline in rectLine, then broadcasts ACTION_LOCATION_ROUTEUPDATED
 * so that mReceiver draws it on the main thread. The autoLocation and changeByAuto flags separate
 * camera moves made by code from moves made by the user, so a manual pan turns auto-following off.
 * zoomMapToMarkers and the map listeners assume setupMap has already created the three markers.
 */
package com.privalio.taxipickup.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavia.common.Misc;
import com.quavavia.common.Progress;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;

/**
 * Extends FragmentActivity so that getSupportFragmentManager can find the SupportMapFragment with
 * id map in setupMapIfNeeded.
 */
public class LocationMapActivity extends FragmentActivity
{
    // Menu Items
    public static final int MENU_ID_EXIT = 1;
    public static final int MENU_ID_SETTINGS = 2;
    public static final int MENU_ID_INFO  = 4;
    public static final int MENU_ID_HOME = 8;
    public static final int MENU_ID_JOBS  = 5;
    public static final int MENU_ID_MAP  = 6;
    public static final int MENU_ID_HELP  = 7;
    /**
     * Item added by onCreateOptionsMenu that toggles autoLocation. Its icon is the my-location
     * image while auto-follow is on and the compass image while it is off.
     */
    public static final int MENU_ID_LOCATION = 10;
    public static final int MENU_ID_LOG = 3;
    public static final int MENU_ID_ROUTE = 11;

    /**
     * Pixel margin kept between the fitted points and the map edge in every newLatLngBounds
     * update: in setupMap, in zoomMapToMarkers and in the info-window pan in
     * onMarkerClickListener.
     */
    private static final int MAP_BOUNDS_PADDING = 30;
    private static final int UPDATE_TIMER_PERIOD = 5000;

    /**
     * Application object cast in onCreate. It holds the user fix, the drop-off location, the
     * active job and the company and drop-off texts that are read throughout.
     */
    private Variables vars;
    private Resources res;

    private Handler updateTimerHandler = new Handler();
    private DbAdapter mDbHelper;

    /**
     * Read by updateClosestCabsMarkers. The companyName, number and location of each entry become
     * one labelled marker.
     */
    private ArrayList<Cab> closestCabs = new ArrayList<Cab>();
    /**
     * The last route built by updateRoute's worker thread. The ACTION_LOCATION_ROUTEUPDATED branch
     * of mReceiver adds it to the map as routeLine.
     */
    private PolylineOptions rectLine;

    private boolean _backPressToExitPending = false;
    private Toast toast = null;

    //For Map
    private GoogleMap mMap;          // Might be null if Google Play services APK is not available.
    /**
     * When true, each ACTION_LOCATION_UPDATED refits the camera to the markers. Any camera change
     * not flagged by changeByAuto sets it false, and MENU_ID_LOCATION toggles it.
     */
    private boolean autoLocation = true;
    /**
     * Set just before a camera change made by code, so that onCameraChangeListener consumes it and
     * leaves autoLocation alone. The listener resets it to false on the next change.
     */
    private boolean changeByAuto = false;
    /**
     * Bundle key under which the geocoded address string is stored in a Location's extras before
     * the text is passed to MainActivity.
     */
    public final String LOCATION_KEY_ADDRESS = "LocationKeyAddress";
    private Marker userMarker = null;
    private Marker cabMarker = null;
    private Marker destinationMarker = null;

    /**
     * Markers now on the map for closestCabs. They are removed and rebuilt as a whole, so cabs
     * that have left the list disappear.
     */
    private ArrayList<Marker> closestCabsMarkers = new ArrayList<Marker>();

    /**
     * Directions helper. updateRoute calls its getDocument and then its getDirection to turn the
     * two endpoints into a list of route points.
     */
    private GMapV2Direction md = new GMapV2Direction();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Disable activity transition animation to increase speed
        getWindow().setWindowAnimations(0);
        // requestWindowFeature has to come before setContentView, because Android rejects window
        // features requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.map);

        // ****** For Data ****************
        vars = (Variables) getApplication();

        // **** For Menu Icons
        res = getResources();

        // Register the receiver for closing activity
        registerReceiver(mReceiver, new IntentFilter(Defines.ACTION_RETURN_TO_MAIN));
        // The single receiver handles all four actions and tells them apart in onReceive.
        // ACTION_LOCATION_ROUTEUPDATED is also sent by this activity's own updateRoute.
        registerReceiver(mReceiver, new IntentFilter(Defines.ACTION_LOCATION_UPDATED));
        registerReceiver(mReceiver, new IntentFilter(Defines.ACTION_LOCATION_ROUTEUPDATED));
        registerReceiver(mReceiver, new IntentFilter(Defines.ACTION_JOB_STATUS_CHANGED));

        // *** For Menu Icons *****************
        // Home
        ImageView header_ivHome = (ImageView)findViewById(R.id.header_ivHome);
        // Each header view is null-checked so a layout without that icon still loads. The map icon
        // gets the selected drawable and a visible border while home and bookings hide theirs,
        // which marks this screen as the current one.
        if(header_ivHome != null) header_ivHome.setImageDrawable(res.getDrawable(R.drawable.ic_menu_home_titled));
        ImageView header_ivHomeBorder = (ImageView)findViewById(R.id.header_ivHomeBorder);
        if(header_ivHomeBorder != null) header_ivHomeBorder.setVisibility(View.GONE);

        // Bookings
        ImageView header_ivBookings = (ImageView)findViewById(R.id.header_ivBookings);
        if(header_ivBookings != null) header_ivBookings.setImageDrawable(res.getDrawable(R.drawable.ic_menu_agenda_titled));
        ImageView header_ivBookingsBorder = (ImageView)findViewById(R.id.header_ivBookingsBorder);
        if(header_ivBookingsBorder != null) header_ivBookingsBorder.setVisibility(View.GONE);

        // Map
        ImageView header_ivMap = (ImageView)findViewById(R.id.header_ivMap);
        if(header_ivMap != null) header_ivMap.setImageDrawable(res.getDrawable(R.drawable.ic_menu_map_titled_selected));
        ImageView header_ivMapBorder = (ImageView)findViewById(R.id.header_ivMapBorder);
        if(header_ivMapBorder != null) header_ivMapBorder.setVisibility(View.VISIBLE);

        TextView tvHeader = (TextView)findViewById(R.id.tvHeaderText);
        if(tvHeader != null) tvHeader.setSelected(true);

        // Database
        mDbHelper = new DbAdapter(this);

        // Runs once at creation so the header reflects any job that is already active. Later state
        // changes arrive through ACTION_JOB_STATUS_CHANGED.
        displayUpdatedJobStatus();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Check if Google Play services is available
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS)
        {
            // No Google Play Services, so App Store MUST be installed.
            Functions.Log(vars, "Play Service are not available. Now checking the  App Store is available.");
            if(!Functions.isPackageInstalled(this, "com.google.vending"))
            {
                Misc.Alert(this, "Incompatible Android Environment", "Unfortunately you do not have google play services or the app store installed on your device. Please install these by downloading them from the internet before trying to use this feature", new DialogInterface.OnClickListener()
                {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    LocationMapActivity.this.finish();
                                }
                });
                Functions.Log(vars, "App Store is not available. Closing Maps.");
                return;
            }



            setupMapIfNeeded();
        }
        else
        {
            setupMapIfNeeded();
        }
        // Rebuilds the route on every resume. updateRoute does nothing unless both vars.location
        // and vars.dropOffLocation are set.
        updateRoute();
    }



    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

		// The receiver is registered in onCreate and unregistered here, so broadcasts keep
		// updating the map while the activity is paused or stopped.
		if(mReceiver != null) unregisterReceiver(mReceiver);

        // Close the database
        mDbHelper.close();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }


    private void displayHelperToast()
    {
        // Uses a local Toast rather than the toast field, so displayUpdatedJobStatus cannot cancel
        // this hint.
        Toast toast = Toast.makeText(this, "Press and hold to set your pickup or drop off location.", Toast.LENGTH_LONG);
        toast.show();
    }

    // Show the state of the active job in the header and as a toast
    private void displayUpdatedJobStatus()
    {
        TextView tvHeader = (TextView)findViewById(R.id.tvHeaderText);

        // With no active job only the header text is reset, and a status toast that is still
        // showing is left to finish.
        if(vars.activeJob == null)
        {
            if(tvHeader != null) tvHeader.setText(res.getString(R.string.app_name));
        }
        else
        {
            // Cancelling the previous status toast first stops several status toasts from queueing
            // when changes arrive close together. The field keeps the new one so the next call can
            // cancel it.
            if(toast != null) toast.cancel();
            toast = null;

            String headerText = res.getString(R.string.app_name);
            // A state not listed here leaves toast null and the header showing the app name. For
            // example, an unknown state shows no toast at all.
            switch(vars.activeJob.state)
            {
                case Job.STATE_CANCELLED:
                    toast = Toast.makeText(this, "Your pickup has been cancelled.", Toast.LENGTH_LONG);
                    headerText = res.getString(R.string.sMapJobStateCancelled);
                    break;
                case Job.STATE_CREATED:
                    toast = Toast.makeText(this, "Your pickup has been created.", Toast.LENGTH_LONG);
                    headerText = res.getString(R.string.sMapJobStateSent);
                    break;
                case Job.STATE_DISPATCHED:
                    toast = Toast.makeText(this, "Your pickup has been accepted.", Toast.LENGTH_LONG);
                    headerText = res.getString(R.string.sMapJobStateAccepted);
                    break;
                case Job.STATE_ALLOCATED:
                    toast = Toast.makeText(this, "Your driver is on route.", Toast.LENGTH_LONG);
                    headerText = res.getString(R.string.sMapJobStateOnRoute);
                    break;
                case Job.STATE_PICKEDUP:
                    toast = Toast.makeText(this, "Your driver has arrived.", Toast.LENGTH_LONG);
                    headerText = res.getString(R.string.sMapJobStatePickedUp);
                    break;
                case Job.STATE_COMPLETED:
                    toast = Toast.makeText(this, "You have arrived at your destination.", Toast.LENGTH_LONG);
                    headerText = res.getString(R.string.sMapJobStateComplete);
                    break;
                default:
                    break;
            }

            if(toast != null) toast.show();
            if(tvHeader != null) tvHeader.setText(headerText);
        }
    }


	// **** Receives intents broadcasted by ***********
    // **** Notification and UpdateLocation
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        // Runs on the main thread because the receiver was registered without a handler, so it
	        // may change the map and views directly.
	        String action = intent.getAction();
            if(action.equals(Defines.ACTION_RETURN_TO_MAIN))
            {
                // Return to maps or home
                finish();
            }
            else if(action.equals(Defines.ACTION_LOCATION_UPDATED))
            {
            	// Update the map
                updateMarkers();

                // changeByAuto is set before zooming so the resulting camera change is not taken
                // as a user pan, which would switch auto-follow off.
                if(autoLocation)
                {
                    changeByAuto = true;
                    zoomMapToMarkers();
                }
            }
            else if(action.equals(Defines.ACTION_LOCATION_ROUTEUPDATED))
            {
            	// The previous route polyline is removed first so that only one route is drawn. If
            	// mMap is null, the old line is removed and no new one is added.
            	if(routeLine != null)routeLine.remove();

                if (mMap != null)
                {
                	routeLine =  mMap.addPolyline(rectLine);
                }
            }
            else if(action.equals(Defines.ACTION_JOB_STATUS_CHANGED))
            {
                displayUpdatedJobStatus();
            }
	    }

	};

    /**
     * Keeps the default info window frame and supplies only its contents: the title, the snippet
     * and an icon chosen by which marker was tapped.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
    {
        private final Activity context;

        public CustomInfoWindowAdapter(Activity context)
        {
            this.context = context;
        }

        @Override
        public View getInfoWindow(Marker marker)
        {
			// Inflate the childview and set the data. Data is set in getInfoContents()
            return null; // Use default InfoWindow frame
        }

        @Override
        public View getInfoContents(Marker marker)
        {
			// Experimentation to display contents in the info window
            // getLayoutInflater() only works in Activity class and Context class but not in GoogleMapClass. So get the activity context into this class
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.info_window, null);


            // Getting reference to the TextView to set title
            TextView title = (TextView) v.findViewById(R.id.title);

            // Getting reference to the TextView to set snippet
            TextView snippet = (TextView) v.findViewById(R.id.snippet);

            ImageView iv = (ImageView)v.findViewById(R.id.icon);
            if(iv != null)
            {
                // Images for user and taxi
                if(marker.equals(userMarker))
                {
                    iv.setImageResource(R.drawable.dav_blue_dot);
                }
                else
                if(marker.equals(cabMarker))
                {
                    iv.setImageResource(R.drawable.marker_taxi);

                }
            }


            // Title and snippet come straight from the marker, so the cab title and distance text
            // set in updateMarkers appear here.
            if(title != null) title.setText(marker.getTitle());
            if(snippet != null) snippet.setText(marker.getSnippet());

            return v;

        }
    }


    GoogleMap.OnMapClickListener onMapClickListener = new GoogleMap.OnMapClickListener()
    {

        @Override
        public void onMapClick(LatLng point)
        {
            // Recentres on the tapped point. changeByAuto does not flag this move, so
            // onCameraChangeListener switches auto-follow off.
            mMap.animateCamera(CameraUpdateFactory.newLatLng(point));

            // Hides any open info window. This relies on setupMap having created all three
            // markers.
            if(userMarker.isInfoWindowShown()) userMarker.hideInfoWindow();
            if(cabMarker.isInfoWindowShown()) cabMarker.hideInfoWindow();
            if(destinationMarker.isInfoWindowShown()) destinationMarker.hideInfoWindow();


        }
    };
    GoogleMap.OnMapLongClickListener onMapLongClickListener = new GoogleMap.OnMapLongClickListener()
    {
        @Override
        public void onMapLongClick(LatLng point)
        {
            // Display context menu Dialog
            final String[] options = {"Set as Pickup", "Set as Destination"};

            final LatLng pressCoords = point;

            // A pickup or destination can be chosen only while no job is active. Otherwise the
            // long press does nothing.
            if(vars.activeJob == null)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(LocationMapActivity.this);

                builder.setTitle("Options")
                        .setItems(options, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // which is the index into options: 0 sets the pickup and 1 sets
                                // the destination.
                                if(which == 0)
                                {

                                    Geocoder geocoder;
                                    List<Address> addresses;
                                    geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());

                                    try
                                    {
                                        // Reverse-geocodes to at most one address. If the lookup
                                        // throws IOException, the catch only prints the trace and
                                        // no pickup is set.
                                        addresses = geocoder.getFromLocation(pressCoords.latitude, pressCoords.longitude, 1);

                                        if (addresses != null && addresses.size() > 0)
                                        {
                                            // The pickup Location takes the geocoded address's
                                            // coordinates, not the pressed point, so the pickup
                                            // snaps to the address that was found.
                                            String addressAsString = MainActivity.getAddressString(addresses.get(0));

                                            Location location = new Location("DropOff Address");
                                            location.setLatitude(addresses.get(0).getLatitude());
                                            location.setLongitude(addresses.get(0).getLongitude());

                                            Bundle b = new Bundle();
                                            b.putString(LOCATION_KEY_ADDRESS, addressAsString);

                                            location.setExtras(b);
                                            // The address is read back from the extras just
                                            // stored, so the same string goes into the Location
                                            // and to MainActivity.
                                            addressAsString = location.getExtras().getString(LOCATION_KEY_ADDRESS);
                                            // The pickup is passed to MainActivity through its
                                            // static instance field and is not stored in vars
                                            // here.
                                            MainActivity.instance.setPickUpText(location, addressAsString);
                                        }
                                    } catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }

                                }
                                else if(which == 1)
                                {
                                    // setMarkerDestination stores vars.dropOffLocation and moves
                                    // the destination marker. The lookup below only updates
                                    // MainActivity's drop-off text.
                                    setMarkerDestination(pressCoords);

                                    // Pop in drop off address from google API
                                    Geocoder geocoder;
                                    List<Address> addresses;
                                    geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());

                                    try
                                    {
                                        addresses = geocoder.getFromLocation(pressCoords.latitude, pressCoords.longitude, 1);

                                        if (addresses != null && addresses.size() > 0)
                                        {
                                            String addressAsString = MainActivity.getAddressString(addresses.get(0));

                                            Location location = new Location("DropOff Address");
                                            location.setLatitude(addresses.get(0).getLatitude());
                                            location.setLongitude(addresses.get(0).getLongitude());

                                            Bundle b = new Bundle();
                                            b.putString(LOCATION_KEY_ADDRESS, addressAsString);

                                            location.setExtras(b);
                                            addressAsString = location.getExtras().getString(LOCATION_KEY_ADDRESS);
                                            MainActivity.instance.setDropOffText(addressAsString);
                                        }
                                    } catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                // Runs after either choice so markers and route reflect the
                                // current vars. updateRoute always starts from vars.location,
                                // whatever the pickup choice did.
                                updateMarkers();
                                updateRoute();
                            }
                        });

                builder.show();

            }
        }
    };

    GoogleMap.OnMarkerDragListener onMarkerDragListener = new GoogleMap.OnMarkerDragListener()
    {
        @Override
        public void onMarkerDrag(Marker marker)
        {
            // Nothing to do
        }

        @Override
        public void onMarkerDragStart(Marker marker) {
            // Nothing to do
        }
        @Override
        public void onMarkerDragEnd(Marker markerMoved)
        {
            // Only the destination marker can be moved
            if(markerMoved.equals(destinationMarker))
            {
                // Set changing the destination, then route to it
                setMarkerDestination(markerMoved.getPosition());
                // updateRoute reads vars.dropOffLocation, which setMarkerDestination has just
                // replaced and snapped to the geocoded address. If geocoding found nothing, the
                // previous destination is routed to.
                updateRoute();
            }

        }
    };
    GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener()
    {
        @Override
        public boolean onMarkerClick(Marker marker)
        {
            // Opens the info window itself and returns true below. Returning true stops the map's
            // default click handling, which would also centre the camera on the marker.
            marker.showInfoWindow();

            Projection projection = mMap.getProjection();
            LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;

            // First check to see if we need to move to display the full info window
            Point pLeft = projection.toScreenLocation(marker.getPosition());
            Point pRight = new Point(pLeft);

            pLeft.offset(-160, -220);
            pRight.offset(160, -220);

            LatLng lLeft = projection.fromScreenLocation(pLeft);
            LatLng lRight = projection.fromScreenLocation(pRight);

            boolean containsLeft = bounds.contains(lLeft);
            boolean containsRight = bounds.contains(lRight);

            if(!containsLeft)
            {
                bounds = bounds.including(lLeft);
            }
            if(!containsRight)
            {
                bounds = bounds.including(lRight);
            }


            // Example: for a marker near the left edge, lLeft lies outside the view, so the bounds
            // grow leftwards and the camera animates over 250 ms. changeByAuto does not flag this
            // move, so it switches auto-follow off.
            if(!containsLeft || !containsRight)
            {
                final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, MAP_BOUNDS_PADDING);

                mMap.animateCamera(cu, 250, null);
            }

            return true;

        }
    };



    private void setMarkerDestination(LatLng latLng)
    {
        // Set the drop off location based on marker
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());

        try
        {
            // As with the long-press pickup, the stored location and the marker take the geocoded
            // coordinates, so a dragged or pressed point snaps to the address that was found.
            addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);

            // If no address is found or an IOException is thrown, vars.dropOffLocation and the
            // drop-off text keep their previous values.
            if (addresses != null && addresses.size() > 0)
            {
                String addressAsString = MainActivity.getAddressString(addresses.get(0));

                Location location = new Location("DropOff Address");
                location.setLatitude(addresses.get(0).getLatitude());
                location.setLongitude(addresses.get(0).getLongitude());

                Bundle b = new Bundle();
                b.putString(LOCATION_KEY_ADDRESS, addressAsString);

                location.setExtras(b);
                addressAsString = location.getExtras().getString(LOCATION_KEY_ADDRESS);
                vars.dropOffLocation = location;
                MainActivity.instance.setDropOffText(addressAsString);

                // Move the marker to the geocoded location
                destinationMarker.setPosition(new com.google.android.gms.maps.model.LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude()));
                // Made visible here because setupMap creates the marker hidden when no drop-off
                // exists yet.
                destinationMarker.setVisible(true);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void setupMapIfNeeded()
    {
        // Initialise the google maps
        if (mMap == null)
        {
            // getMap can return null while the map is unavailable, so setupMap runs only once a
            // map exists. On each later resume the existing markers are refreshed instead.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            if(mMap != null)
            {
                // Setup map
                setupMap();
            }
        }
        else
        {
            updateMarkers();
        }

    }

    private void setupMap()
    {
        if(mMap != null)
        {
            // Map type
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            // Set map events
            mMap.setOnMarkerClickListener(onMarkerClickListener);
            mMap.setOnMapClickListener(onMapClickListener);
            mMap.setOnMapLongClickListener(onMapLongClickListener);
            mMap.setOnMarkerDragListener(onMarkerDragListener);
            // This listener is what lets a user pan turn autoLocation off and swap the menu icon.
            mMap.setOnCameraChangeListener(onCameraChangeListener);

            // Set custom InfoWindow
            mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter(this));

            // Allow tracking of user location
            mMap.setMyLocationEnabled(true);

            MarkerOptions markerOptions = new MarkerOptions();

            // The user marker is always added so that later code can move it. Without a fix it
            // sits hidden at 0,0.
            if(vars.location != null)
            {
                markerOptions.position(new com.google.android.gms.maps.model.LatLng(vars.location.getLatitude(), vars.location.getLongitude()));

            }
            else
            {
                markerOptions.position(new com.google.android.gms.maps.model.LatLng(0, 0));
            }

            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.dav_blue_dot));
            markerOptions.title("You");



            markerOptions.visible(vars.location != null);

            userMarker = mMap.addMarker(markerOptions);

            markerOptions = new MarkerOptions();

            // A cab latitude of exactly 0 is treated as "no position yet", which leaves the cab
            // marker hidden at 0,0.
            if(vars.activeJob != null && vars.activeJob.cabLocation != null && vars.activeJob.cabLocation.getLatitude() != 0)
            {
                markerOptions.position(new com.google.android.gms.maps.model.LatLng(vars.activeJob.cabLocation.getLatitude(), vars.activeJob.cabLocation.getLongitude()));
            }
            else
            {
                markerOptions.position(new com.google.android.gms.maps.model.LatLng(0, 0));
            }

            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_taxi));
            markerOptions.title("Taxi");
            markerOptions.snippet(vars.preferredCompanyString);

            markerOptions.visible(vars.activeJob != null && vars.activeJob.cabLocation != null && vars.activeJob.cabLocation.getLatitude() != 0);

            cabMarker = mMap.addMarker(markerOptions);

            markerOptions = new MarkerOptions();

            // The active job's drop-off takes priority for the marker's position, but visibility
            // below follows vars.dropOffLocation only.
            if(vars.activeJob != null && vars.activeJob.dropOffLocation != null)
            {
                markerOptions.position(new com.google.android.gms.maps.model.LatLng(vars.activeJob.dropOffLocation.getLatitude(), vars.activeJob.dropOffLocation.getLongitude()));

            }
            else if(vars.dropOffLocation != null)
            {
                markerOptions.position(new com.google.android.gms.maps.model.LatLng(vars.dropOffLocation.getLatitude(), vars.dropOffLocation.getLongitude()));
            }
            else
            {
                markerOptions.position(new com.google.android.gms.maps.model.LatLng(0, 0));
            }

            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_destination));

            markerOptions.title("Destination");// Get from input object
            markerOptions.snippet(vars.dropOffLocationText);
            markerOptions.visible(vars.dropOffLocation != null);
            // The destination can be dragged only while no job is active, which matches the
            // long-press rule.
            markerOptions.draggable((vars.activeJob == null));

            destinationMarker = mMap.addMarker(markerOptions);

            // Flags the initial camera move below as automatic so that it does not turn
            // autoLocation off.
            changeByAuto = true;

            // Move and zoom camera to the bounds of the markers only if both markers are visible
            if(userMarker.isVisible() && cabMarker.isVisible())
            {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(userMarker.getPosition());
                builder.include(cabMarker.getPosition());

                // Animate the camera
                Point size = Misc.getScreenSize(this);
                // Passing the screen size lets newLatLngBounds work before the map view has been
                // laid out, which the padding-only form does not allow.
                final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), size.x, size.y, MAP_BOUNDS_PADDING);
                mMap.animateCamera(cu);
            }
            else if(userMarker.isVisible())
            {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(userMarker.getPosition()));
                mMap.animateCamera(CameraUpdateFactory.zoomTo(14));
            }
            else
            {
                // Set location to New Zealand
                mMap.moveCamera(CameraUpdateFactory.newLatLng(new com.google.android.gms.maps.model.LatLng(-41.672912, 174.023438)));
                mMap.animateCamera(CameraUpdateFactory.zoomTo(6));
            }


            // Refreshes titles, snippets and visibility from vars right after creation. For
            // example, it gives the cab marker its distance snippet.
            updateMarkers();
        }
    }

    private void updateMarkers()
    {
        if(userMarker != null)
        {
            // Visibility is set whether or not there is a fix, so losing the fix hides the marker
            // at its last position.
            userMarker.setVisible(vars.location != null);
            if(vars.location != null)
            {
                userMarker.setPosition(new com.google.android.gms.maps.model.LatLng(vars.location.getLatitude(), vars.location.getLongitude()));
            }
        }

        if(destinationMarker != null)
        {
            // A drop-off counts as set only when both coordinates are non-zero. This is a stricter
            // test than the null check in setupMap.
            if(vars.dropOffLocation != null && vars.dropOffLocation.getLatitude() != 0 && vars.dropOffLocation.getLongitude() != 0) {
                destinationMarker.setPosition(new com.google.android.gms.maps.model.LatLng(vars.dropOffLocation.getLatitude(), vars.dropOffLocation.getLongitude()));
                destinationMarker.setVisible(true);
                destinationMarker.setDraggable((vars.activeJob == null));
            }
            else
            {
                destinationMarker.setVisible(false);
            }
        }


        // Update cabMarker if the cabLocation has been found (is not null)
        boolean cabFound = (vars.activeJob != null && vars.activeJob.cabLocation != null && vars.activeJob.cabLocation.getLatitude() != 0);
        if(cabMarker != null)
        {
            cabMarker.setVisible(cabFound);
            if(cabFound)
            {
                cabMarker.setPosition(new com.google.android.gms.maps.model.LatLng(vars.activeJob.cabLocation.getLatitude(), vars.activeJob.cabLocation.getLongitude()));
            }

            // Write distance away in the info window snippet
            if(vars.location != null && cabFound)
            {
                // distanceTo returns metres. For example, 2400 m gives "2.4km away" and 850 m
                // gives "850m away".
                double distance = vars.activeJob.cabLocation.distanceTo(vars.location);

                cabMarker.setTitle(String.format("Cab ID %s", "" + vars.activeJob.cabID));
                if(distance >= 1000)
                {
                    cabMarker.setSnippet(String.format(vars.preferredCompanyString +"\n%1.1fkm away", distance / 1000.0));
                }
                else
                {
                    cabMarker.setSnippet(String.format(vars.preferredCompanyString + "\n%1.0fm away", distance));
                }
            }
            else if(vars.activeJob != null)
            {
                cabMarker.setTitle(String.format("Cab ID %s", "" + vars.activeJob.cabID));
                cabMarker.setSnippet(vars.preferredCompanyString + "\nUnknown distance away");
            }
        }

    }

    private void zoomMapToMarkers()
    {
        // Without a map there are no markers to fit.
        if(mMap == null) return;

        // Fit the camera to the user and any other visible markers
        if(cabMarker.isVisible() || destinationMarker.isVisible())
        {
            // Example: with the user, cab and destination all visible, the bounds span all three
            // points, with MAP_BOUNDS_PADDING pixels of margin.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(userMarker.getPosition());
            if(cabMarker.isVisible()) builder.include(cabMarker.getPosition());
            if(destinationMarker.isVisible()) builder.include(destinationMarker.getPosition());

            // Animate the camera
            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), MAP_BOUNDS_PADDING);
            mMap.animateCamera(cu);
        }
        else
        {
            // One camera change, so the one changeByAuto flag covers it.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userMarker.getPosition(), 14));
        }
    }



    // *****************************************
    // **** Create menu for this activity
    private Menu absMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        absMenu = menu;
        // The location item's icon reflects autoLocation at the moment the menu is created.
        // absMenu is kept so that onCameraChangeListener can swap the icon later.
        if(autoLocation)
        {
            menu.add(0, MENU_ID_LOCATION, 2, R.string.sMenuMyLocation).setIcon(android.R.drawable.ic_menu_mylocation);
        }
        else
        {
            menu.add(0, MENU_ID_LOCATION, 2, R.string.sMenuMyLocation).setIcon(android.R.drawable.ic_menu_compass);
        }

        // The order values 1, 2 and 4 put Log first, My Location second and Help last.
        menu.add(0, MENU_ID_LOG, 1, R.string.sMenuLog).setIcon(R.drawable.ic_menu_log);

        menu.add(0, MENU_ID_HELP, 4, R.string.sMenuHelp).setIcon(android.R.drawable.ic_menu_help);

        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_ID_LOG:
                startActivity(new Intent(this, LogActivity.class));
                break;
            // The HOME and JOBS cases bring the target activity forward without animation, then
            // finish this one.
            case MENU_ID_HOME:


                Intent intentHome = new Intent(this, MainActivity.class);
                intentHome.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intentHome.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                startActivity(intentHome);
                finish();
                break;
            case MENU_ID_JOBS:


                Intent intentJobs = new Intent(this, BookingActivity.class);
                intentJobs.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intentJobs.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                startActivity(intentJobs);

                finish();
                break;
            case MENU_ID_HELP:

                // Display help screen for this map
                Intent intentMapHelp = new Intent(this, LocationMapHelpActivity.class);
                intentMapHelp.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intentMapHelp);
                break;
            case MENU_ID_LOCATION:
                // Turning auto-follow back on refits the camera at once. Turning it off only
                // changes the icon and leaves the camera where it is.
                autoLocation = !autoLocation;
                if(autoLocation)
                {
                    item.setIcon(android.R.drawable.ic_menu_mylocation);
                    changeByAuto = true;
                    zoomMapToMarkers();
                }
                else
                {
                    item.setIcon(android.R.drawable.ic_menu_compass);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Finishing returns to whatever activity lies below this one in the back stack.
     */
    public void header_home_onClick(View v)
    {
        // Go back to bookings selection activity
        finish();
    }

    public void header_bookings_onClick(View v)
    {
        // Go back to bookings selection activity
        Intent intent = new Intent(this, BookingActivity.class);
        // setFlags leaves only NO_ANIMATION on the intent, without the REORDER_TO_FRONT flag that
        // the JOBS menu case adds.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);
        finish();
    }

    public void header_map_onClick(View v)
    {
        // We are already here so don't do anything
    }

    /**
     * The route polyline now drawn. It is replaced only inside mReceiver, which runs on the main
     * thread.
     */
    private Polyline routeLine;

    public void updateRoute()
    {
        // Only build a route when both ends are known
        if(vars.location != null && vars.dropOffLocation != null)
        {
            // The progress dialog is shown on the calling thread and closed by the worker after
            // the route has been broadcast.
            final Progress progress = new Progress(this);
            progress.Show(Defines.PROGRESS_TITLE_SERVER_COMMS, Defines.PROGRESS_TEXT_CREATING_ROUTE, false);

            // The directions lookup runs on a worker thread named updateRoute, so the main thread
            // keeps handling the map while it waits.
            new Thread(null, new Runnable()
            {
                @Override
                public void run()
                {
                    // Create the doc
                    Document doc = md.getDocument(vars.location.getLatitude(), vars.location.getLongitude(), vars.dropOffLocation.getLatitude(), vars.dropOffLocation.getLongitude(), "driving");
                    ArrayList<LatLng> directionPoint = md.getDirection(doc);
                    PolylineOptions line = new PolylineOptions().width(5).color(Color.RED);

                    for (int i = 0; i < directionPoint.size(); i++)
                    {
                        line.add(directionPoint.get(i));
                    }
                    // Shared only once whole, so the receiver never reads a line still being built.
                    rectLine = line;
                    // The broadcast hands drawing back to mReceiver on the main thread, which then
                    // removes the old routeLine and adds rectLine.
                    sendBroadcast(new Intent(Defines.ACTION_LOCATION_ROUTEUPDATED));

                    progress.Close();
                }
            }, "updateRoute").start();
        }
    }
    GoogleMap.OnCameraChangeListener onCameraChangeListener = new GoogleMap.OnCameraChangeListener()
    {
        @Override
        public void onCameraChange(CameraPosition position)
        {
            // Example: setupMap sets changeByAuto, and its camera move clears it here. A later
            // user pan finds the flag false, so autoLocation becomes false and the menu icon turns
            // to the compass.
            if(!changeByAuto)
            {
                autoLocation = false;
                if(absMenu != null) absMenu.findItem(MENU_ID_LOCATION).setIcon(android.R.drawable.ic_menu_compass);
            }
            else
            {
                changeByAuto = false;
            }

        }
    };



    private void updateClosestCabsMarkers()
    {
        // Posted with runOnUiThread so it can be called from any thread while every map change
        // still happens on the main thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                // Remove the old markers from the map
                for(Marker marker : closestCabsMarkers)
                {
                    marker.remove();
                }
                closestCabsMarkers.clear();

                for(int i = 0; i < closestCabs.size(); i++)
                {
                    MarkerOptions markerOptions = new MarkerOptions();

                    // Taxi marker labelled with the company name
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap( createMarkerIconFromDrawable(res.getDrawable(R.drawable.marker_taxi), closestCabs.get(i).companyName, 64, 64));

                    markerOptions.icon(icon);
                    markerOptions.position(new com.google.android.gms.maps.model.LatLng(closestCabs.get(i).location.getLatitude(), closestCabs.get(i).location.getLongitude()));

                    markerOptions.title(closestCabs.get(i).companyName);// Get from input object
                    markerOptions.snippet(closestCabs.get(i).number);

                    Marker m = mMap.addMarker(markerOptions);



                    closestCabsMarkers.add(m);

                }

            }
        });


    }

    private Bitmap createMarkerIconFromDrawable(Drawable drawable, String text, int w, int h)
    {
        // Use the drawble size if bigger the second parameter - better label display
        int drawWidth = drawable.getIntrinsicWidth();
        // Text width is estimated at 9 px per character. For example, a 12-character name gives
        // 108 px, which is wider than a 64 px drawable, so the bitmap is 108 px wide.
        int textWidth = text.length() * 9;

        // Make the bitmap the width of the label in case text is wider than draw
        // But if draw is wider than text keep it as that width
        int width = drawWidth > textWidth ? drawWidth : textWidth;

        // The 10 extra pixels of height leave room for the label, whose baseline sits 5 px below
        // the drawable.
        Bitmap bitmap = Bitmap.createBitmap( width, drawable.getIntrinsicHeight()+10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas( bitmap );
        // Centres the drawable horizontally. With a width of 108 and a 64 px drawable, it spans x
        // 22 to 86.
        int left = (width - drawWidth) / 2;
        drawable.setBounds( left, 0, drawable.getIntrinsicWidth()+left, drawable.getIntrinsicHeight());
        drawable.draw( canvas );

        // A new Paint is created on each call, separate from the paint field, with centred
        // alignment so that drawText's x is the label's midpoint.
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16);

        paint.setTypeface(Typeface.DEFAULT_BOLD);

        // Draw the label centred below the drawable.
        canvas.drawText(text, width / 2, drawable.getIntrinsicHeight()+5,  paint );

        return bitmap;
    }

}
