/*
 * Lets the user pick pickup and dropoff addresses from suggestions and shows a fixed-price
 * estimate fetched in a background task. Choosing a suggestion or an airport terminal triggers
 * calculateFare. That starts checkFareTask, whose result sets _fare and enables or disables the
 * Book button. Any edit to either field disables Book, so booking needs a fresh estimate. Book
 * hands the addresses, fare and terminal to MainActivity. The fare, terminal and Book state are
 * saved and restored across recreation.
 */
package com.privalio.taxipickup.cheap;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavavia.common.Misc;
import com.quavavia.common.Progress;
import com.privalio.servercomms.PickupAPI;
import com.privalio.servercomms.PickupFareResponse;
import com.privalio.servercomms.PickupResponse;
import com.privalio.taxipickup.adapters.SuggestedAddressAdapter;
import com.privalio.taxipickup.online.ChooseAirportFragment;
import com.privalio.taxipickup.online.Defines;
import com.privalio.taxipickup.online.Functions;
import com.privalio.taxipickup.online.MainActivity;
import com.privalio.taxipickup.online.MyExceptionHandler;
import com.privalio.taxipickup.online.Variables;
import com.privalio.taxipickup.online.Version;

import java.util.ArrayList;

public class CheapCabsEstimatorActivity extends FragmentActivity implements ChooseAirportFragment.ChooseAirportDialogListener
{
	private static final String KEY_FARE_ESTIMATE = "keyFareEstimate";
	private static final String KEY_BOOK_ENABLED = "keyBookEnabled";
	private static final String KEY_FARE_FIXED = "keyFareFixed";
	private static final String KEY_TERMINAL_NAME = "keyTerminalName";

	/**
	 * Set by the terminal dialog. It is sent as the third argument of each fare request and as an
	 * extra on booking.
	 */
	private String _terminalName = null;
	/**
	 * Holds "pickup" when the terminal was chosen for an airport pickup, so a later street pickup
	 * can clear both fields.
	 */
	private String _terminalPickupOrDropoff = null;
	private Progress _loadingProgress;
	private Variables vars;

