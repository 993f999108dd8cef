/*
 * One ledger row as parsed from JSON: two id numbers, a ledger id, a name and a full name, and in,
 * out and print times. Unknown JSON properties are ignored. The two row-string methods format the
 * company part or the person part for display, putting a dash in place of any null piece. toString
 * dumps every field.
 */
package com.veldaro.nuba.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LedgerItem implements Serializable {
    String ledgerId;
    String cName;
    String cidNumber;
    String idNumber;
    String fullname;
    Date inTime;
    Date outTime;
    Date printTime;

    public void setCidNumber(String cidNumber) {
        this.cidNumber = cidNumber;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public void setInTime(Date inTime) {
        this.inTime = inTime;
    }

    public void setLedgerId(String ledgerId) {
        this.ledgerId = ledgerId;
    }

    public void setOutTime(Date outTime) {
        this.outTime = outTime;
    }

    public void setPrintTime(Date printTime) {
        this.printTime = printTime;
    }

    public Date getPrintTime() {
        return printTime;
    }

    public String getLedgerId() {
        return ledgerId;
    }

    public String getCidNumber() {
        return cidNumber;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public String getFullname() {
        return fullname;
    }

    public Date getInTime() {
        return inTime;
    }

    public Date getOutTime() {
        return outTime;
    }

    @Override
    public String toString() {
        // Lists all eight fields, including cName, which the setter list above does not cover.
        // Date fields print through Date.toString, and null fields print as null.
        return "LedgerItem{" +
                "cidNumber='" + cidNumber + '\'' +
                ", printTime=" + printTime +
                ", ledgerId='" + ledgerId + '\'' +
                ", cName='" + cName + '\'' +
                ", idNumber='" + idNumber + '\'' +
                ", fullname='" + fullname + '\'' +
                ", inTime='" + inTime + '\'' +
                ", outTime='" + outTime + '\'' +
                '}';
    }

    /**
     * Formats the name followed by cidNumber in brackets. For example, cName "North Yard" with a
     * null cidNumber gives "North Yard (-)".
     */
    public String getCompanyLedgerRowString() {
        return (cName != null ? cName : "-") + " (" + (cidNumber != null ? cidNumber : "-") + ")";
    }

    /**
     * Same layout for the person. fullname "Worker A" with idNumber "4471" gives "Worker A
     * (4471)", and both null give "- (-)".
     */
    public String getPersonLedgerRowString() {
        return (fullname != null ? fullname : "-") + " (" + (idNumber != null ? idNumber : "-") + ")";
    }

    public String getcName() {
        return cName;
    }

    public void setcName(String cName) {
        this.cName = cName;
    }
}
