/*
 * Reminder setting, stored as the integer values 0, 1 and 2.
 */
package com.veldaro.nuba.android.model;

public enum ReminderMode {
    OFF(0), REMINDER(1), AUTO(2);

    int val;

    ReminderMode(int val) {
        this.val = val;
    }

    /**
     * The argument is cast to int, so it must be an Integer. 1 maps to REMINDER, 2 to AUTO, and
     * anything else to OFF.
     */
    public static ReminderMode fromValue(Object val) {
        switch ((int) val) {
            case 1:
                return REMINDER;
            case 2:
                return AUTO;
            default:
                return OFF;
        }
    }


    public int getVal() {
        return val;
    }
}
