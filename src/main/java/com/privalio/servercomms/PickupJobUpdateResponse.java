/*
 * Builds a job snapshot from the server's results array, copying each entry's pickup, contact,
 * time, notes, state and passenger count into fields that callers read through getters. Driver id,
 * dropoff, rating and driver location are optional keys. Each entry overwrites the same fields, so
 * only the last entry's values survive the loop.
 */
package com.privalio.servercomms;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickupJobUpdateResponse extends PickupResponse
{
	private String _pickupAddress;
	private String _dropoffAddress;
	private String _name;
	private String _phone;
	private String _time;
	private int _passenger_count = 0;
	private String _notes;
	private int _state = 0;
	private int _driverid = 0;
	private int _rating = 0;
	private int _jobID;

	private Location _driverLocation;

	public String get_pickupAddress()
	{
		return _pickupAddress;
	}

	public String get_dropoffAddress()
	{
		return _dropoffAddress;
	}

	public String get_name()
	{
		return _name;
	}

	public String get_phone()
	{
		return _phone;
	}

	public String get_time()
	{
		return _time;
	}

	public int get_passenger_count()
	{
		return _passenger_count;
	}

	public String get_notes()
	{
		return _notes;
	}

	public int get_state()
	{
		return _state;
	}

	public int get_driverid()
	{
		return _driverid;
	}

	public Location get_driverLocation()
	{
		return _driverLocation;
	}

	public int get_rating()
	{
		return _rating;
	}

	public PickupJobUpdateResponse(String status, JSONObject response) throws JSONException
	{
		super(status);
		JSONArray updates = response.getJSONArray(KEY_RESULTS);

		// An empty array leaves every field at its default, with a null driver location and job id
		// 0; with several entries, the last one wins.
		for (int i = 0; i < updates.length(); i++)
		{
			JSONObject update = updates.getJSONObject(i);
			_jobID = update.getInt(KEY_ID);

			// These keys are required: a missing one throws JSONException, and the whole
			// constructor fails.
			_pickupAddress = update.getString(KEY_JOB_PICKUP_ADDRESS);
			_name = update.getString(KEY_JOB_NAME);
			_phone = update.getString(KEY_JOB_PHONE);
			_time = update.getString(KEY_JOB_TIME);
			_notes = update.getString(KEY_JOB_NOTES);
			_state = update.getInt(KEY_JOB_STATE);
			_passenger_count = update.getInt(KEY_JOB_PASSENGER_COUNT);


			// An absent optional key keeps whatever an earlier entry set, or the field default of
			// 0 or null.
			if (update.has(KEY_JOB_DRIVER_ID))
			{
				_driverid = update.getInt(KEY_JOB_DRIVER_ID);
			}

			if (update.has(KEY_JOB_DROPOFF_ADDRESS))
			{
				_dropoffAddress = update.getString(KEY_JOB_DROPOFF_ADDRESS);
			}

			if (update.has(KEY_JOB_RATING))
			{
				_rating = update.getInt(KEY_JOB_RATING);
			}

			if (update.has(KEY_JOB_DRIVER_LOCATION))
			{
				JSONObject location = update.getJSONObject(KEY_JOB_DRIVER_LOCATION);
				// Coordinates arrive as strings and are parsed here; a non-numeric value throws
				// NumberFormatException.
				double lat = Double.parseDouble(location.getString(KEY_LATITUDE));
				double lng = Double.parseDouble(location.getString(KEY_LONGITUDE));
				_driverLocation = new Location("");
				_driverLocation.setLatitude(lat);
				_driverLocation.setLongitude(lng);
			}
			else
			{
				// With no location key the driver is placed at latitude 0, longitude 0 rather than
				// left null, so get_driverLocation is non-null after any non-empty array.
				_driverLocation = new Location("");
				_driverLocation.setLatitude(0);
				_driverLocation.setLongitude(0);
			}
		}
	}

	public int get_jobID()
	{
		return _jobID;
	}
}
