package com.veldaro.nuba.android.api;

import com.veldaro.nuba.android.model.Place;

/**
 * Base callback for async delete request of a Location on the server.
 *
 */
public interface DeleteListener {
    /**
     * Called on completion with the Place result of the delete call.
     */
    public void onDeleted(Place place);
}
