/*
 * Result codes with fixed numeric ids, converted from and to ResponseCode. fromResponseCode goes
 * through the numeric id. toResponseCode maps by constant and returns null for OK and the four
 * exists codes, which ApiResponse.isOK would treat as success if that null were stored as the
 * reply's code.
 */
package com.veldaro.nuba.android.model;

public enum ResultCode {
    OK(0),
    SYSTEM_ERROR(1),
    OPERATION_NOT_ALLOWED(2),
    KEYWORD_EXISTS(3),
    NAME_EXISTS(4),
    DISABLED_KEYWORD_EXISTS(5),
    DISABLED_NAME_EXISTS(6),
    NO_PRODUCT(9),
    NETWORK_ERROR(100),
    WRONG_CREDENTIALS(101),
    NETWORK_SYSTEM_ERROR(102),
    MULTIPLE_SPACES(111);

    private final int id;

    ResultCode(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "" + id;
    }

    /**
     * Looks up the ResponseCode's id through valueOf, so any id without a case here becomes
     * SYSTEM_ERROR. responseCode must be non-null, since getId is called on it.
     */
    public static ResultCode fromResponseCode(ResponseCode responseCode) {
        return ResultCode.valueOf(responseCode.getId());
    }

    /**
     * Private overload that sits beside the enum's built-in valueOf(String). Ids with no constant,
     * such as 7, 8 or 50, fall to SYSTEM_ERROR.
     */
    private static ResultCode valueOf(int id) {
        switch (id) {
            case 0:
                return OK;
            case 1:
                return SYSTEM_ERROR;
            case 2:
                return OPERATION_NOT_ALLOWED;
            case 3:
                return KEYWORD_EXISTS;
            case 4:
                return NAME_EXISTS;
            case 5:
                return DISABLED_KEYWORD_EXISTS;
            case 6:
                return DISABLED_NAME_EXISTS;
            case 9:
                return NO_PRODUCT;
            case 100:
                return NETWORK_ERROR;
            case 101:
                return WRONG_CREDENTIALS;
            case 102:
                return NETWORK_SYSTEM_ERROR;
            case 111:
                return MULTIPLE_SPACES;
            default:
                return SYSTEM_ERROR;
        }

    }

    /**
     * Both network codes collapse to NETWORK_ERROR, so 100 and 102 cannot be told apart after
     * conversion.
     */
    public ResponseCode toResponseCode() {
        switch (this) {
            case NETWORK_ERROR:
            case NETWORK_SYSTEM_ERROR:
                return ResponseCode.NETWORK_ERROR;
            case WRONG_CREDENTIALS:
                return ResponseCode.WRONG_CREDENTIALS;
            case SYSTEM_ERROR:
                return ResponseCode.SYSTEM_ERROR;
            case OPERATION_NOT_ALLOWED:
                return ResponseCode.OPERATION_NOT_ALLOWED;
            case NO_PRODUCT:
                return ResponseCode.NO_PRODUCT;
            case MULTIPLE_SPACES:
                return ResponseCode.MULTIPLE_SPACES;
            default:
                return null;
        }
    }

}
