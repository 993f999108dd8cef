package com.veldaro.nuba.android.api;

import com.veldaro.nuba.android.model.Place;

/**
 * Base callback for creating/updating a Location on the server
 *
 */
public interface UpdateListener {
    /**
     * Called on completion with the Place result of the create or update call.
     */
    public void onUpdated(Place place);
}
