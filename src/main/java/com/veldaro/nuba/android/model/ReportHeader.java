/*
 * Holds the ledger id taken from a report's extraAttributes. Lombok generates only a setter, so
 * LedgerResponse reads the field directly within the package.
 */
package com.veldaro.nuba.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Setter;

@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportHeader {
    String ledgerId;
}