	private boolean _bookButtonEnabled = true;
	private boolean _fareIsFixed = false;
	/**
	 * -1 means no successful estimate yet; onSaveInstanceState saves nothing in that case.
	 */
	private int _fare = -1;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_fareestimator);
		
		vars = (Variables) getApplication();
		
		try
		{
			Version appVersion = Version.getAppVersion(CheapCabsEstimatorActivity.this, vars);
			// If setting the handler fails, the error is only logged and the screen still opens.
			Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(vars, "http://reports.example/webservice/online_taxi_reporter.php", appVersion.toString()));
		}
		catch (Exception ex)
		{
			Functions.Log(vars, "#SPL.ONC.001 - Error setting exception handler. " + ex.getMessage());
		}

		// Book starts disabled until a fare request succeeds.
		disableBookButton();
		// The saved fare is shown at once; calculateFare then sends a new request only if both
		// address fields already hold text.
		if(savedInstanceState != null && savedInstanceState.containsKey(KEY_FARE_ESTIMATE))
		{
			TextView tvFare = (TextView) findViewById(R.id.fareestimator_tvPriceEstimate);
			int fare = savedInstanceState.getInt(KEY_FARE_ESTIMATE);

			// A saved fare of 25 shows as "$25.00 (Fixed Price)".
			tvFare.setText("$" + fare + ".00 (Fixed Price)");
			_fare = fare;

			if(savedInstanceState.containsKey(KEY_TERMINAL_NAME))
			{
				_terminalName = savedInstanceState.getString(KEY_TERMINAL_NAME);
			}
			
			calculateFare();
		}
		
		// When loadDatabase returns true the user goes to MainActivity and this activity finishes;
		// finish does not return early, so the setup below still runs.
		if(Functions.loadDatabase(this, vars)) {
			// Switch to main activity
			Intent i = new Intent(vars, MainActivity.class);
			startActivity(i);
			finish();
		}
		
		final AutoCompleteTextView tvPickupAddress = (AutoCompleteTextView) findViewById(R.id.fareestimator_etPickupAC);
		// No progress bar is passed, so the adapter shows no loading indicator while fetching
		// suggestions.
		SuggestedAddressAdapter adapterPickupAddress = new SuggestedAddressAdapter(this, R.layout.list_item_simple, new ArrayList<String>());
		tvPickupAddress.setAdapter(adapterPickupAddress);
		tvPickupAddress.setOnItemClickListener(new OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long rowId)
			{
				tvPickupAddress.setSelection(0);
				Functions.HideKeyboard(CheapCabsEstimatorActivity.this);
				// Book stays disabled until the new fare request returns.
				disableBookButton();

				// Choosing the airport defers the fare request until a terminal is picked;
				// onFinishChooseAirportDialog then calls calculateFare.
				if(tvPickupAddress.getText().toString().equals(Defines.AUCKLAND_AIRPORT_NAME))
				{
					showAirportTerminalList();
					_terminalPickupOrDropoff = "pickup";
				}
				else
				{
					// A street pickup drops the terminal chosen for an airport pickup.
					if(_terminalPickupOrDropoff != null && _terminalPickupOrDropoff.equals("pickup"))
					{
						_terminalPickupOrDropoff = null;
						_terminalName = null;
					}
					calculateFare();
				}


		    }
		});

		final AutoCompleteTextView tvDropOffAddress = (AutoCompleteTextView) findViewById(R.id.fareestimator_etDropoffAC);		
		SuggestedAddressAdapter adapterDropoffAddress = new SuggestedAddressAdapter(this, R.layout.list_item_simple, new ArrayList<String>());
		tvDropOffAddress.setAdapter(adapterDropoffAddress);
		tvDropOffAddress.setOnItemClickListener(new OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long rowId)
			{
				// A dropoff choice never touches the terminal fields, so a terminal chosen for an
				// airport pickup is kept.
				tvDropOffAddress.setSelection(0);
				Functions.HideKeyboard(CheapCabsEstimatorActivity.this);
				disableBookButton();
				calculateFare();
		    }
		});

		TextWatcher tw = new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Any edit disables Book, so a shown fare can't be booked against changed
				// addresses.
				disableBookButton();
			}
		};

		tvDropOffAddress.addTextChangedListener(tw);
		tvPickupAddress.addTextChangedListener(tw);


		//avoid opening screen in landscape
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onFinishChooseAirportDialog(String terminal)
	{
		// The terminal is stored first, so the request that follows sends it as a third parameter.
		_terminalName = terminal;
		calculateFare();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Nothing is saved before the first successful estimate, so recreation then restores no
		// fare or Book state.
		if(_fare != -1)
		{
			outState.putInt(KEY_FARE_ESTIMATE, _fare);
			outState.putBoolean(KEY_FARE_FIXED, _fareIsFixed);
			outState.putBoolean(KEY_BOOK_ENABLED, _bookButtonEnabled);
			if(_terminalName != null)
			{
				outState.putString(KEY_TERMINAL_NAME, _terminalName);
			}
		}
	}

	/**
	 * Restoring the address texts fires the text watcher, which disables Book, so the saved Book
	 * state is applied after it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState.getBoolean(KEY_BOOK_ENABLED))
		{
			enableBookButton();
		}
	}

	private void showAirportTerminalList()
	{
		DialogFragment frag = new ChooseAirportFragment();
	    frag.show(getSupportFragmentManager(), "LIST");
	}

	public void bMakeBookingClicked(View view)
	{
		AutoCompleteTextView tvPickupAddress = (AutoCompleteTextView) findViewById(R.id.fareestimator_etPickupAC);
		AutoCompleteTextView tvDropOffAddress = (AutoCompleteTextView) findViewById(R.id.fareestimator_etDropoffAC);
		final String pickup = tvPickupAddress.getText().toString();
		final String dropoff = tvDropOffAddress.getText().toString();

		// Empty fields only raise an alert; nothing is started.
		if(!pickup.equals("") && !dropoff.equals(""))
		{
			Intent i = new Intent(vars, MainActivity.class);
			i.putExtra(Defines.EXTRA_KEY_PICKUP, pickup);
			i.putExtra(Defines.EXTRA_KEY_DROPOFF, dropoff);
			// The last successful estimate, or -1 if none has arrived.
			i.putExtra(Defines.EXTRA_KEY_FARE, _fare);
			if(_terminalName != null)
			{
				i.putExtra(Defines.EXTRA_KEY_AIRPORT_TERMINAL, _terminalName);
			}
			startActivity(i);
			finish();
		}
		else
		{
			Misc.Alert(this, "Missing Details", "Please enter both addresses");
		}
	}

	public void calculateFare()
	{
		AutoCompleteTextView tvPickupAddress = (AutoCompleteTextView) findViewById(R.id.fareestimator_etPickupAC);
		AutoCompleteTextView tvDropOffAddress = (AutoCompleteTextView) findViewById(R.id.fareestimator_etDropoffAC);
		final String pickup = tvPickupAddress.getText().toString();
		final String dropoff = tvDropOffAddress.getText().toString();
		
		// With either field empty no request is made, and the fare text and Book state stay as
		// they were.
		if(pickup == null || pickup.equals("") || dropoff == null || dropoff.equals(""))
		{
		}
		else
		{
			// onPostExecute closes this dialog on both success and failure.
			_loadingProgress = new Progress(this);
			_loadingProgress.Show("Calculating Fare", "Please wait...", false);
			if(_terminalName != null)
			{
				// The number of arguments tells the task which API overload to call: three with a
				// terminal, two without.
				new checkFareTask().execute(pickup, dropoff, _terminalName);
			}
			else
			{
				new checkFareTask().execute(pickup, dropoff);
			}

		}
		
	}

	public void bCallClicked(View view)
	{
		try
		{
			PackageManager pm = this.getPackageManager();
			if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) 
			{
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				// ACTION_CALL places the call directly to the number in the cab_to_call string
				// resource.
				callIntent.setData(Uri.parse("tel:" + this.getResources().getString(R.string.cab_to_call)));
				startActivity(callIntent);
			}
			else
			{
				Misc.Alert(CheapCabsEstimatorActivity.this, "Telephone Not Available", "It appears your device does not have telephone support.");
			}
		}
		catch (Exception ex)
		{
			Misc.Alert(CheapCabsEstimatorActivity.this, "Call Error", "An error occured. Please see the log for details.");
			Functions.Log(vars, "MAI.BCAL.005 - Call failed. Error: " + ex.getMessage());
		}
	}

	private void disableBookButton()
	{
		ImageView button = (ImageView) findViewById(R.id.fareestimator_ivBookNow);
		button.setImageResource(R.drawable.submit_btn_disabled);
		button.setEnabled(false);
		// Mirrored in a field so onSaveInstanceState can save the Book state.
		_bookButtonEnabled = false;
	}

	private void enableBookButton()
	{
		ImageView button = (ImageView) findViewById(R.id.fareestimator_ivBookNow);
		button.setImageResource(R.drawable.submit_btn);
		button.setEnabled(true);
		_bookButtonEnabled = true;
	}

	private class checkFareTask extends AsyncTask<String, Void, PickupResponse>
	{
		@Override
		protected PickupResponse doInBackground(String... values)
		{
			// Two values mean no terminal; the trailing 1 is passed unchanged to both overloads.
			if(values.length == 2)
			{
				return PickupAPI.getFixedPriceFromAddresses(values[0], values[1], 1);
			}
			else
			{
				return PickupAPI.getFixedPriceFromAddresses(values[0], values[1], values[2], 1);
			}
		}
		
		@Override
		protected void onPostExecute(PickupResponse response)
		{
			TextView tvFare = (TextView) findViewById(R.id.fareestimator_tvPriceEstimate);

			// Success means the status equals "ok", and the response is then cast to
			// PickupFareResponse; any other type throws ClassCastException.
			if(response.wasSuccess())
			{
				int fare = ((PickupFareResponse) response).getPrice();
				tvFare.setText("$" + fare + ".00 (Fixed Price)");
				_fare = fare;
				enableBookButton();
				_loadingProgress.Close();
			}
			else
			{
				// Failed, airport and exception statuses all end up here, and the response's error
				// reason, possibly empty, becomes the alert text.
				tvFare.setText("$??.??");
				_loadingProgress.Close();
				Misc.Alert(CheapCabsEstimatorActivity.this, "Unable to get an estimate", response.getErrorReason());
				disableBookButton();
			}
		}
	}

}
