/*
 * Pairs a boolean flag with a CheckType presence value, both set in the constructor.
 */
package com.veldaro.nuba.android.event;

import com.veldaro.nuba.android.model.CheckType;

public class PresenceState {

    boolean flag;
    CheckType presence;

    public boolean getFlag() {
        return flag;
    }

    public PresenceState(boolean aFlag, CheckType aPresence) {
        flag = aFlag;
        presence = aPresence;
    }

    /**
     * Only CheckType.IN counts as present; null or any other value gives false.
     */
    public boolean isPresent() {
        return (presence == CheckType.IN);
    }

}
