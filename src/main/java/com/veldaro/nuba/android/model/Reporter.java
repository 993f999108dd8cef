/*
 * Jackson-mapped record with a boxed id and a full name; unknown properties are ignored and Lombok
 * supplies the accessors.
 */
package com.veldaro.nuba.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The person a schedule item is for.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Reporter implements Serializable {
    private Long id;
    private String fullname;
}
