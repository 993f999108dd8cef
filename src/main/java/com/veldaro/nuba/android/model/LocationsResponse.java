/*
 * Reply listing places and location groups, together with a filtered flag. The single-argument
 * constructor fills only the places list, leaving groups null.
 */
package com.veldaro.nuba.android.model;

import java.util.ArrayList;

public class LocationsResponse extends ApiResponse {

    /**
     * Starts as false, so getFiltered returns false rather than null unless setFiltered stores
     * null.
     */
    private Boolean filtered = false;

    private ArrayList<LocationGroup> groups;

    public void setFiltered(Boolean filtered) {
        this.filtered = filtered;
    }

    public void setGroups(ArrayList<LocationGroup> groups) {
        this.groups = groups;
    }

    private ArrayList<Place> locations;

    public void setLocations(ArrayList<Place> locations) {
        this.locations = locations;
    }

    public ArrayList<Place> getLocations() {
        return locations;
    }

    public ArrayList<LocationGroup> getGroups() {
        return groups;
    }

    public LocationsResponse() {
    }

    public LocationsResponse(ArrayList<Place> locations) {
        this.locations = locations;
    }

    public Boolean getFiltered() {
        return filtered;
    }
}
