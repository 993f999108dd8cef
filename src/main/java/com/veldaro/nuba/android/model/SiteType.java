/*
 * Three site types with numeric codes, which toString and getName return as text.
 */
package com.veldaro.nuba.android.model;

public enum SiteType {
    OFF(0),
    CONSTRUCTION(1),
    OTHER(2);

    int type;

    SiteType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "" + type;
    }

    public String getName() {
        return "" + type;
    }

    public int getType() {
        return type;
    }

    /**
     * Maps 1 to CONSTRUCTION and 2 to OTHER, while 0 and any other number give OFF.
     */
    public static SiteType fromInt(int value) {
        switch (value) {
            case 1:
                return CONSTRUCTION;
            case 2:
                return OTHER;
            case 0:
            default:
                return OFF;
        }
    }
}
