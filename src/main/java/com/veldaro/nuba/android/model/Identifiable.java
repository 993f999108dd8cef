/*
 * Serializable holder for a single Long id, read by Jackson with unknown JSON properties ignored.
 */
package com.veldaro.nuba.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Identifiable implements Serializable {

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    Long id;

}
