/*
 * Outgoing check event. It carries a check type, a location id, a note, device and OS details, a
 * source, a tag, an sp flag and an optional position. The constructor copies a platform Location
 * into lat, lon and accuracy. toString lists every field through its getter.
 */
package com.veldaro.nuba.android.model;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event extends BaseResponse {
    private CheckType type;
    private Long locId;
    private String note;
    private String uuid;
    private String d;
    private String m;
    private String os;
    private EventSource source;
    private String tag;
    private Double lat;
    private Double lon;
    private Integer accuracy;
    private Boolean sp;

    public Event(CheckType type, Long locId, String note, String uuid,
                 String d, String m, String os, EventSource source, String tag,
                 Location location,
                 boolean sp) {

        this.type = type;
        this.locId = locId;
        this.note = note;
        this.uuid = uuid;
        this.d = d;
        this.m = m;
        this.os = os;
        this.source = source;
        this.tag = tag;
        // Without a Location, lat, lon and accuracy stay null, so an event can go out with no
        // position at all.
        if (location != null) {
            this.lat = location.getLatitude();
            this.lon = location.getLongitude();
            // The float accuracy is cut to an int, not rounded, so 12.9 becomes 12.
            this.accuracy = (int) location.getAccuracy();
        }
        // The primitive argument is boxed, so sp is never null after this constructor runs.
        this.sp = sp;
    }

    @Override
    public String toString() {
        return "EventTO(type=" + getType() + ", locId=" + getLocId() + ", note=" + getNote() + ", uuid=" + getUuid()
                + ", d=" + getD() + ", m=" + getM() + ", os=" + getOs() + ", source=" + getSource() + ", tag="
                + getTag() + ", lat=" + getLat() + ", lon=" + getLon() + ", accuracy=" + getAccuracy() + ", sp="
                + getSp() + ")";
    }
}
