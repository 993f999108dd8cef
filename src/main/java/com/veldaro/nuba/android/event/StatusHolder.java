/*
 * Bundles a PushType state with a changed flag; the shown code sets both only in the constructor.
 */
package com.veldaro.nuba.android.event;

import com.veldaro.nuba.android.model.PushType;

public class StatusHolder {

    PushType state;
    boolean changed;

    public PushType getState() {
        return state;
    }

    public boolean getChanged() {
        return changed;
    }

    public StatusHolder(PushType aState, boolean aChanged) {
        state = aState;
        changed = aChanged;
    }
}
