/*
 * Subclasses supply getPrefsFileName, and every getter and setter reopens the file through
 * getPrefs. Each write goes through commit, which writes to storage before returning rather than
 * in the background.
 */
package com.veldaro.nuba.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to one SharedPreferences file, named by the subclass. The name is asked for on
 * every access, so a subclass may switch files. Writing null removes the key.
 */
public abstract class BasePreferences {

	private final Context context;

	public BasePreferences(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Package-private, so subclasses must live in this package.
	 */
	abstract String getPrefsFileName();

	public SharedPreferences getPrefs() {
		return context.getSharedPreferences(getPrefsFileName(), Context.MODE_PRIVATE);
	}

	public String getString(String key) {
		return getPrefs().getString(key, null);
	}

	public void setString(String key, String value) {
		if (value == null) {
			getPrefs().edit().remove(key).commit();
		} else {
			getPrefs().edit().putString(key, value).commit();
		}
	}

	/**
	 * Null when the key is not stored.
	 */
	public Long getLong(String key) {
		// The contains check tells a stored 0 from an absent key: a stored 0 returns 0L, and an
		// absent key returns null.
		return getPrefs().contains(key) ? getPrefs().getLong(key, 0) : null;
	}

	/**
	 * 0 when the key is not stored.
	 */
	public long readLong(String key) {
		return getPrefs().getLong(key, 0);
	}

	public void setLong(String key, Long value) {
		if (value == null) {
			getPrefs().edit().remove(key).commit();
		} else {
			getPrefs().edit().putLong(key, value).commit();
		}
	}

	public int getInt(String key) {
		// An absent key and a stored 0 both give 0 here.
		return getPrefs().getInt(key, 0);
	}

	public void setInt(String key, int value) {
		// Unlike the String and Long setters, there is no null case, so an int key is never
		// removed here.
		getPrefs().edit().putInt(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return getPrefs().getBoolean(key, defValue);
	}

	public void setBoolean(String key, boolean value) {
		getPrefs().edit().putBoolean(key, value).commit();
	}
}
