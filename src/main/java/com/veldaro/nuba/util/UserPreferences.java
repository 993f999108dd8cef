/*
 * Per-user settings stored in a preferences file named from the user string's hash code, or named
 * logged_out when there is no user. Setting a user moves four device-level keys out of
 * AppPreferences into this file, once per device, as marked by the mig key. Notes, the checked-in
 * icon flag and favorite geofence ids live here, with the favorites stored as a Gson JSON list
 * plus a separate count. The geofence modes are read from ApplicationSession's data store instead.
 */
package com.veldaro.nuba.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.android.model.ReminderMode;

import java.util.ArrayList;
import java.util.List;

public class UserPreferences extends BasePreferences {
	
	private String prefsFileName;
	
	
	public UserPreferences(Context ctx, String user, AppPreferences appPrefs) {
		super(ctx);
		setUser(user, appPrefs);
	}
	
	public void setUser(String user, AppPreferences appPrefs) {
		// Example: a user string with hash code 42 uses the file user_42; setting a different user
		// switches this object to another file.
		prefsFileName = user != null ? "user_" + user.hashCode() : "logged_out";
		Logger.log("LN_PreferencesUserHandler", "setUser;" + user + ";filename;" + prefsFileName);		
		if (user != null) {
			migratePreferences(appPrefs, user);	
		}
	}
	
	@Override
	String getPrefsFileName() {
		return prefsFileName;
	}
	
	
	/**
	 * The app/device-specific settings had to be migrated to the current user.
	 */
	private void migratePreferences(AppPreferences appPrefs, String user) {
		// Migrate device-based settings to user settings (once per device).
		if (!appPrefs.getPrefs().contains("mig")) {
			SharedPreferences devPref = appPrefs.getPrefs();
			
			// Get old prefs and save to new prefs for reading from now
			SharedPreferences.Editor ed = getPrefs().edit();
			// Only the first user set while the mig key is missing receives the device values;
			// later users start without them.
			ed.putBoolean("showCheckedInIcon", appPrefs.getBoolean("showCheckedInIcon", false));
			ed.putInt("geofencein", appPrefs.getInt("geofencein"));
			ed.putInt("geofenceout", appPrefs.getInt("geofenceout"));
			ed.putString("NOTE", appPrefs.getString("NOTE"));
			// The copy is committed before the old keys are removed and mig is set, so the device
			// values are not dropped before they exist in the user file.
			ed.commit();
			
			// Delete old prefs
			SharedPreferences.Editor edOld = devPref.edit();
			edOld.remove("showCheckedInIcon");
			edOld.remove("geofencein");
			edOld.remove("geofenceout");
			edOld.remove("NOTE");
			edOld.putString("mig", "1");
			edOld.commit();			
		}
	}
	
	public boolean isShowCheckedInIcon() {
		return getBoolean("showCheckedInIcon", false);
	}
	
	public void setShowCheckedInIcon(boolean show) {
		setBoolean("showCheckedInIcon", show);
	}
	
	public void setTempNote(String note) {
		setString("TEMPNOTE", note);
	}
	
	public String getTempNote() {
		return getString("TEMPNOTE");
	}
	
	public void setEditingNotes(boolean editingNote) {
		setBoolean("ISEDITINGNOTES", editingNote);		
	}
	
	public boolean isEditingNotes() {
		return getBoolean("ISEDITINGNOTES", false);		
	}
	
	public void setNote(String note) {
		setString("NOTE", note);
	}
	
	public String getNote() {
		return getString("NOTE");		
	}
	
	public List<Long> getGeoFavs() {
		Gson gson = new Gson();
		String favsJson = getString("geo_favs_setting");
		
		List<Long> favIds = null;
		if (favsJson != null) {
			TypeToken<ArrayList<Long>> token = new TypeToken<ArrayList<Long>>() {};
			favIds = gson.fromJson(favsJson, token.getType());
		}			
		return favIds;
	}
	
	
	public void setGeoFavs(List<Long> favIds) {
		SharedPreferences pref = getPrefs();
		SharedPreferences.Editor ed = pref.edit();
		// Null and empty lists both remove the JSON and the count together, which keeps the two
		// keys in step.
		if (favIds != null && favIds.size() > 0) {
			Gson gson = new Gson();
			String favsJson = gson.toJson(favIds);				
			ed.putString("geo_favs_setting", favsJson);
			ed.putInt("geo_favs_cnt", favIds.size());
		} else {
			ed.remove("geo_favs_setting");
			ed.remove("geo_favs_cnt");
		}
		ed.commit();
	}
	
	public ReminderMode getGeofenceIn() {
		// Reads from ApplicationSession.getDataStore() instead of this object's own file;
		// ReminderMode.fromValue maps the stored integer to a mode.
		int in = ApplicationSession.getDataStore().getInt("geofencein");
		return ReminderMode.fromValue(in);
	}
	
	public ReminderMode getGeofenceOut() {
		int out = ApplicationSession.getDataStore().getInt("geofenceout");
		return ReminderMode.fromValue(out);
	}
	
	public int getGeoFavsCount() {
		return getInt("geo_favs_cnt");
	}	
	
	
}
