/*
 * Fetches the check-in status with the given credentials and an optional account id. BaseRestTask
 * records the outcome and notifies the listener. doInBackground runs executeJob, then runJob, then
 * fetch, and the inherited onPostExecute delivers the result. LoginTask reuses this class with a
 * null account id.
 */
package com.veldaro.nuba.android.api;

import android.app.Activity;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.ResourceStrings;
import com.veldaro.nuba.android.model.CheckinStatus;
import com.veldaro.nuba.android.rest.NubaRestClient;
import com.veldaro.nuba.util.DialogUtil;

import java.lang.ref.WeakReference;

import org.springframework.http.ResponseEntity;

public class StatusTask extends BaseRestTask<CheckinStatus> {
    private static final String TAG = "LN_" + StatusTask.class.getSimpleName();
    private final String username;
    private final String password;
    /**
     * Weak so the task does not keep the activity alive. Protected so LoginTask can show its own
     * dialog.
     */
    protected WeakReference<Activity> activity;
    /**
     * Boxed so it can be null, which is what LoginTask passes.
     */
    private final Long accountId;


    public StatusTask(ApplicationSession session, Activity activity, TaskListener<CheckinStatus> callback, String username, String password, Long accountId) {
        super(session, callback);
        this.activity = new WeakReference<Activity>(activity);
        this.username = username;
        this.password = password;
        this.accountId = accountId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The constructor always sets the reference, but get() can still return null if the
        // activity has been collected.
        if (activity != null)
            DialogUtil.showProgress(activity.get(), ResourceStrings.getFetchDataHeader(), ResourceStrings.getFetchDataStatus(),
                    null);
    }

    protected Void executeJob(Object... args) {
        super.runJob(TAG, args);
        return null;
    }

    @Override
    ResponseEntity<CheckinStatus> fetch(Object... args) {
        NubaRestClient client = (NubaRestClient) args[0];
        String url = "https://service.example/rest/status";
        // The credentials and account id are handed to the client, which builds and sends the
        // request. runJob classifies any exception thrown here.
        return client.executeForEntity(url, CheckinStatus.class, username, password, accountId);
    }

    @Override protected Object doInBackground(Object[] objects) {
        return executeJob(objects);
    }
}
