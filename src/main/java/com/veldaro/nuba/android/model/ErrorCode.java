/*
 * Maps numeric error ids to named constants, with Jackson using fromString: text such as "49"
 * becomes EXISTS, and toString yields the id back as decimal text. An id missing from the table
 * resolves to SYSTEM_ERROR instead of failing.
 */
package com.veldaro.nuba.android.model;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum ErrorCode {
    OK(0),
    SYSTEM_ERROR(1),
    SAME_STATUS(2),
    NO_LOCATION(3),
    LOC_NAME_EXISTS(4),
    NO_POSITION(5),
    /**
     * Shares id 5 with NO_POSITION; valueOf returns the first declared match, so id 5 always
     * decodes to NO_POSITION.
     */
    DISABLED_KEYWORD_EXISTS(5),
    DISABLED_NAME_EXISTS(6),
    NOT_FOUND(7),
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
    SERVER_ERROR(110);

    private final int id;

    private ErrorCode(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Searches all constants linearly in declaration order, so an unlisted id such as 9 falls
     * through to SYSTEM_ERROR.
     */
    private static ErrorCode valueOf(int id) {
        for (ErrorCode code : ErrorCode.values()) {
            if (code.id == id) {
                return code;
            }
        }
        return SYSTEM_ERROR;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null or non-numeric text such as "OK";
     * numeric text such as "101" gives WRONG_CREDENTIALS.
     */
    @JsonCreator
    public static ErrorCode fromString(String value) {
        return ErrorCode.valueOf(Integer.parseInt(value));
    }

    @Override
    public String toString() {
        return "" + id;
    }
}
