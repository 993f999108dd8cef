/*
 * Fetches the user status list in the background and hands it to a UserStatusListener. The path is
 * doInBackground, executeJob, runSafely, runTask and then fetchItems, and a failure is turned into
 * response codes on a fresh UserStatusList. deliver dismisses a progress dialog before notifying
 * the listener, though this class does not show one itself.
 */
package com.veldaro.nuba.android.api;

import com.veldaro.nuba.android.model.ApiResponse;
import com.veldaro.nuba.android.model.UserStatusList;
import com.veldaro.nuba.android.rest.NubaRestClient;
import com.veldaro.nuba.util.DialogUtil;

import org.springframework.http.client.ClientHttpResponse;

/**
 * Fetch the user status list. If an exception occurs the UserStatusList
 * will have a responseCode set based on the exception.
 */
public class ListTask extends BaseResultTask {
    private static final String TAG = "LN_" + ListTask.class.getSimpleName();
    private final UserStatusListener listener;
    /**
     * Passed unchanged to fetchStatus; the client decides what it selects.
     */
    private final boolean forAll;

    public ListTask(UserStatusListener listener, boolean forAll) {
        this.listener = listener;
        this.forAll = forAll;
    }

    @Override
    public void handleError(ClientHttpResponse response) {
        super.handleError(response);
    }

    @Override
    public boolean hasError(ClientHttpResponse response) {
        return super.hasError(response);
    }


    protected UserStatusList executeJob(Object... args) {
        // The cast holds on both paths, because runSafely returns either the fresh default or
        // fetchItems' UserStatusList.
        return (UserStatusList) super.runSafely(new UserStatusList(), TAG, args);
    }


    UserStatusList fetchItems(Object... args) {
        NubaRestClient client = (NubaRestClient) args[0];
        // args[0] must be a NubaRestClient. A missing or wrong argument is reported as
        // SYSTEM_ERROR by runSafely.
        return client.fetchStatus(forAll);
    }

    protected void deliver(UserStatusList response) {
        // Called from onPostExecute for results and errors alike, so the dialog is always
        // dismissed first.
        DialogUtil.dismissDialog();
        listener.onResult(response);
    }

    @Override protected Object doInBackground(Object[] objects) {
        return executeJob(objects);
    }

    @Override protected void onPostExecute(Object object) {
        deliver((UserStatusList) object);
    }

    @Override ApiResponse runTask(Object[] params) throws Exception {
        return fetchItems(params);
    }
}
