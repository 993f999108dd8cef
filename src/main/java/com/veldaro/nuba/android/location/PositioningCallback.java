/*
 * Receives a positioning outcome: either a location fix or an error message.
 */
package com.veldaro.nuba.android.location;

import com.veldaro.nuba.android.model.LocationFix;

public interface PositioningCallback {

    void onPositioningResult(LocationFix fix);

    void onPositioningError(String error);
}
