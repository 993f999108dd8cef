package com.veldaro.nuba.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportHeader {
    /**
     * Read directly by LedgerResponse.getLedgerId, since this class has no getter.
     */
    String ledgerId;
}
