/*
 * Two alert modes, each tied to a numeric code. Gson writes that code as the string "0" or "1",
 * and toString and getName return the same string.
 */
package com.veldaro.nuba.android.model;

import com.google.gson.annotations.SerializedName;

public enum AlertMode {
    @SerializedName("0")
    ALL(0),
    @SerializedName("1")
    ALARM_ONLY(1);
    final int val;

    AlertMode(int val) {
        this.val = val;
    }

    @Override
    public String toString() {
        return "" + val;
    }

    public String getName() {
        return "" + val;
    }

    /**
     * Maps 1 to ALARM_ONLY, while 0 and any other number fall back to ALL.
     */
    public static AlertMode valueOf(int value) {
        switch (value) {
            case 1:
                return ALARM_ONLY;
            case 0:
            default:
                return ALL;
        }
    }
}
