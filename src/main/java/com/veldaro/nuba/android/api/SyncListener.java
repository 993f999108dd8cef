/*
 * Receives a location fix with its event params, then completion.
 */
package com.veldaro.nuba.android.api;

import com.veldaro.nuba.android.model.LocationFix;

public interface SyncListener {

    void onSync(LocationFix result, EventTaskParams params);

    void onFinished();
}
