/*
 * A named place with a keyword, a description, coordinates, an enabled flag and a ledger id, read
 * by Jackson with unknown properties ignored, and Serializable. It can also carry a result code
 * and message, a distance kept out of JSON, and an int s. toLocation turns the coordinates into an
 * Android Location, and isActivity flags places with no usable latitude.
 */
package com.veldaro.nuba.android.model;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Place implements Serializable {
    private long id;
    private String name;
    private String keyword;
    private String description;
    private Double lon;
    private Double lat;
    private boolean enabled;
    private String ledgerId;
    /**
     * Jackson leaves this field null, so it gets a value only through setDistance.
     */
    @JsonIgnore
    private Float distance;

    protected ResultCode responseCode;
    protected String responseMessage;

    private int s;

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDistance(Float distance) {
        this.distance = distance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLedgerId(String ledgerId) {
        this.ledgerId = ledgerId;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setResponseCode(ResultCode responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public void setS(int s) {
        this.s = s;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Double getLon() {
        return lon;
    }

    public Double getLat() {
        return lat;
    }

    public String getLedgerId() {
        return ledgerId;
    }

    public int getS() {
        return s;
    }

    public Float getDistance() {
        return distance;
    }

    public ResultCode getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public Place() {
    }

    public Place(long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The id-based constructors chain: each adds one more field on top of the id and name set by
     * the previous one.
     */
    public Place(long id, String name, String keyword) {
        this(id, name);
        this.keyword = keyword;
    }

    public Place(long id, String name, String keyword, String description) {
        this(id, name, keyword);
        this.description = description;
    }

    /**
     * Leaves id at 0. Note that lat comes before lon in the arguments, the reverse of the field
     * order.
     */
    public Place(String name, String keyword, String description, Double lat, Double lon) {
        this.name = name;
        this.keyword = keyword;
        this.description = description;
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Sets id, name and both coordinates directly; keyword and description stay null.
     */
    public Place(long id, String name, Double lat, Double lon) {
        this.id = id;
        this.name = name;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Builds a Location with an empty provider name. lat and lon are unboxed here, so both must be
     * set before calling.
     */
    public Location toLocation() {
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    /**
     * True when lat is null or exactly 0. For example, a place built with Place(id, name) has no
     * lat and counts as an activity.
     */
    public boolean isActivity() {
        return lat == null || lat == 0;
    }
}
