package com.privalio.servercomms;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Booking reply from the server: the id it gave the new job.
 */
public class PickupBookingResponse extends PickupResponse
{
	private int _jobID;

	public PickupBookingResponse(String status, JSONObject response) throws JSONException
	{
		super(status);
		_jobID = response.getInt(KEY_JOBID);
	}

	public int get_jobID()
	{
		return _jobID;
	}
}
