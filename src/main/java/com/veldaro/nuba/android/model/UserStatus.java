/*
 * A user's check status as read from JSON. It holds identity, check type, reported position and
 * accuracy, the location's own coordinates and text, a distance, a distance level, a note and a
 * creation type. getRightDistIconResource and getRightStatusString classify the status in a fixed
 * order to pick a drawable and a localized text: creation type first, then activity, then missing
 * position, then distance against accuracy. The two orders differ, so the icon and the text can
 * come from different branches. For example, an APP_AUTO activity status gets the activity icon
 * but the automatic text.
 */
package com.veldaro.nuba.android.model;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.veldaro.nuba.R;
import com.veldaro.nuba.util.FormatUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * Encapsulate user checkin status.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserStatus extends ApiResponse implements Serializable {

	private Long id;
	private String msisdn;
	private String fullname;
	private CheckType type;
	private Double lon;
	private Double lat;
	private Date inTime;
	private Date time;
	private Double locLon; // location.lon
	private Double locLat;
    private String locName;
    private String locDesc;
    private String note;
	/**
	 * Compared against accuracy in isDistanceOK. A primitive, so it defaults to 0 when absent.
	 */
	private int distance;
    /**
     * Passed to FormatUtils.formatDistanceInterval to build the text when the distance check
     * fails.
     */
    private int dlev;
    /**
     * Null means no accuracy was reported. A non-activity status then always fails the distance
     * check.
     */
    private Integer accuracy = null;
	private Long lastlu;
	private Long locId;
    private boolean noPosition = false;
    private CreationType creationType;

    public Long getId() {
        return id;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getFullname() {
        return fullname;
    }

    public CheckType getType() {
        return type;
    }

    public Double getLon() {
        return lon;
    }

    public Double getLat() {
        return lat;
    }

    public Date getInTime() {
        return inTime;
    }

    public Date getTime() {
        return time;
    }

    public Double getLocLon() {
        return locLon;
    }

    public Double getLocLat() {
        return locLat;
    }

    public String getLocName() {
        return locName;
    }

    public String getLocDesc() {
        return locDesc;
    }

    public int getDistance() {
        return distance;
    }

    public int getDlev() {
        return dlev;
    }


    public Integer getAccuracy() {
        return accuracy;
    }

    public boolean isNoPosition() {
        return noPosition;
    }

    public String getNote() {
        return note;
    }

    public Long getLastlu() {
        return lastlu;
    }

    public CreationType getCreationType() {
        return creationType;
    }

    /**
     * Null becomes 0L, so callers never get null, and a status without a location looks like
     * location 0.
     */
    public Long getLocId() {
        return this.locId != null ? this.locId : 0L;
    }


    public void setAccuracy(Integer accuracy) {
        this.accuracy = accuracy;
    }

    public void setCreationType(CreationType creationType) {
        this.creationType = creationType;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setDlev(int dlev) {
        this.dlev = dlev;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public void setId(Long id) {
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

    public void setLocLat(Double locLat) {
        this.locLat = locLat;
    }

    public void setLocLon(Double locLon) {
        this.locLon = locLon;
    }

    public void setLocName(String locName) {
        this.locName = locName;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public void setNoPosition(boolean noPosition) {
        this.noPosition = noPosition;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setType(CheckType type) {
        this.type = type;
    }



    /**
     * An exact location latitude of 0 marks an activity rather than a place. A null locLat is not
     * an activity.
     */
    public boolean isForActivity() {
        return this.locLat != null && this.locLat == 0;
    }

    /**
     * Activity statuses always pass. Otherwise the distance must be strictly below the reported
     * accuracy, so equal values fail, and without a reported accuracy it does not pass.
     */
    private boolean isDistanceOK() {
        return isForActivity() || (this.accuracy != null && this.distance < this.accuracy);
    }

    /**
     * Counts as missing only when both coordinates are null or zero. lat 0 with lon 12.5 counts as
     * present.
     */
    public boolean isPosDataMissing() {
        return (this.lon == null || this.lon == 0) && (this.lat == null || this.lat == 0);
    }

    public boolean isCheckedIn() {
        return this.type != null && this.type == CheckType.IN;
    }

    public boolean hasNote() {
        return this.note != null && this.note.length() > 0;
    }

    public String toString() {
        return "UserStatusTO{" +
                "id=" + id +
                ", msisdn='" + msisdn + '\'' +
                ", type=" + type +
                ", lon=" + lon +
                ", lat=" + lat +
                ", time=" + time +
                ", locLon=" + locLon +
                ", locLat=" + locLat +
                ", locId=" + locId +
                ", locName='" + locName + '\'' +
                ", locDesc='" + locDesc + '\'' +
                ", responseCode=" + responseCode +
                ", responseMessage=" + responseMessage +
                ", lastlu=" + lastlu +
                '}';
    }

    /**
     * MANUAL and TIME_AUTO are checked before activity, but APP_AUTO is checked after it. Only
     * non-activity statuses with a position and another creation type reach the distance check.
     * Example: distance 40 with accuracy 50 gives posok, while 50 with 50 gives posnotok.
     */
    public int getRightDistIconResource() {
        if (creationType == CreationType.MANUAL) {
            return R.drawable.globe;
        } else if (creationType == CreationType.TIME_AUTO) {
            return R.drawable.autocheckout;
        } else if (isForActivity()) {
            return isPosDataMissing() ? R.drawable.notposact : R.drawable.act;
        } else if (creationType == CreationType.APP_AUTO) {
            return R.drawable.locauto;
        } else if (isPosDataMissing()) {
            return R.drawable.nopos;
        } else {
            return isDistanceOK() ? R.drawable.posok : R.drawable.posnotok;
        }
    }

    /**
     * Covers both automatic kinds. Because the text tests this before activity, APP_AUTO wins over
     * activity there, unlike in the icon.
     */
    private boolean isAutomatic() {
        return creationType == CreationType.APP_AUTO ||
               creationType == CreationType.TIME_AUTO;
    }

    /**
     * Starts from the checked-in or checked-out label. Manual, automatic and activity statuses add
     * a suffix. A missing position or a passing distance returns the label alone. Only a failed
     * distance check appends the distance level.
     */
    public String getRightStatusString(Context context) {

        // Any type other than IN, including null and CHANGE, reads as checked out.
        int statResId = isCheckedIn() ? R.string.checkedIn : R.string.checkedOut;

        if (creationType == CreationType.MANUAL) {
            return context.getString(statResId) + context.getString(R.string.userStats_details_manual);
        } else if (isAutomatic()) {
            return context.getString(statResId) + context.getString(R.string.userStats_details_auto);
        } else if (isForActivity()) {
            return context.getString(statResId) + context.getString(R.string.userStats_details_activity);
        } else if (isPosDataMissing()) {
            return context.getString(statResId);
        } else if (isDistanceOK()) {
            return context.getString(statResId);
        } else {
            String distanceInterval = FormatUtils.formatDistanceInterval(context, this.dlev);
            // If the level cannot be formatted, the unknown-interval string is used so the text is
            // never "null".
            if (distanceInterval == null) {
                distanceInterval = context.getString(R.string.distance_interval_unknown);
            }
            return context.getString(statResId) + ", " + distanceInterval;
        }
    }

}
