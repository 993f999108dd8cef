/*
 * Stores device-wide app settings in the nubaPreferences file through the BasePreferences getters
 * and setters: the login phone and password, the selected space id, tokens, the debug flag, terms
 * acceptance and the what's-new marker. Construction first runs a one-off migration that turns the
 * old boolean geofence keys into the integer geofencein and geofenceout keys. As a SelectableItem,
 * the object exposes the space id as its id and an HTTP Basic credential built from phone and
 * password as its label.
 */
package com.veldaro.nuba.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import okhttp3.Credentials;

public class AppPreferences extends BasePreferences implements SelectableItem {


	public AppPreferences(Context ctx) {
		super(ctx);
		migrateOldGeofenceSettings();
	}

	/**
	 * Old geofence settings migrated to geofence in and out settings.
	 */
	@SuppressLint("ApplySharedPref")
	private void migrateOldGeofenceSettings() {
		SharedPreferences pref = getPrefs();
		// Check if has old settings
		if (pref.contains("checkedInProximityAlert") ||
				pref.contains("geofenceAutoCheckout") || 
				pref.contains("geofenceCheckinReminder")) {
			// If both old and new keys are present, the state is ambiguous, so nothing is changed
			// and the old keys stay in place.
			if (pref.contains("geofenceout") || pref.contains("geofencein")) {
				// Something is wrong
				Logger.log("LN_PreferencesHandler", "Error! Had old and new geofence settings. Should not happen!");
				return;				
			}

			// migrate
			boolean geofenceAutoCheckout = pref.getBoolean("geofenceAutoCheckout", false);
    		boolean showNotificationOnEntry = pref.getBoolean("checkedInProximityAlert", false);
    		boolean showCheckinReminderOnExit = pref.getBoolean("geofenceCheckinReminder", false);
			
    		Logger.log("LN_PreferencesHandler", "Had old geofence settings;out;" + showNotificationOnEntry + ";in;" + showCheckinReminderOnExit +
					";auto;" + geofenceAutoCheckout);
    		
    		SharedPreferences.Editor editor = pref.edit();
    		
    		// 2 = automatic, 1 = reminder, 0 = off
    		int geofenceout = geofenceAutoCheckout ? 2 :
    				(showNotificationOnEntry ? 
    						1 : 0);
    		
    		// Auto checkout wins over the entry notification: auto false with the alert true gives
    		// 1, both false gives 0, and auto true gives 2 whatever the alert is.
    		editor.putInt("geofenceout", geofenceout);
    		editor.putInt("geofencein", showCheckinReminderOnExit ? 1 : 0);
    		// Removing the three old keys makes the contains check fail next time, so later
    		// constructions skip the migration.
    		editor.remove("geofenceCheckinReminder");
    		editor.remove("checkedInProximityAlert");
    		editor.remove("geofenceAutoCheckout");
    		// commit writes synchronously, so the new keys are stored before the constructor
    		// returns.
    		editor.commit();    			
		} else {
			Logger.log("LN_PreferencesHandler", "No old geofence settings.");
		}
    		
	}

	public String getPhone() {
		return getString("phone");
	}

	public void setPhone(String phone) {
		setString("phone", phone);
	}

	public String getPassword() {
		return getString("password");
	}

	public void setPassword(String psw) {
		setString("password", psw);
	}
	public Long getSpaceId() {
		return getLong("spaceId");
	}

	public void setSpaceId(Long spaceId) {
		setLong("spaceId", spaceId);
	}
	
	public Long getCurrGid() {
		return readLong("currGid");
	}

	public void setCurrGid(Long gid) {
		setLong("currGid", gid);
	}
	
	/**
	 * Only checks for non-null values, so empty strings still count as credentials.
	 */
	public boolean hasCredentials() {
		return getPhone() != null && getPassword() != null;
	}	
	
	
	private void setLastTokenUpdate(long time) {
		setLong("lastTokenUpdate", time);
	}
	
	
	/**
	 * Device (permanent) token.
	 */
	public void setPToken(String token) {
		setString("ptoken", token);
		// Every device token change also stamps lastTokenUpdate with the current wall-clock time
		// in milliseconds.
		setLastTokenUpdate(System.currentTimeMillis());
	}

	public void clearToken( ) {		
		setPToken(null);
		// This must follow setPToken(null), which stamps the current time; this line then clears
		// that stamp again.
		setLong("lastTokenUpdate", null);
	}
	
	
	public String getPToken() {
		return  getString("ptoken");
	}

	
	public void setLToken(String token) {
		setString("ltoken", token);
	}


	public String getLToken() {
		return  getString("ltoken");
	}
	
	@Override
	public String getLabel() {
		// OkHttp builds the header value "Basic " followed by the Base64 of phone:password.
		return Credentials.basic(getPhone(), getPassword());
	}

	@Override
	public Long getId() {
		return getSpaceId();
	}
	
	public boolean isDebug() {
		return getBoolean("debug", false);
	}
	
	public void setDebug(boolean debug) {
		setBoolean("debug", debug);
	}

	
	/**
	 * Phone number for which the terms were accepted.
	 */
	public String getAcceptedTermsPhone() {
		return getString("accepttermsphone");
	}
	
	
	public void setAcceptedTermsPhone(String phone) {
		setString("accepttermsphone", phone);
	}
	
	public boolean hasSeenWhatsNew() {
		return getInt("whatsnew") >= 1;
	}
	
	public void markWhatsNewSeen() {
		setInt("whatsnew", 1);
	}
	
	@Override
	protected String getPrefsFileName() {
		return "nubaPreferences";
	}

}
