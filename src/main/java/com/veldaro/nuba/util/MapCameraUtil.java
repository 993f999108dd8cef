/*
 * Helpers for a GoogleMap and places. The moves jump the camera to a point and zoom, and
 * moveToPlace and moveToMyLocation reduce to moveTo. findNearest sets distances on places and
 * returns a bounded nearest-first list. confirmAndOpenDirections asks through DialogUtil before
 * launching navigation.
 */
package com.veldaro.nuba.util;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.veldaro.nuba.R;
import com.veldaro.nuba.android.model.LocationFix;
import com.veldaro.nuba.android.model.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Camera moves on a map, the places nearest a position, and directions in the maps app.
 */
public class MapCameraUtil {

    /**
     * Where the map looks while no position or place is known.
     */
    public static final LatLng DEFAULT_CENTER = new LatLng(63.049649, 16.347656);

    public static void moveTo(GoogleMap map, LatLng latLng, float zoom) {
        // moveCamera jumps at once, without animation.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }

    public static void moveToPlace(GoogleMap map, Place place, float zoom) {
        // The place's coordinates are unboxed here, so both must be present.
        moveTo(map, new LatLng(place.getLat(), place.getLon()), zoom);
    }

    /**
     * Returns the device position the map shows, or null, and then the camera stays.
     */
    public static LatLng moveToMyLocation(GoogleMap map, float zoom) {
        // The map reports null while it has no position to show.
        Location myLocation = map.getMyLocation();
        if (myLocation == null) {
            return null;
        }
        LatLng latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
        moveTo(map, latLng, zoom);
        return latLng;
    }

    /**
     * At most max places, nearest first, each with its distance set. Activities have no position
     * and are left out.
     */
    public static List<Place> findNearest(List<Place> places, LocationFix fix, int max) {
        List<Place> located = new ArrayList<>();
        if (places != null) {
            for (Place place : places) {
                // Only the longitude is checked for null before the place is used.
                if (!place.isActivity() && place.getLon() != null) {
                    // fix must be non-null whenever there is a place to measure; distanceTo gives
                    // metres. The distance is written into the caller's Place objects.
                    place.setDistance(fix.getLocation().distanceTo(place.toLocation()));
                    located.add(place);
                }
            }
        }
        // Sorts ascending by the distances just set: 120 m comes before 450 m.
        Collections.sort(located, new Comparator<Place>() {
            @Override
            public int compare(Place lhs, Place rhs) {
                return Float.compare(lhs.getDistance(), rhs.getDistance());
            }
        });
        // With 5 located places and max 3, a new list of the first three is returned; the copy
        // keeps the result independent of the longer list. max 0 gives an empty list, and a
        // negative max throws.
        return located.size() > max ? new ArrayList<>(located.subList(0, max)) : located;
    }

    /**
     * Asks first; yes opens navigation to the point in the maps app.
     */
    public static void confirmAndOpenDirections(final Activity activity, final Double lat, final Double lon,
                                                int titleRes, String message) {
        // The dialog closes before navigation starts, because DialogUtil's buttons dismiss first.
        DialogUtil.showDialog(activity, titleRes, message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Lat 59.3 and lon 18.0 give "google.navigation:q=59.3,18.0".
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("google.navigation:q=" + lat + "," + lon)));
                    }
                }, activity.getString(R.string.action_yes),
                null, activity.getString(R.string.action_no));
    }
}
