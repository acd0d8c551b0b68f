/*
 * Displays the shared debug log on a screen that refreshes itself, and sends the log with device
 * details to a reporting web service. onStart reads the log once on a worker thread, then hands
 * off to updateLogRunnable, which re-posts itself on updateLogHandler until onDestroy removes it.
 * Every method reads the log through Functions, using the Variables application object they all
 * share. sendLogDetails is static and takes a Variables, so it can run off the UI thread; it
 * returns true only when the server reply contains the success marker.
 */
package com.privalio.taxipickup.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quavavia.common.Misc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Shows the debug log and re-reads it every UPDATE_PERIOD ms. It lets the user clear the log or
 * submit it with a description, and it finishes when the Defines.ACTION_RETURN_TO_MAIN
 * broadcast arrives.
 */
public class LogActivity extends Activity {

	/**
	 * Application object cast from getApplication(), passed to every Functions call that reads,
	 * writes or clears the log.
	 */
	private Variables vars;
	/**
	 * Delay in milliseconds between log refreshes, so the view is re-read about every two seconds.
	 */
	private static final int UPDATE_PERIOD = 2000;
	/**
	 * Created during construction on the UI thread, so the runnables it posts run on that thread
	 * and may update views.
	 */
	private Handler updateLogHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log);
		
		vars = (Variables) this.getApplication();
		
		// Registered here and unregistered only in onDestroy, so the broadcast closes the activity
		// for its whole lifetime, even while it is stopped.
		registerReceiver(mReceiver, new IntentFilter(Defines.ACTION_RETURN_TO_MAIN));

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the refresh loop; without this the self-posting runnable would keep reading the log
		// after the activity is destroyed.
		updateLogHandler.removeCallbacks(updateLogRunnable);
		if (mReceiver!=null) this.unregisterReceiver(mReceiver);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A non-cancelable dialog blocks input until the first read of the log has finished.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Please Wait");
		progressDialog.setMessage("Loading the log...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		// Reads the log on a worker thread so the read does not block the UI thread, then switches
		// back to the UI thread to set the text.
		Thread thread = new Thread(null, new Runnable() {
            public void run() { 
            		final String logText = Functions.GetDebugLogText(vars);
            		runOnUiThread(
            				new Runnable(){
            					@Override
            					public void run() {
            						setLogText(logText);
            					}
            				}
            			);
            		if (progressDialog != null) progressDialog.dismiss();
            		// The periodic refresh starts only after the first read; it is posted through
            		// the UI-thread handler even though this line runs on the worker thread.
            		updateLogHandler.postDelayed(updateLogRunnable, UPDATE_PERIOD);
            }
        }); 
		thread.start();
	}
	
	/**
	 * Each run reads the log on the UI thread and schedules itself again UPDATE_PERIOD ms later,
	 * forming a loop that only removeCallbacks ends.
	 */
	private Runnable updateLogRunnable = new Runnable() {
		public void run() {
			String logText = Functions.GetDebugLogText(vars);
    		setLogText(logText);
			updateLogHandler.postDelayed(this, UPDATE_PERIOD);
		}
	};
	
	/**
	 * The null check makes the update do nothing if the label is not in the current layout.
	 */
	private void setLogText(String str) {
		TextView tv = (TextView) findViewById(R.id.tLabelLog);
		if (tv != null) tv.setText(str);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        // The intent filter already limits the action, so this check is a second guard.
	        if (intent.getAction().equals(
	        		Defines.ACTION_RETURN_TO_MAIN)
	        		) {
	        	LogActivity.this.finish();
	        }
	    }
	};
	
	/**
	 * Clears the log, then writes one entry so the view shows the clear message rather than an
	 * empty log, and re-reads the text at once instead of waiting for the next refresh.
	 */
	public void bClearLogClicked(View v) {
		Functions.ClearDebugLog(vars);
		Functions.Log(vars, "Log Cleared.");
		setLogText(Functions.GetDebugLogText(vars));
	}

	public void bSubmitLogClicked(View v) {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(LogActivity.this);
		alert.setTitle("Enter a description of the problem.");

		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogView = mInflater.inflate(R.layout.text_input_dialog, null);
		final EditText inputText = (EditText)dialogView.findViewById(R.id.textInput);
		// Four visible wrapping lines, so a longer description fits in the dialog.
		inputText.setSingleLine(false);
		inputText.setLines(4);
		alert.setView(dialogView);

		alert.setPositiveButton("Send", new DialogInterface.OnClickListener()			{
			public void onClick(DialogInterface dialog, int whichButton) {
				final String description = inputText.getText().toString();
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);

				// A description under 10 characters, such as "GPS bad" at 7, is refused after the
				// dialog has closed, so the user must tap Submit again.
				if (description.length() < 10) {
					Misc.Alert(LogActivity.this, "Invalid Description", "Please enter a description of at least 10 characters.");
					return;
				} else {
					final ProgressDialog progressDialog = ProgressDialog.show(LogActivity.this,"Please wait...", "Submitting log to the server...", true);
					Thread thread = new Thread(null, new Runnable() { 
			            public void run() {
							// Passing true makes sendLogDetails refuse to send when the installed
							// version compares lower than vars.latest_version.
							if (sendLogDetails(vars, true, description)) {
								// Both logs are cleared only after a confirmed send, so a failed
								// send keeps the data for another attempt.
								Functions.ClearLog(vars);
								Functions.ClearDebugLog(vars);
								Functions.Log(vars, "Log Submitted and Cleared.");
								runOnUiThread(
			            				new Runnable(){
			            					@Override
			            					public void run() {
			            						setLogText(Functions.GetDebugLogText(vars));
			            					}
			            				}
			            			);
							} else {
								Misc.Alert(LogActivity.this, "Error Sending Log", "The log failed to send. See the log for details.");
							}
							// Dismissed whether the send succeeded or failed.
							progressDialog.dismiss();
			            } 
			        }, "doSendDetailsThread");
			        thread.start();

				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()			{
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
			}
		});

		alert.setCancelable(false);
		alert.show();
		
		// Forces the soft keyboard open so the description can be typed at once; both dialog
		// buttons hide it again.
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	
	/**
	 * Gathers the log, the version and the device state, then posts them as a form. Each gathering
	 * step has its own try block, so a failure there is logged and the send still goes ahead with
	 * whatever was collected. Returns false on a version block, a network error or a reply without
	 * the success marker.
	 */
	static boolean sendLogDetails(final Variables vars, boolean check_version, String description) {
		String log_str="";
		try {
			log_str = Functions.GetDebugLogText(vars);
		} catch (Exception ex) {
			Functions.Log(vars, "#LOG.SEND.030 - Error getting the log. Error: "+ex.toString());
		}
		// Placeholder that is sent when the package version cannot be read.
		String version_str = "?.?";
		try {
			version_str = vars.getPackageManager().getPackageInfo(vars.getPackageName(), 0).versionName;
			if (check_version) {
				Version app_version = new Version(vars.getPackageManager().getPackageInfo(vars.getPackageName(), 0).versionName);
				// Blocks only when the latest version is known and the installed version compares
				// lower than it.
				if (vars.latest_version!=null && app_version!=null && app_version.compareTo(vars.latest_version) < 0) {
					//Version update required
					Misc.Alert(vars, "Version Update Required", "Your version of "+vars.getString(R.string.app_name)+" must be up to date before you can submit a log.");
					return false;
				}
			}
		} catch (Exception ex) {
			Functions.Log(vars, "#LOG.SEND.040 - Error getting version details handler. Error: "+ex.toString());
			if (check_version) Misc.Alert(vars, "#LOG.030.001)", "Error getting version details handler - "+ex.getMessage());
		}
		
		// Each item starts with CRLF, so the report reads one item per line; if any lookup throws,
		// the error text is appended after whatever was already collected.
		StringBuilder userInfo = new StringBuilder();
		try {
			userInfo.append("\r\nGPS: ");
			userInfo.append(((LocationManager)vars.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)?"Enabled":"Disabled");
		
			userInfo.append("\r\nNetwork Info: ");
			ConnectivityManager conMan = (ConnectivityManager) vars.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conMan.getActiveNetworkInfo();
			userInfo.append(netInfo.getTypeName());
			userInfo.append(" (");
			userInfo.append(netInfo.getExtraInfo());
			userInfo.append(", "+netInfo.getSubtypeName());
			userInfo.append(netInfo.isConnectedOrConnecting()?", Connected":", Disconnected");
			if (netInfo.isRoaming()) userInfo.append(", ROAMING");
			userInfo.append(")");
			
			userInfo.append("\r\nBacklight: ");
			int curBrightnessValue =  android.provider.Settings.System.getInt(vars.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
			int brightnessMode =  android.provider.Settings.System.getInt(vars.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
			// Scales brightness from 0 to 255 into a percentage with integer division, for example
			// 128*100/255 = 50.
			userInfo.append((curBrightnessValue*100/255)+"% ");
			userInfo.append(brightnessMode==android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC?" (Auto)":"(Manual)");
			
			
		} catch (Exception ex) {
			Functions.Log(vars, "#LOG.SEND.050 - Error getting user info. Error: "+ex.toString());
			userInfo.append("#LOG.SEND.050 - Error getting user info. Error: "+ex.toString());
		}
		
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000); // Set the timeout in milliseconds until a connection is established.
			HttpConnectionParams.setSoTimeout(httpParams, 10000); // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
			HttpPost httpPost = new HttpPost("https://www.reports.example/webservice/android_logmailer.php");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The device ID is sent in the CabName field.
			nameValuePairs.add(new BasicNameValuePair("CabName", getIMEI(vars)));
			nameValuePairs.add(new BasicNameValuePair("Application", "2"));
			// Year, month and day are not zero-padded; hour, minute and second use two digits.
			nameValuePairs.add(new BasicNameValuePair("DateTime", new SimpleDateFormat("y-M-d, HH:mm:ss", Locale.US).format(new Date())));
			nameValuePairs.add(new BasicNameValuePair("PhoneNumber", vars.environment.phoneNumber));
			nameValuePairs.add(new BasicNameValuePair("Version", version_str));
			nameValuePairs.add(new BasicNameValuePair("Description", description));
			nameValuePairs.add(new BasicNameValuePair("Log", log_str));
			nameValuePairs.add(new BasicNameValuePair("OSVersion", android.os.Build.VERSION.RELEASE+" ("+android.os.Build.VERSION.CODENAME+")"));
			nameValuePairs.add(new BasicNameValuePair("PhoneModel", android.os.Build.MODEL));
			nameValuePairs.add(new BasicNameValuePair("UserInfo", userInfo.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpClient.execute(httpPost);
			// Success depends only on the marker text in the reply body, not on the HTTP status.
			if ((EntityUtils.toString(response.getEntity()).contains("LOG SUCCESFULL"))) {
				return true;
			}
		} catch (Exception ex) {
			Functions.Log(vars, "#LOG.SEND.060 - Error sending log. Error: "+ex.toString());
		}
		return false;
	}

	/**
	 * Returns the telephony device ID, which requires the phone-state permission.
	 */
	public static String getIMEI(Context caller) {
		TelephonyManager mngr = (TelephonyManager) caller.getSystemService(Context.TELEPHONY_SERVICE);
		return mngr.getDeviceId();
	}
	
}
