/*
 * Three filter modes, each tied to a numeric code. Gson writes that code as "0", "1" or "2", the
 * same string that toString and getName return.
 */
package com.veldaro.nuba.android.model;

import com.google.gson.annotations.SerializedName;

public enum FilterMode {
    @SerializedName("0")
    NONE(0),
    @SerializedName("1")
    ALL(1),
    @SerializedName("2")
    SOME(2);

    final int val;

    FilterMode(int val) {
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
     * Maps 1 to ALL and 2 to SOME, while 0 and any other number give NONE.
     */
    public static FilterMode valueOf(int value) {
        switch (value) {
            case 1:
                return ALL;
            case 2:
                return SOME;
            case 0:
            default:
                return NONE;
        }
    }
}
