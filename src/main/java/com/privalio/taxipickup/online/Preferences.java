/*
 * Combines a settings screen with static typed helpers over the default SharedPreferences. The
 * helpers commit synchronously and return commit's result, store dates as epoch milliseconds, and
 * save the auth token together with the time it was set. The activity loads R.xml.preferences in
 * onCreate, keeps the summary templates, and refreshes summaries through onSharedPreferenceChanged
 * → setSummary on every change. That path also keeps the female and male driver checkboxes from
 * both being checked, and maps the preferred-company value to a display name through two parallel
 * string arrays. A broadcast of ACTION_RETURN_TO_MAIN closes the screen.
 */
package com.privalio.taxipickup.online;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.Date;

public class Preferences extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	public static final String KEY_BOOKING_NAME = "bookingNamePref";
	public static final String KEY_PHONE_NUMBER = "phoneNumberPref";
	public static final String KEY_CREDITCARD_REQUIRED = "creditCardRequiredPref";
	public static final String KEY_FEMALEDRIVER_REQUIRED = "femaleDriverRequiredPref";
	public static final String KEY_MALEDRIVER_REQUIRED = "maleDriverRequiredPref";
	public static final String KEY_TM_REQUIRED = "tmRequiredPref";
	public static final String KEY_PREFERRED_COMPANY = "preferredCompanyPref";
	public static final String KEY_REGISTRATION_ATTEMPTS = "registrationAttemptsPref";
	public static final String KEY_LAST_VERSION_CHECK_TIME = "lastVersionCheckTimePref";
	public static final String KEY_NEW_VERSION_VALUE = "newVersionValuePref";
	public static final String KEY_NEW_VERSION_AVAILABLE = "newVersionAvailablePref";
	public static final String KEY_AUTH_TOKEN = "tokenPref";
	/**
	 * Kept private, so it is only read and written through getAuthTimestamp and setAuthTimestamp.
	 */
	private static final String KEY_AUTH_TOKEN_TIMESTAMP = "authTokenTimestampPref";
	
	/**
	 * Summary texts taken from the XML in onCreate; the two name/phone ones are used as format
	 * strings with the current text as their argument.
	 */
	private String bookingNameSummary;
	private String preferredCompanySummary;
	private String phoneNumberSummary;
	
	public static final String DEFAULT_STRING = "";
	/**
	 * Returned by GetInt when the key is absent.
	 */
	public static final int DEFAULT_INT = -1;
	public static final boolean DEFAULT_BOOLEAN = false;
	
	private Variables vars;
    private Resources res;
    
	public static final String GROUP_KEY_SETTINGS = "CategorySettings";
	public static final String GROUP_KEY_BOOKINGOPTIONS = "CategoryBookingOptions";

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only lives while this screen
     * exists.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(Defines.ACTION_RETURN_TO_MAIN)) {
                finish();
            }
        }
    };
    
    public static boolean Exists(Context context, String key) {
    	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	return settings.contains(key);
    }
    
    /**
     * commit writes synchronously and returns false if the write failed.
     */
    public static boolean RemoveKey(Context context, String key) {
    	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	Editor editor = settings.edit();
    	editor.remove(key);
    	return editor.commit();
    }

    public static boolean SaveValue(Context context, String key,
    		String stringValue) {
    	
    	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	Editor editor = settings.edit();
    	editor.putString(key, stringValue);
    	return editor.commit();
    }
    
    public static boolean SaveValue(Context context, String key,
    		int intValue) {
    	
    	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	Editor editor = settings.edit();
    	editor.putInt(key, intValue);
    	return editor.commit();
    }
    
    public static boolean SaveValue(Context context, String key,
    		boolean booleanValue) {
    	
    	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	Editor editor = settings.edit();
    	editor.putBoolean(key, booleanValue);
    	return editor.commit();
    }
    
    /**
     * Stored as a long of milliseconds, so it must be read back with GetDate; reading the key with
     * another typed getter throws ClassCastException.
     */
    public static boolean SaveValue(Context context, String key,
    		Date dateValue) {
    	
    	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	Editor editor = settings.edit();
    	editor.putLong(key, dateValue.getTime());
    	return editor.commit();
    }
    
    public static String GetString(Context context, String key) {
    	return GetString(context, key, DEFAULT_STRING);
    }
    
    public static String GetString(Context context, String key, String defaultValue) {
    	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	return settings.getString(key, defaultValue);
    }
    
    public static int GetInt(Context context, String key) {
    	return GetInt(context, key, DEFAULT_INT);
    }
    
    public static int GetInt(Context context, String key, int defaultValue) {
    	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	return settings.getInt(key, defaultValue);
    }
    
    public static boolean GetBoolean(Context context, String key) {
    	return GetBoolean(context, key, DEFAULT_BOOLEAN);
    }
    
    public static boolean GetBoolean(Context context, String key, boolean defaultValue) {
    	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	return settings.getBoolean(key, defaultValue);
    }
    
    /**
     * When the key is absent, the current time at the moment of the call is returned.
     */
    public static Date GetDate(Context context, String key) {
    	return GetDate(context, key, new Date());
    }
    
    public static Date GetDate(Context context, String key, Date defaultValue) {
    	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	return new Date(settings.getLong(key, defaultValue.getTime()));
    }
    
	/**
	 * Called for every changed key, but only the keys below are handled; others are ignored.
	 */
	private void setSummary(String key) {
		final Preference p = findPreference(key);
		
		if (key.equals(KEY_BOOKING_NAME)) {
			// The template is formatted with the EditText's current text, e.g. a template "Name:
			// %s" and the text "Sam" gives "Name: Sam".
			p.setSummary(String.format(bookingNameSummary,
					((EditTextPreference)p).getText()));
		} else if (key.equals(KEY_PHONE_NUMBER)) {
			p.setSummary(String.format(phoneNumberSummary,
					((EditTextPreference)p).getText()));
		} else if (key.equals(KEY_PREFERRED_COMPANY)) {
			// p is null in builds that removed this preference, but it is only used when
			// preferredCompanySummary is set, which happens only in builds that keep it.
			setPreferredCompany();
			if (preferredCompanySummary != null) {
				// No arguments are passed, so the chosen company name is not inserted here;
				// setPreferredCompany puts it into vars.preferredCompanyString instead.
				p.setSummary(String.format(preferredCompanySummary));
			}
		} else if (key.equals(KEY_FEMALEDRIVER_REQUIRED)) {
			// Unchecking the other box saves it and fires this listener again for that key. Since
			// that box is now false, nothing more changes and the exchange stops after one round.
			final CheckBoxPreference cpM = (CheckBoxPreference) findPreference(Preferences.KEY_MALEDRIVER_REQUIRED);
			if (Preferences.GetBoolean(this, KEY_FEMALEDRIVER_REQUIRED)) {
				cpM.setChecked(false);
			}
		} else if (key.equals(KEY_MALEDRIVER_REQUIRED)) {
			final CheckBoxPreference cpF = (CheckBoxPreference) findPreference(Preferences.KEY_FEMALEDRIVER_REQUIRED);
			if (Preferences.GetBoolean(this, KEY_MALEDRIVER_REQUIRED)) {
				cpF.setChecked(false);
			}
		}
	}

	/**
	 * Index i in the value array matches index i in the name array; when no value matches,
	 * vars.preferredCompanyString keeps its previous value.
	 */
	public void setPreferredCompany() {
		final String[] items = res.getStringArray(R.array.Preferences_preferred_company_phone_value);
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(Preferences.GetString(
					this, KEY_PREFERRED_COMPANY))) {

				vars.preferredCompanyString = res.getStringArray(R.array.Preferences_preferred_company_human_value)[i];
				break;
			}
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        // The application object must be a Variables, or this cast throws ClassCastException.
        vars = (Variables) getApplication();

        res = getResources();
        
        addPreferencesFromResource(R.xml.preferences);
 
        final PreferenceScreen prefs = getPreferenceScreen();
        
        prefs.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
        registerReceiver(mReceiver, new IntentFilter(Defines.ACTION_RETURN_TO_MAIN));
        
        // Keep the summary templates so they can be filled in with the values
        Preference pref = findPreference(KEY_BOOKING_NAME);
        if (pref != null) {
        	// getSummary() must be non-null here, so these preferences need a summary in the XML.
        	bookingNameSummary = pref.getSummary().toString();
        }
        pref = findPreference(KEY_PHONE_NUMBER);
        if (pref != null) {
        	phoneNumberSummary = pref.getSummary().toString();
        }
        
        // Only the online package keeps the preferred-company setting; other packages remove it
        // from the settings group.
        if (getPackageName().equals(Defines.PACKAGE_ONLINE)) {
	        pref = findPreference(KEY_PREFERRED_COMPANY);
	        if (pref != null) {
	        	preferredCompanySummary = pref.getSummary().toString();
	        }
	        setSummary(KEY_PREFERRED_COMPANY);
        } else {
        	pref = findPreference(KEY_PREFERRED_COMPANY);
        	if (pref != null) {
        		PreferenceGroup pg = (PreferenceGroup) findPreference(GROUP_KEY_SETTINGS);
        		pg.removePreference(pref);
        	}
        }
        
		// The change listener fires only on later edits, so the initial summaries are filled here.
		setSummary(KEY_BOOKING_NAME);
		setSummary(KEY_PHONE_NUMBER);
    }
 
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister the change listener and the receiver
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        
        if (mReceiver != null)
        	unregisterReceiver(mReceiver);
    }
    
    /**
     * Returns -1 when no entry matches. The value array, whose items are numbers, is indexed in
     * step with the name array.
     */
    public int getCompanyNumber(String companyName) {
    	int companyNumber = -1;
    	String[] items = res.getStringArray(R.array.Preferences_preferred_company_human_value);
    	
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(companyName)) {
				// A value that is not a number makes parseInt throw NumberFormatException.
				companyNumber = Integer.parseInt(res.getStringArray(R.array.Preferences_preferred_company_phone_value)[i]);
				break;
			}
		}
		
		return companyNumber;
	}
 
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Every change goes through setSummary, including changes made there by setChecked.
        setSummary(key);
    }
    
	/**
	 * Returns null when no token is stored.
	 */
	public static String getAuthToken(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(KEY_AUTH_TOKEN, null);
	}

	/**
	 * Two separate commits: if the token is saved but the timestamp write fails, false is returned
	 * although the new token is already stored.
	 */
	public static boolean setAuthToken(Context context, String newToken) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	Editor editor = settings.edit();
    	editor.putString(KEY_AUTH_TOKEN, newToken);
    	if (editor.commit()) {
    		return setAuthTimestamp(context, System.currentTimeMillis());
    	} else {
    		return false;
    	}
	}
	
	/**
	 * Putting null removes the key, so getAuthToken then returns null; the stored timestamp is
	 * left unchanged.
	 */
	public static boolean clearAuthToken(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	Editor editor = settings.edit();
    	editor.putString(KEY_AUTH_TOKEN, null);
    	return editor.commit();
	}
	
	/**
	 * Returns 0 when no token was ever saved through setAuthToken or setAuthTimestamp.
	 */
	public static long getAuthTimestamp(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getLong(KEY_AUTH_TOKEN_TIMESTAMP, 0L);
	}
	
	public static boolean setAuthTimestamp(Context context, long time) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	Editor editor = settings.edit();
    	editor.putLong(KEY_AUTH_TOKEN_TIMESTAMP, time);
    	return editor.commit();
	}
	
	/**
	 * Reads the same key the KEY_TM_REQUIRED checkbox writes, defaulting to false.
	 */
	public static boolean isTotalMobilityRequired(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean(Preferences.KEY_TM_REQUIRED, Preferences.DEFAULT_BOOLEAN);
	}
	
	public static boolean setTotalMobilityRequired(Context context, boolean b) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	Editor editor = settings.edit();
    	editor.putBoolean(KEY_TM_REQUIRED, b);
    	return editor.commit();
	}

}
