/*
 * A serializable schedule entry that Jackson fills through its setters: reporter, location, in and
 * out DateTime, a note and a group, skipping unknown JSON properties.
 */
package com.veldaro.nuba.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleItem implements Serializable {

    /**
     * Three buckets that an item can be sorted into with setGroup.
     */
    public static enum ScheduleGroup {
        TODAY, TOMORROW, LATER
    }

    Long id;
    Reporter reporter;
    ScheduleLocation location;
    DateTime inTime;
    DateTime outTime;
    String note;
    /**
     * Public and starting at LATER, so an item that setGroup never touches reads as LATER.
     */
    public ScheduleGroup group = ScheduleGroup.LATER;


    public void setGroup(ScheduleGroup group) {
        this.group = group;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setInTime(DateTime inTime) {
        this.inTime = inTime;
    }

    public void setLocation(ScheduleLocation location) {
        this.location = location;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setOutTime(DateTime outTime) {
        this.outTime = outTime;
    }

    public void setReporter(Reporter reporter) {
        this.reporter = reporter;
    }

    public Long getId() {
        return id;
    }

    public Reporter getReporter() {
        return reporter;
    }

    public ScheduleLocation getLocation() {
        return location;
    }

    public DateTime getInTime() {
        return inTime;
    }

    public DateTime getOutTime() {
        return outTime;
    }

    public String getNote() {
        return note;
    }

    public ScheduleGroup getGroup() {
        return group;
    }

    /**
     * True only for a non-null note with at least one character; a note made of spaces still
     * counts.
     */
    public boolean hasNote() {
        return note != null && note.length() > 0;
    }

}
