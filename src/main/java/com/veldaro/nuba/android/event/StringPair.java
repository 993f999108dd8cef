/*
 * Holds two strings set in the constructor and read back through getFirst and getSecond.
 */
package com.veldaro.nuba.android.event;

public class StringPair {

    String first;
    String second;

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    public StringPair(String aFirst, String aSecond) {
        first = aFirst;
        second = aSecond;
    }

}
