/*
 * Report payload with a list of work statistic items and a response code string. Unknown JSON
 * fields are ignored.
 */
package com.veldaro.nuba.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportResponse {
    private ArrayList<WorkStatItem> reportList;
    private String responseCode;
}
