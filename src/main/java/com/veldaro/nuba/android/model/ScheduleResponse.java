/*
 * API response that holds the list of ScheduleItem entries, with unknown JSON properties ignored.
 */
package com.veldaro.nuba.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleResponse extends ApiResponse {

    private ArrayList<ScheduleItem> schedule;


    public void setSchedule(ArrayList<ScheduleItem> schedule) {
        this.schedule = schedule;
    }

    public ArrayList<ScheduleItem> getSchedule() {
        return this.schedule;
    }

    /**
     * A null list counts as zero items; three items give "ScheduleResponse with 3 nr of schedule
     * items.", using the runtime class name.
     */
    @Override
    public String toString() {
        int itemsCount = 0;
        if (schedule != null)
            itemsCount = schedule.size();
        return this.getClass().getSimpleName() + " with " + itemsCount + " nr of schedule items.";
    }
}
