/*
 * Keeps the favourite locations, the current geofence and a remembered geofence in memory, backed
 * by the user preferences as JSON through Gson. Getters load from preferences whenever their field
 * is null, and setters write to preferences and then to the field, so memory and storage stay in
 * step. Favourites are stored as one string set under a single key, and each single geofence as a
 * JSON string under its own key. getGeofenceForRequest resolves a request id either to the current
 * geofence or to the favourite with that location id.
 */
package com.veldaro.nuba.android.geofence;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.android.model.SavedLocation;
import com.veldaro.nuba.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GeofenceServiceCache {

    private static Gson gson = new Gson();

    private List<SavedLocation> favourites;
    /**
     * Null means not loaded yet or nothing stored, so a missing entry is read again from
     * preferences on every get.
     */
    SavedLocation currentGeofence;
    SavedLocation rememberedGeofence;

    synchronized void setRememberedGeofence(SavedLocation rememberedGeofence) {
        Logger.log("LN_GeofenceServiceCache", "setting remember geofence to "+(rememberedGeofence != null ? rememberedGeofence.getName() : "nothing."));
        // Preferences are written before the field; clearing stores Gson's JSON for null, which
        // loadGeofence parses back to null.
        saveGeofence("remGeo", rememberedGeofence);
        this.rememberedGeofence = rememberedGeofence;
    }

    synchronized void setCurrentGeofence(SavedLocation currentGeofence) {
        Logger.log("LN_GeofenceServiceCache", "setting current geofence to "+(currentGeofence != null ? currentGeofence.getName() : "nothing."));
        saveGeofence("currentGeo",currentGeofence);
        this.currentGeofence = currentGeofence;
        // Every change of current geofence also writes null as the last-alert value.
        setLastAlert(null);
    }

    synchronized SavedLocation getCurrentGeofence() {
        if (currentGeofence == null) {
            currentGeofence = loadGeofence("currentGeo");
        }
        return currentGeofence;
    }

    synchronized SavedLocation getRememberedGeofence() {
        if (rememberedGeofence == null) {
            rememberedGeofence = loadGeofence("remGeo");
        }
        return rememberedGeofence;
    }

    /**
     * Request ids are the location ids of favourites.
     * @param requestId of fav
     * @return fav, if it exists
     */
    SavedLocation getGeofenceForRequest(String requestId) {
        // Checked before parsing because this reminder id is not numeric.
        if ("NUBA_GEOFENCE_REMINDER".equals(requestId)) {
            return getCurrentGeofence();
        }

        try {
            // Non-numeric or null ids make parseLong throw NumberFormatException, which is caught
            // below so the result is null; for "42" the first favourite whose location id equals
            // 42 is returned.
            Long locationId = Long.parseLong(requestId);

            if (getFavourites() != null) {
                for (SavedLocation fav : getFavourites()) {
                    if (fav.getLocationId().equals(locationId)) {
                        return fav;
                    }
                }
            }
        } catch (NumberFormatException e) {
            Logger.log("LN_GeofenceServiceCache","Geofence Debug", "Error getting favourite for requestId " + requestId);
        }
        return null;
    }

    synchronized List<SavedLocation> getFavourites() {
        if (favourites == null) {
            favourites = loadFavourites();
        }
        return favourites;
    }

    synchronized void setFavourites(List<SavedLocation> favourites) {
        this.favourites = favourites;
        saveFavourites(favourites);
    }

    private synchronized List<SavedLocation> loadFavourites() {
        SharedPreferences userPreferences = ApplicationSession.getUserPrefs().getPrefs();

        Set<String> storedFavourites = userPreferences.getStringSet("geo_favs", null);
        // Missing and empty sets both yield null, not an empty list, so callers must check for
        // null; the set keeps no order, so the list follows the set's iteration order.
        if (storedFavourites == null || storedFavourites.size() == 0) {
            Logger.log("LN_GeofenceServiceCache","loadFavs;no favs");
            return null;
        }
        else {
            List<SavedLocation> locations = new ArrayList<>();
            for (String fav : storedFavourites) {
                locations.add(gson.fromJson(fav, SavedLocation.class));
            }
            Logger.log("LN_GeofenceServiceCache","loadFavs "+locations.size()+" Geofence favourites: ");
            return locations;
        }
    }

    private synchronized void saveFavourites(List<SavedLocation> saveFavourites) {
        Logger.log("LN_GeofenceServiceCache", "saving " + (saveFavourites != null ? saveFavourites.size() : "(clearing)") + " favs");
        SharedPreferences.Editor editor = ApplicationSession.getUserPrefs().getPrefs().edit();
        try {
            // An empty list removes the key, matching how loading treats a missing set; favourites
            // with identical JSON collapse into one set element.
            if (saveFavourites != null && saveFavourites.size() != 0) {
                Set<String> favs = new HashSet<>();
                for (SavedLocation fav : saveFavourites) {
                    favs.add(gson.toJson(fav));
                }
                editor.putStringSet("geo_favs", favs);
            } else {
                editor.remove("geo_favs");
            }
        } catch (Exception e) {
            Log.e("LN_GeofenceServiceCache", "saveFavs", e);
        } finally {
            // commit runs even when serialization fails; in that case no put was made, so the
            // stored favourites stay unchanged.
            editor.commit();
        }
    }

    private synchronized SavedLocation loadGeofence(String key) {
        String value = ApplicationSession.getUserPrefs().getString(key);
        if (value != null && value.length() > 0) {
            try {
                return gson.fromJson(value, SavedLocation.class);
            } catch (Exception e) {
                Log.e("LN_GeofenceServiceCache", "Error loading Geofence for key " + key, e);
                return null;
            }
        } else {
            return null;
        }
    }

    private synchronized void saveGeofence(String key, SavedLocation location){
        try {
            ApplicationSession.getUserPrefs().setString(key, gson.toJson(location));
        } catch (Exception e) {
            Log.e("LN_GeofenceServiceCache", "saveGeofence for key " + key, e);
        }
    }

    /**
     * Not synchronized and not cached in memory: it writes straight to preferences.
     */
    public void setLastAlert(Long date) {
        ApplicationSession.userPrefs.setLong("currentGeofenceLastAlert", date);
    }
}
