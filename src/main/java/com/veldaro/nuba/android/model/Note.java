/*
 * Id and out-note pair read by Jackson with unknown properties ignored. toString prints both: id 5
 * with note "late" gives Note(id=5, outNote=late).
 */
package com.veldaro.nuba.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Note {

    public void setId(Long id) {
        this.id = id;
    }

    public void setOutNote(String outNote) {
        this.outNote = outNote;
    }

    @Override
    public String toString() {
        return "Note(id=" + this.getId() + ", outNote=" + this.getOutNote() + ")";
    }

    public Long getId() {
        return id;
    }

    public String getOutNote() {
        return outNote;
    }

    Long id;

    String outNote;
}
