/*
 * Sends booking, fare, job-status, cancel and sign-in requests to a dispatch server as URL-encoded
 * form posts, and turns each JSON reply into a PickupResponse or one of its subclasses. Each
 * public method passes a path, a Reply parser and alternating name/value pairs to call. call
 * encodes the pairs, post sends them and reads the body, and call then checks the reply's status.
 * Only an OK status reaches the typed parser. Other statuses, network failures and unparsable
 * bodies become plain PickupResponse objects, so callers check the status before casting.
 */
package com.privalio.servercomms;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls to the dispatch server. Each call posts a form to URL_BASE plus its path and reads a JSON
 * reply whose status decides success. No call returns null: a refusal carries the reply's reasonID
 * and message, and an unreachable server or an unreadable reply gives STATUS_EXCEPTION with a
 * readable reason. A location is sent as "lat,lng", and a null value as an empty string.
 */
public class PickupAPI
{
	/**
	 * Each call appends its path to this base, so cancelJob posts to URL_BASE + "cancel".
	 */
	public static final String URL_BASE = "http://pickup.fleetco.example/api/";

	/**
	 * Only called when the status is STATUS_OK. A JSONException it throws, for example when a
	 * field is missing, is caught in call and reported as an unreadable reply.
	 */
	private interface Reply
	{
		PickupResponse parse(String status, JSONObject response) throws JSONException;
	}

	public static PickupResponse authenticate(String deviceId)
	{
		return call("authenticate", PickupAuthenticationResponse::new, "deviceid", deviceId);
	}

	public static PickupResponse bookJob(String token, String name, String phone, int companyID,
			String pickupText, String pickupTimestamp, int passengerCount, String dropoffText,
			Location dropoffLocation, Location pickupLocation, boolean totalMobility, String notes, int fare)
	{
		// Pairs are name then value. Ints and booleans are sent through toString, so fare 49 goes
		// as "49" and totalMobility false as "false". A null Location is sent as an empty value.
		return call("book", PickupBookingResponse::new,
				PickupResponse.KEY_TOKEN, token,
				PickupResponse.KEY_JOB_NAME, name,
				PickupResponse.KEY_JOB_PHONE, phone,
				"companyid", companyID,
				PickupResponse.KEY_JOB_PICKUP_ADDRESS, pickupText,
				PickupResponse.KEY_JOB_TIME, pickupTimestamp,
				PickupResponse.KEY_JOB_PASSENGER_COUNT, passengerCount,
				PickupResponse.KEY_JOB_DROPOFF_ADDRESS, dropoffText,
				"dropofflocation", dropoffLocation,
				"pickuplocation", pickupLocation,
				"totalmobility", totalMobility,
				PickupResponse.KEY_JOB_NOTES, notes,
				"fare", fare);
	}

	public static PickupResponse requestJobUpdate(String token, int jobId)
	{
		return call("job", PickupJobUpdateResponse::new, PickupResponse.KEY_TOKEN, token, PickupResponse.KEY_JOBID, jobId);
	}

	public static PickupResponse cancelJob(String token, int jobId)
	{
		// A successful cancel carries only its status, because the reply body is ignored.
		return call("cancel", (status, response) -> new PickupResponse(status),
				PickupResponse.KEY_TOKEN, token, PickupResponse.KEY_JOBID, jobId);
	}

	public static PickupResponse getFixedPriceFromAddresses(String pickup, String dropoff, int passengers)
	{
		// The null terminal is sent as an empty "terminal=" value.
		return getFixedPriceFromAddresses(pickup, dropoff, null, passengers);
	}

	public static PickupResponse getFixedPriceFromAddresses(String pickup, String dropoff, String terminal, int passengers)
	{
		return call("fare", PickupFareResponse::new,
				PickupResponse.KEY_JOB_PICKUP_ADDRESS, pickup,
				PickupResponse.KEY_JOB_DROPOFF_ADDRESS, dropoff,
				"terminal", terminal,
				PickupResponse.KEY_JOB_PASSENGER_COUNT, passengers);
	}

	/**
	 * Posts the name/value pairs to the path and turns the reply into a response.
	 */
	private static PickupResponse call(String path, Reply reply, Object... params)
	{
		try
		{
			StringBuilder form = new StringBuilder();
			// params must hold an even number of entries. With an odd count, params[i + 1] throws,
			// and the generic catch reports that as an unreadable reply.
			for (int i = 0; i < params.length; i += 2)
			{
				Object value = params[i + 1];
				if (value instanceof Location)
				{
					// Latitude -36.85 with longitude 0 becomes "-36.85,0.0", which is encoded
					// below as "-36.85%2C0.0".
					value = ((Location) value).getLatitude() + "," + ((Location) value).getLongitude();
				}
				// Names are appended without encoding, so they must already be URL-safe. Only
				// values are encoded.
				form.append(i == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
			}

			// A network failure throws IOException here. A body that is not JSON makes the
			// JSONObject constructor throw JSONException, which the second catch handles.
			JSONObject response = new JSONObject(post(path, form.toString()));
			String status = response.getString(PickupResponse.KEY_STATUS);
			// Any other status, including one the server uses to signal a special case, is
			// returned as a plain response. optString gives an empty string when the reason fields
			// are absent.
			if (status.equals(PickupResponse.STATUS_OK))
			{
				return reply.parse(status, response);
			}
			return new PickupResponse(status, response.optString(PickupResponse.KEY_REASON_ID),
					response.optString(PickupResponse.KEY_REASON));
		}
		catch (IOException ex)
		{
			// IOException covers connect and read timeouts as well as refused connections.
			// HttpURLConnection.getInputStream also throws it when the server answers with an
			// error code.
			return new PickupResponse(PickupResponse.STATUS_EXCEPTION, PickupResponse.ERROR_CODE_UNKNOWN,
					"Unable to contact the booking server (" + ex.getMessage() + "). Are you connected to the internet?");
		}
		catch (Exception ex)
		{
			// Catches JSONException from parsing and from the Reply parsers, plus any runtime
			// error from building the form.
			return new PickupResponse(PickupResponse.STATUS_EXCEPTION, PickupResponse.ERROR_CODE_UNKNOWN,
					"The booking server sent an unreadable reply (" + ex.getMessage() + ").");
		}
	}

	private static String post(String path, String form) throws IOException
	{
		// openConnection does not connect yet. The connection is made when the output stream is
		// first requested below.
		HttpURLConnection c = (HttpURLConnection) new URL(URL_BASE + path).openConnection();
		try
		{
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setUseCaches(false);
			// The connect and read timeouts are separate limits of 10 seconds each, so a slow call
			// can take about 20 seconds before it fails.
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

			OutputStream out = c.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();

			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			StringBuilder reply = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null)
			{
				// readLine drops line endings, so a newline is re-added after each line. JSON
				// parsing ignores the extra trailing whitespace.
				reply.append(line).append('\n');
			}
			in.close();
			return reply.toString();
		}
		finally
		{
			// Runs whether the read succeeds or throws.
			c.disconnect();
		}
	}
}
