/*
 * Jackson-mapped place record with a name, a description and boxed coordinates that stay null when
 * the JSON leaves them out.
 */
package com.veldaro.nuba.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The place of a schedule item.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleLocation implements Serializable {
    private String name;
    private String description;
    private Double lat;
    private Double lon;

    /**
     * As for a user status: missing only when both coordinates are null or zero.
     */
    public boolean isPosDataMissing() {
        // lat 59.3 with lon 0 counts as present; only null or 0 in both gives true.
        return (lon == null || lon == 0) && (lat == null || lat == 0);
    }
}
