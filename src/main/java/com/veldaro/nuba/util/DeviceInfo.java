/*
 * A single shared instance. getDeviceUuid reads the "device_id" preferences file, generating and
 * committing a random UUID on the first call and returning the stored one afterwards.
 */
package com.veldaro.nuba.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's id towards the server: one random UUID made on first use and kept in the app's
 * preferences until the app is removed.
 */
public class DeviceInfo {

    private static final DeviceInfo instance = new DeviceInfo();

    public static DeviceInfo getInstance() {
        return instance;
    }

    /**
     * Synchronized so two first calls cannot each generate and store a different id.
     */
    public synchronized UUID getDeviceUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
        String stored = prefs.getString("uuid", null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", stored).commit();
        }
        // fromString throws IllegalArgumentException if the stored text is not a UUID.
        return UUID.fromString(stored);
    }
}
