/*
 * A check-in entry with an id, an in-date and an out-note. As an ApiResponse subclass it also
 * carries the reply's code and message and inherits the isOK check.
 */
package com.veldaro.nuba.android.model;

import java.util.Date;

public class CheckInRecord extends ApiResponse {
    Long id;
    Date indate;
    String outNote;

    public void setId(Long id) {
        this.id = id;
    }

    public void setIndate(Date indate) {
        this.indate = indate;
    }

    public void setOutNote(String outNote) {
        this.outNote = outNote;
    }

    public Long getId() {
        return id;
    }

    public Date getIndate() {
        return indate;
    }

    public String getOutNote() {
        return outNote;
    }
}
