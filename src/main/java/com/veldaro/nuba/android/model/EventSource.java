/*
 * Numeric ids for where an event came from. toString and getName both return the id as text. No
 * constant uses id 5.
 */
package com.veldaro.nuba.android.model;

public enum EventSource {
	DEFAULT(0), AUTO(1), REMINDER(2), SHORTCUT(3), WIDGET(4),
    NFC(6), SCHED(7);

    private final int id;

    EventSource(int id) {
        this.id = id;
    }

    public String toString() {
        return ""+id;
    }

    public String getName() {
        return ""+id;
    }

    /**
     * Any id with no match, including 5, resolves to DEFAULT.
     */
    public static EventSource valueOf(int id) {
        for (EventSource source : EventSource.values()) {
            if (source.id == id) return source;
        }
        return DEFAULT;
    }
}
