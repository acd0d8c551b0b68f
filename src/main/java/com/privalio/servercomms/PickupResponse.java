/*
 * Base type for server replies. It carries a status string plus an optional error code and
 * readable reason. Its predicates compare the status with the fixed status constants, or the error
 * code with known codes. It also holds the JSON key names and error-code values that the
 * subclasses and callers share.
 */
package com.privalio.servercomms;

public class PickupResponse
{
	public static final String KEY_TOKEN = "token";
	public static final String KEY_STATUS = "status";
	public static final String KEY_RESULTS = "results";
	/**
	 * Same JSON key as the fare reply's message key, so one field can carry either a price or a
	 * reason.
	 */
	public static final String KEY_REASON = "message";
	public static final String KEY_REASON_ID = "reasonID";

	public static final String STATUS_OK = "ok";
	public static final String STATUS_FAIL = "fail";
	public static final String STATUS_EXCEPTION = "exception";
	public static final String STATUS_PICKUP_AIRPORT = "PICKUP_IS_AIRPORT";
	public static final String STATUS_DROPOFF_AIRPORT = "DROPOFF_IS_AIRPORT";

	/**
	 * An empty string means no error; the has* checks treat null the same way.
	 */
	private String _error_code = "";
	private String _error_human_readable = "";

	private long _settings_last_changed = 0;

	private String _status = "";

	public static final String KEY_JOBID = "jobid";
	public static final String KEY_JOB_ID = "job id";
	// job related response constants
	public static final String KEY_ID = "id";
	public static final String KEY_JOB_PICKUP_ADDRESS = "pickup";
	public static final String KEY_JOB_DROPOFF_ADDRESS = "dropoff";
	public static final String KEY_JOB_NAME = "name";
	public static final String KEY_JOB_PHONE = "phone";
	public static final String KEY_JOB_TIME = "time";
	public static final String KEY_JOB_PASSENGER_COUNT = "passenger_count";
	public static final String KEY_JOB_NOTES = "notes";
	public static final String KEY_JOB_DRIVER_LOCATION = "driverlocation";
	public static final String KEY_JOB_DRIVER_ID = "driverid";
	public static final String KEY_JOB_RATING = "rating";
	public static final String KEY_JOB_STATE = "state";
	public static final String KEY_LONGITUDE = "lng";
	public static final String KEY_LATITUDE = "lat";

	public static final String ERROR_CODE_UNKNOWN = "-1";
	public static final String ERROR_CODE_INVALID_DETAILS = "1";
	public static final String ERROR_CODE_BLACKLISTED = "2";
	public static final String ERROR_CODE_ADDRESS_UNRESOLVED = "22";
	public static final String ERROR_CODE_API_KEY_INVALID = "30";
	public static final String ERROR_CODE_TOKEN_INVALID = "91";
	public static final String ERROR_CODE_DEAUTHORIZATION = "93";

	/**
	 * Leaves the error code and reason empty, so hasErrorCode and hasErrorReason both return false
	 * and getErrorReason returns "".
	 */
	public PickupResponse(String status)
	{
		_status = status;
	}

	/**
	 * Null error values are tolerated, because every reader of these fields except the plain
	 * getters checks for null first.
	 */
	public PickupResponse(String status, String error_code, String error_human_readable)
	{
		_status = status;
		_error_code = error_code;
		_error_human_readable = error_human_readable;
	}

	public String getErrorCode() { return _error_code; }
	public String getErrorReason() { return _error_human_readable; }

	public boolean hasErrorCode()
	{
		return (_error_code != null && !_error_code.equals(""));
	}

	public boolean hasErrorReason()
	{
		return (_error_human_readable != null && !_error_human_readable.equals(""));
	}

	public boolean wasSuccess()
	{
		// Case-sensitive match against "ok". The airport and exception statuses are distinct
		// values, so they all count as not successful. A null status throws NullPointerException
		// here and in the other status checks.
		return _status.equals(STATUS_OK);
	}

	public boolean wasDeAuthed()
	{
		// True only for code "93"; the null and empty checks just keep equals from running on
		// null.
		return (_error_code != null && !_error_code.equals("") && _error_code.equals(ERROR_CODE_DEAUTHORIZATION));
	}

	public boolean pickupIsAirport()
	{
		return _status.equals(STATUS_PICKUP_AIRPORT);
	}

	public boolean dropoffIsAirport()
	{
		return _status.equals(STATUS_DROPOFF_AIRPORT);
	}

	public boolean causedException()
	{
		return _status.equals(STATUS_EXCEPTION);
	}
}
