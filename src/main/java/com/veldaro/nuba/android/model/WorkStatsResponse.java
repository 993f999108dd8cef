/*
 * Response that wraps work statistic items. toString reports the item count and treats a null list
 * as zero. isOK accepts a missing response code as well as OK.
 */
package com.veldaro.nuba.android.model;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

public class WorkStatsResponse extends ApiResponse {
    @Getter @Setter private ArrayList<WorkStatItem> workStats;

    public WorkStatsResponse() {}
    public WorkStatsResponse(ArrayList<WorkStatItem> workStats) {
        this.workStats = workStats;
    }

    @Override
    public String toString() {
        int count = workStats != null ? workStats.size() : 0;
        return getClass().getSimpleName() + " with " + count + " nr of workstat items.";
    }

    /**
     * A null response code counts as success here, not only an explicit OK.
     */
    @Override
    public boolean isOK() {
        return getResponseCode() == null || getResponseCode().equals(ResponseCode.OK);
    }

}
