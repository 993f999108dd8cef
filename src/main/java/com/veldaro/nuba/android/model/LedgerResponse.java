/*
 * Ledger report reply made of a list of LedgerItem rows and a header. Jackson reads the header
 * from the JSON field extraAttributes, and it supplies the ledger id.
 */
package com.veldaro.nuba.android.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LedgerResponse extends ApiResponse implements Serializable {
    private ArrayList<LedgerItem> reportList;

    /**
     * A field of this class, separate from the inherited ApiResponse.responseMessage. The
     * overridden getter and setter below use only this field, so values set through them never
     * reach the inherited one.
     */
    private String responseMessage;

    public void setHeader(ReportHeader header) {
        this.header = header;
    }

    /**
     * Maps the JSON key extraAttributes to this field, since the field name itself differs.
     */
    @JsonProperty("extraAttributes")
    private ReportHeader header;

    public void setReportList(ArrayList<LedgerItem> reportList) {
        this.reportList = reportList;
    }

    public ArrayList<LedgerItem> getReportList() {
        return reportList;
    }

    public ReportHeader getHeader() {
        return header;
    }

    /**
     * Returns "-" when no header arrived. With a header whose ledgerId is null, it returns null
     * instead.
     */
    @JsonIgnore
    public String getLedgerId() {
        return header != null ? header.ledgerId : "-";
    }

    @Override
    @JsonIgnore
    public String getResponseMessage() {
        return responseMessage;
    }

    @Override
    @JsonIgnore
    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }
}
