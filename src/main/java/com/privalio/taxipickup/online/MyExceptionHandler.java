/*
 * Reports an uncaught exception to a web endpoint, then lets the previously installed handler deal
 * with it. The constructor records whichever handler was the default at that time.
 * uncaughtException formats the stack trace and calls sendDetails, which posts it with the first
 * 200 lines of the debug log and device details; it then logs the outcome and forwards the
 * exception. Once m_crashing is set, a later call returns early and skips both the report and the
 * forwarding.
 */
package com.privalio.taxipickup.online;

import java.io.PrintWriter;
import java.io.StringWriter;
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
import org.apache.http.util.EntityUtils;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Variables vars;
	private final String report_url;
	private final String version;
	/**
	 * Set before reporting starts; volatile so a crash on another thread sees the change.
	 */
	private volatile boolean m_crashing = false;
	

	public MyExceptionHandler(Variables vars_ref, String url, String version_num) {
		vars = vars_ref;
		report_url = url;
		version = version_num;
		// Captured here, so this object must be built before it is installed as the default to
		// keep the chain to the earlier handler.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	private Thread.UncaughtExceptionHandler defaultUEH;

	public void uncaughtException(Thread t, Throwable e) {
		try {
			// A second exception returns from inside the try, skipping the forward at the end of
			// the method.
			if (m_crashing) return;

			m_crashing = true;
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			if (sendDetails(report_url, version, e.getMessage(), e.toString(), writer.getBuffer().toString())) {
				Functions.Log(vars, "UEH.001.001 - Exception Reported. Error: " + e.getMessage());
			} else {
				Functions.Log(vars, "UEH.001.002 - Exception report failed. Version: " + version + ". Error: " + e.getMessage());
			}
		} catch (Throwable ex) {
			try {
				Functions.Log(vars, "UEH.001.010 - Unexpected error. Version: " + version + ". Error: " + ex.toString());
			} catch (Throwable ex2) {
				//cannot do anything
			}
		}
		// Runs after the report attempt whether it succeeded or threw, so the earlier handler
		// still receives the exception.
		defaultUEH.uncaughtException(t, e);
	}

	boolean sendDetails(String report_url, String pv,  String ex_message, String ex_description, String ex_stack_trace) {
		String log_str = "";
		String[] lines = Functions.GetDebugLogText(vars).split("\n");
		for (int i=0; i<lines.length; i++) {
			if (i<200) log_str += lines[i]+"\n";
		}

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(report_url);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("Application", "2"));
		// Fields are not zero-padded, so 9:05:07 is sent as 9:5:7.
		nameValuePairs.add(new BasicNameValuePair("DateTime", new SimpleDateFormat("y-M-d, H:m:s", Locale.US).format(new Date())));
		// Removes every "v", so "v1.4" is sent as "1.4".
		nameValuePairs.add(new BasicNameValuePair("Version", pv.replace("v", "")));
		nameValuePairs.add(new BasicNameValuePair("OSVersion", android.os.Build.VERSION.RELEASE+" ("+android.os.Build.VERSION.CODENAME+")"));
		nameValuePairs.add(new BasicNameValuePair("CabName", "Pickup"));
		nameValuePairs.add(new BasicNameValuePair("PhoneModel", android.os.Build.MODEL));
		nameValuePairs.add(new BasicNameValuePair("PhoneNumber", vars.environment.phoneNumber));
		nameValuePairs.add(new BasicNameValuePair("Message", ex_message));
		nameValuePairs.add(new BasicNameValuePair("Description", ex_description));
		nameValuePairs.add(new BasicNameValuePair("StackTrace", ex_stack_trace));
		nameValuePairs.add(new BasicNameValuePair("Thread", Thread.currentThread().getName()));
		nameValuePairs.add(new BasicNameValuePair("Log", log_str));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpClient.execute(httpPost);
			String reply = EntityUtils.toString(response.getEntity());
			// Same success marker as the log screen uses; any other reply is logged together with
			// its body.
			if (reply.contains("LOG SUCCESFULL")) {
				return true;
			}
			else {
				Functions.Log(vars, "UEH.002.005 - Report submit failed. Version: " + pv + ". Response: " + reply);
			}
		} catch (Exception ex) {
			Functions.Log(vars, "UEH.002.010 - Could not submit report. Version: " + pv + ". Error: " + ex.toString());
		}
		return false;
	}
}
