package com.veldaro.nuba.android.api;

import com.veldaro.nuba.android.model.ScheduleResponse;

/**
 * Receives the schedule from ItemTask. A failed fetch delivers a ScheduleResponse whose response
 * code and message describe the error.
 */
public interface ItemCallback {
    void onItem(ScheduleResponse item);
}
