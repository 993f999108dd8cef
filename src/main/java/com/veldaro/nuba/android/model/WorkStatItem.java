/*
 * One work statistic row: a title with hours and minutes, plus Lombok data methods.
 */
package com.veldaro.nuba.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkStatItem {
    int hours;
    int minutes;
    String title;
}
