/*
 * Fetches work statistics through the REST client given as the first argument. It then dismisses
 * the dialog and passes the statistics to a ResultListener.
 */
package com.veldaro.nuba.android.api;

import com.veldaro.nuba.android.model.WorkStatsResponse;
import com.veldaro.nuba.android.rest.NubaRestClient;
import com.veldaro.nuba.util.DialogUtil;

public class ReportTask extends BaseResultTask {

    private static final String TAG = "LN_" + ReportTask.class.getSimpleName();
    private final ResultListener listener;

    public ReportTask(ResultListener listener) {
        this.listener = listener;
    }

    protected WorkStatsResponse runReport(Object... args) {
        // runSafely receives an empty WorkStatsResponse along with the tag and arguments. Its
        // return value is cast back, so it must be a WorkStatsResponse or null.
        return (WorkStatsResponse) super.runSafely(new WorkStatsResponse(), TAG, args);
    }

    @Override
    WorkStatsResponse runTask(Object... args) {
        return ((NubaRestClient) args[0]).fetchReports();
    }

    protected void deliverReport(WorkStatsResponse response) {
        DialogUtil.dismissDialog();
        // The listener gets exactly what doInBackground returned, including null.
        listener.onResult(response);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return runReport(objects);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverReport((WorkStatsResponse) result);
    }
}
