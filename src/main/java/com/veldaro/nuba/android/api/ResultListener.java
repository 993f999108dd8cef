/*
 * Receives the work statistics that ReportTask delivers after closing its dialog.
 */
package com.veldaro.nuba.android.api;

import com.veldaro.nuba.android.model.WorkStatsResponse;

public interface ResultListener {
    void onResult(WorkStatsResponse result);
}
