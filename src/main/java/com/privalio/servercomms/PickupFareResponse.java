/*
 * Holds the outcome of a fare request. One constructor reads a JSON reply whose result field is
 * "OK" or "NOTOK", taking a price and fixed flag from the first or a message from the second; the
 * other constructor stores a message it is given. Callers check status through the base class
 * before reading price, fixed flag or message.
 */
package com.privalio.servercomms;

import org.json.JSONException;
import org.json.JSONObject;

public class PickupFareResponse extends PickupResponse
{
	public static final String KEY_CHEAPCABS_RESULT = "result";
	public static final String KEY_CHEAPCABS_MESSAGE = "message";
	public static final String KEY_CHEAPCABS_FIXED = "fixed";
	
	private boolean _requires_airport_terminal = false;
	/**
	 * Stays -1 when no price was parsed, for example on a "NOTOK" reply or an unrecognised result.
	 */
	private int _price = -1;
	private String _message;
	private boolean _fixed;
	
	public PickupFareResponse(String status, String message)
	{
		super(status);
		_message = message;
	}
	
	public PickupFareResponse(String status, JSONObject response) throws JSONException
	{
		super(status);
		String result = response.getString(KEY_CHEAPCABS_RESULT);
		if (result.equals("OK"))
		{
			// Drops the message's first character and parses the rest as an int, so "$25" gives
			// 25; a non-integer remainder throws NumberFormatException.
			_price = Integer.parseInt(response.getString(KEY_CHEAPCABS_MESSAGE).substring(1));
			_fixed = response.getBoolean(KEY_CHEAPCABS_FIXED);
		}
		else if(result.equals("NOTOK"))
		{
			_message = response.getString(KEY_CHEAPCABS_MESSAGE);
		}
	}
	
	public int getPrice()
	{
		return _price;
	}
	
	public boolean isFixed()
	{
		// A zero price reports not fixed whatever the flag says.
		if(_price != 0)
		{
			return _fixed;
		}
		else
		{
			return false;
		}
	}
	
	public String getMessage()
	{
		return _message;
	}
	
}
