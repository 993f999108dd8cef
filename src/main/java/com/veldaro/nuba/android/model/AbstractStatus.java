/*
 * Holds the check status that subclasses share: check type, event time and check-in time, location
 * id, name and description, coordinates, accuracy and lastlu, all set and read through plain
 * accessors. It extends ApiResponse. isCheckedIn reads only the type. getWorkPeriodString turns
 * the span from inTime to time into an HH:MM string. isForCurrent compares the stored location id
 * with a SavedLocation's id.
 */
package com.veldaro.nuba.android.model;

import java.util.Date;

public abstract class AbstractStatus extends ApiResponse {
    protected long id;
    protected CheckType type;
    Date time;
    Date inTime;
    Long locId;
    String locName;
    String locDesc;
    Double lat;
    Double lon;
    Integer accuracy = null;
    private Long lastlu;

    public void setAccuracy(Integer accuracy) {
        this.accuracy = accuracy;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setInTime(Date inTime) {
        this.inTime = inTime;
    }

    public void setLastlu(Long lastlu) {
        this.lastlu = lastlu;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLocDesc(String locDesc) {
        this.locDesc = locDesc;
    }

    public void setLocId(Long locId) {
        this.locId = locId;
    }

    public void setLocName(String locName) {
        this.locName = locName;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setType(CheckType type) {
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public CheckType getType() {
        return type;
    }

    public Date getTime() {
        return time;
    }

    public Date getInTime() {
        return inTime;
    }

    public Long getLocId() {
        return locId;
    }

    public String getLocName() {
        return locName;
    }

    public String getLocDesc() {
        return locDesc;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public Integer getAccuracy() {
        return accuracy;
    }

    public Long getLastlu() {
        return lastlu;
    }

    /**
     * Only IN counts as checked in; OUT, CHANGE or a null type all give false.
     */
    public boolean isCheckedIn() {
        return type != null && type == CheckType.IN;
    }

    /**
     * Returns null when inTime is unset. time is read without a null check, so it must be set
     * whenever inTime is.
     */
    public String getWorkPeriodString() {
        if (getInTime() != null) {
            // Worked example: a diff of 9,000,000 ms is 9000 s, which gives 2 hours and (9000 %
            // 3600) / 60 = 30 minutes, printed as "02:30".
            long diff = time.getTime() - inTime.getTime();
            long seconds = diff / 1000;
            int hours = (int) seconds / 3600;
            int minutes = (int)((seconds % 3600) / 60);

            // Values under 10 get a leading zero and larger values print as they are, so 100 hours
            // shows as "100:00".
            String hoursStr = ""+(hours < 10 ? ("0" + hours) : hours);
            String minutesStr = ""+(minutes < 10 ? ("0" + minutes) : minutes);
            return hoursStr + ":" + minutesStr;
        }
        return null;
    }

    /**
     * Throws if location is null. Gives false when the ids differ.
     */
    public boolean isForCurrent(SavedLocation location) {
        return location.getLocationId().equals(this.locId);
    }

}
