/*
 * Holds a platform Location with its time and age values plus a cached flag, and moves them across
 * Android Parcels. The three-argument constructor sets cached to false. setNewBestLocation
 * replaces the three location values in place, and cached keeps the value it was constructed with.
 */
package com.veldaro.nuba.android.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class LocationFix implements Parcelable {

    private Location location;
    private long locationTime;
    private long locationAge;
    private final boolean cached;

    public LocationFix(Location location, long locationTime, long locationAge) {
        this(location, locationTime, locationAge, false);
    }

    public LocationFix(Location location, long locationTime, long locationAge, boolean isCached) {
        this.location = location;
        this.locationTime = locationTime;
        this.locationAge = locationAge;
        cached = isCached;
    }

    public Location getLocation() {
        return location;
    }

    public long getLocationTime() {
        return locationTime;
    }

    public long getLocationAge() {
        return locationAge;
    }

    public void setNewBestLocation(Location location, long locationTime, long locationAge) {
        this.location = location;
        this.locationTime = locationTime;
        this.locationAge = locationAge;
    }

    public boolean isCached() {
        return cached;
    }

    // Parcelable
    public int describeContents() {
        // Returns 0 because none of the written fields carries a file descriptor.
        return 0;
    }

    /**
     * The order is location, locationTime, locationAge, then cached as a single byte (1 for true,
     * 0 for false), and the Parcel constructor must read the fields in this same order.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(location, flags);
        out.writeLong(locationTime);
        out.writeLong(locationAge);
        out.writeByte((byte) (cached ? 1 : 0));
    }

    /**
     * Android finds this static CREATOR field by name when it rebuilds instances from a Parcel;
     * newArray only allocates the typed array.
     */
    public static final Creator<LocationFix> CREATOR = new Creator<LocationFix>() {
        public LocationFix createFromParcel(Parcel in) {
            return new LocationFix(in);
        }

        public LocationFix[] newArray(int size) {
            return new LocationFix[size];
        }
    };

    private LocationFix(Parcel in) {
        // Location's class loader lets readParcelable find the Location creator, and a location
        // written as null reads back as null.
        location = in.readParcelable(Location.class.getClassLoader());
        locationTime = in.readLong();
        locationAge = in.readLong();
        // Any byte other than 1 reads back as false.
        cached = (in.readByte() == 1);
    }

}
