package com.veldaro.nuba.android.api;

import com.veldaro.nuba.android.model.LocationsResponse;

/**
 * Interface that clients will implement in order to get results from LocationListTask.
 */
public interface ReportCallback {
    /**
     * Called from onPostExecute with the fetched report, or with an empty LocationsResponse that
     * carries the error code.
     */
    void onReport(LocationsResponse report);
}
