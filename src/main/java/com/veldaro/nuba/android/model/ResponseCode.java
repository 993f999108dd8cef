/*
 * Response codes for the REST layer: each constant carries a numeric server id, valueOf(int)
 * decodes ids with SYSTEM_ERROR as the fallback, fromString feeds Jackson from text, and
 * toLocResponseCode maps a code to a ResultCode by its id. It has the same ids as ErrorCode,
 * except that id 7 is named LOC_NOT_FOUND and APPLICATION_ERROR (111) and HANDLED (112) are added.
 */
package com.veldaro.nuba.android.model;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum ResponseCode {
    OK(0),
    SYSTEM_ERROR(1),
    SAME_STATUS(2),
    NO_LOCATION(3),
    LOC_NAME_EXISTS(4),
    NO_POSITION(5),
    /**
     * Same id 5 as NO_POSITION, and valueOf returns NO_POSITION for 5 because that constant is
     * declared first.
     */
    DISABLED_KEYWORD_EXISTS(5),
    DISABLED_NAME_EXISTS(6),
    LOC_NOT_FOUND(7),
    DATA_TOO_LONG(8),
    MISSING_UUID(10),

    NOT_IN_TRIAL(42),
    NOT_SUFFICIENT_RIGHTS(43),
    MESSAGE_LENGTH(44),
    NO_MESSAGE(45),
    NO_PRODUCT(46),
    NOT_DELETE_SELF(47),
    CANNOT_DELETE_OBJECT_HAS_DATA(48),
    EXISTS(49),
    NOT_EXISTS(50),
    MISSING_FIELD(51),
    MISSING_PARAMS(52),
    UNKNOWN_REPORT_TYPE(53),
    REPORT_MAX_PERIOD(54),
    REPORT_INVALID_PARAMS(55),

    MAX_RESETS_EXCEEDED(56),
    USER_NOT_CHECKED_IN(57),
    TOO_MANY_ATTEMPTS(58),
    NO_DATA_FOR_OPERATION(59),
    NAME_EXISTS(60),

    KEYWORD_EXISTS(61),
    REPORT_TOO_MANY_ROWS(62),
    OUT_BEFORE_IN(63),
    MAIN_C_NOT_SET(64),
    MAIN_C_FOUND(65),
    CID_MISSING(66),
    INVALID_EMAIL_PARAM(67),
    DEACTIVATED_EXISTS(68),

    EMAIL_REPORT_ONLY(69),
    DATA_IS_OLD(70),
    MULTIPLE_SPACES(71),

    EXISTS_OTHER(72),
    UNIQUE_OTHER_AND_DISABLED(73),

    PARAMETER_ERROR(74),
    OPERATION_NOT_ALLOWED(75),
    ALREADY_SET(76),

    NFC_NOT_FOUND(77),
    NFC_WRONG_SPACE(78),
    NFC_DISABLED(79),
    MISSING_NOTE(80),

    NETWORK_ERROR(100),
    WRONG_CREDENTIALS(101),
    NO_NETWORK(102),
    SERVER_ERROR(110),
    APPLICATION_ERROR(111),
    HANDLED(112);

    private final int id;

    private ResponseCode(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * An int overload beside the enum's built-in valueOf(String) that scans constants in
     * declaration order: 112 gives HANDLED, and 999 gives SYSTEM_ERROR. ErrorCodeDeserializer,
     * ErrorResponse and RestResponse all decode through it.
     */
    public static ResponseCode valueOf(int id) {
        for (ResponseCode code : ResponseCode.values()) {
            if (code.id == id) {
                return code;
            }
        }
        return SYSTEM_ERROR;
    }

    @JsonCreator
    public static ResponseCode fromString(String value) {
        // Non-numeric or null text throws NumberFormatException before any lookup runs.
        return ResponseCode.valueOf(Integer.parseInt(value));
    }

    /**
     * Switches on the numeric id, not on the constant, so NO_POSITION and DISABLED_KEYWORD_EXISTS
     * (both 5) both give ResultCode.DISABLED_KEYWORD_EXISTS. Unlisted ids such as 0 give
     * ResultCode.SYSTEM_ERROR, and a null code throws NullPointerException.
     */
    public static ResultCode toLocResponseCode(ResponseCode code) {
        switch (code.getId()) {
            case 2:
                return ResultCode.OPERATION_NOT_ALLOWED;
            case 3:
                return ResultCode.KEYWORD_EXISTS;
            case 4:
                return ResultCode.NAME_EXISTS;
            case 5:
                return ResultCode.DISABLED_KEYWORD_EXISTS;
            case 6:
                return ResultCode.DISABLED_NAME_EXISTS;
            case 9:
                return ResultCode.NO_PRODUCT;
            case 100:
                return ResultCode.NETWORK_ERROR;
            case 101:
                return ResultCode.WRONG_CREDENTIALS;
            case 102:
                return ResultCode.NETWORK_SYSTEM_ERROR;
            case 111:
                return ResultCode.MULTIPLE_SPACES;
            default:
                return ResultCode.SYSTEM_ERROR;
        }
    }

    /**
     * Yields the id as decimal text, such as "101", not the constant name.
     */
    @Override
    public String toString() {
        return "" + id;
    }
}
