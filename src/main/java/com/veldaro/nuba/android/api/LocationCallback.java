package com.veldaro.nuba.android.api;

import com.veldaro.nuba.android.model.Place;

/**
 * Receives the Place produced by a LocationTask subclass. A failed operation delivers a Place
 * whose response code and message describe the error.
 */
public interface LocationCallback {
    void onComplete(Place place);
}
