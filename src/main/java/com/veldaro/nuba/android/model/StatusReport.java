/*
 * Wraps a list of user statuses behind Lombok accessors.
 */
package com.veldaro.nuba.android.model;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class StatusReport {
    private ArrayList<UserStatus> reportList;
}
