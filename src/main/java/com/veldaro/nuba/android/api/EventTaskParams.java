/*
 * Bundles the inputs of one status event: check type, location id, tag, source and debug text. It
 * also holds a restarted flag, which starts false and is the only field with a setter. Lombok
 * generates getters, equals, hashCode and toString over every field.
 */
package com.veldaro.nuba.android.api;

import com.veldaro.nuba.android.model.CheckType;
import com.veldaro.nuba.android.model.EventSource;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Value class for bundling params for an EventTask.
 */
@Getter
@EqualsAndHashCode
@ToString
public class EventTaskParams {
    CheckType type;
    Long locId;
    String tag;
    EventSource source;
    String debug;
    @Setter
    boolean restarted;

    public EventTaskParams(CheckType type, Long locId, String tag, EventSource source, String debug) {
        this.type = type;
        this.locId = locId;
        this.tag = tag;
        this.source = source;
        this.debug = debug;
        this.restarted = false;
    }

}
