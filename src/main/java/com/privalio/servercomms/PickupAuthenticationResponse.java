package com.privalio.servercomms;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in reply from the server: the token that the other calls send.
 */
public class PickupAuthenticationResponse extends PickupResponse
{
	private String _token;

	public PickupAuthenticationResponse(String status, JSONObject response) throws JSONException
	{
		super(status);
		_token = response.getString(KEY_TOKEN);
	}

	public String getToken()
	{
		return _token;
	}
}
