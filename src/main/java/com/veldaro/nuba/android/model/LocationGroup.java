/*
 * Jackson-mapped group record with an id, a name and a list of Identifiable members; unknown JSON
 * properties are ignored. Lombok supplies accessors and the no-argument constructor used for
 * deserialization, and the two-argument constructor builds entries in code.
 */
package com.veldaro.nuba.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A named group of locations, by id. The id -1 is the "All" entry the app adds itself.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocationGroup implements Serializable {
    private long id;
    private String name;
    /**
     * Starts empty, so a group built in code, or from JSON without this field, has no members
     * rather than null.
     */
    private ArrayList<Identifiable> groupLocations = new ArrayList<>();

    public LocationGroup(long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The name only, as the filter spinner shows it.
     */
    @Override
    public String toString() {
        return name;
    }
}
