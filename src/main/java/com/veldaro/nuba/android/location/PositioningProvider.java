package com.veldaro.nuba.android.location;

import android.content.Context;

/**
 * Interface to be implemented by any location providing service.
 */
public interface PositioningProvider {

    /**
     * Initiates determining current position.
     *
     * @param callback Callback to handle positioning result (last known or current location, or failure notification).
     * @param context Context to be used during position request (for example, to check permissions).
     */
    void startPositioning(PositioningCallback callback, Context context);

}
