/*
 * An API response that carries an ErrorCode and a message; a missing code also counts as OK.
 */
package com.veldaro.nuba.android.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
public class ErrorResponse extends ApiResponse {

    @Getter
    @Setter
    protected ErrorCode code;

    @Getter
    @Setter
    protected String message;

    @Override
    public boolean isOK() {
        return getCode() == null || getCode() == ErrorCode.OK;
    }

    /**
     * The code must be non-null; ids carry over, so NOT_FOUND (7) becomes LOC_NOT_FOUND.
     */
    public ResponseCode getRespCode() {
        return ResponseCode.valueOf(code.getId());
    }


}
