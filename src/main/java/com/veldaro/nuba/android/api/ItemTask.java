/*
 * Fetches the schedule in the background and hands the result to an ItemCallback when the task
 * finishes. doInBackground goes through executeJob and runSafely, which calls runTask and then
 * loadItem. A failure yields a fresh ScheduleResponse carrying an error code instead of
 * propagating an exception. No progress dialog is involved.
 */
package com.veldaro.nuba.android.api;

import com.veldaro.nuba.android.model.ApiResponse;
import com.veldaro.nuba.android.model.ScheduleResponse;
import com.veldaro.nuba.android.rest.NubaRestClient;

import org.springframework.http.client.ClientHttpResponse;

/**
 * Fetch the schedule. If an exception occurs the ScheduleResponse
 * will have a responseCode set based on the exception.
 */
public class ItemTask extends BaseResultTask {
    private static final String TAG = "LN_" + ItemTask.class.getSimpleName();
    private final ItemCallback callback;

    public ItemTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleError(ClientHttpResponse response) {
        // Only delegates. The inherited handler does nothing and flags every response as an error.
        super.handleError(response);
    }

    @Override
    public boolean hasError(ClientHttpResponse response) {
        return super.hasError(response);
    }


    protected ScheduleResponse executeJob(Object... args) {
        // The cast holds on both paths, because the default is a ScheduleResponse and runTask
        // returns loadItem's ScheduleResponse.
        return (ScheduleResponse) super.runSafely(new ScheduleResponse(), TAG, args);
    }


    ScheduleResponse loadItem(Object... args) {
        // The first argument must be a NubaRestClient. Otherwise the cast fails and runSafely
        // turns the failure into SYSTEM_ERROR.
        NubaRestClient client = (NubaRestClient) args[0];
        return client.fetchSchedule();
    }

    protected void deliver(ScheduleResponse response) {
        callback.onItem(response);
    }

    @Override protected Object doInBackground(Object[] objects) {
        return executeJob(objects);
    }

    @Override protected void onPostExecute(Object object) {
        // Runs on completion and passes results and errors alike to the callback.
        deliver((ScheduleResponse) object);
    }

    @Override ApiResponse runTask(Object[] params) throws Exception {
        return loadItem(params);
    }
}
