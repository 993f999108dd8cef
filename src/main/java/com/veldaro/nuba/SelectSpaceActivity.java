/*
 * Lists the stored spaces and lets the user tap one, then confirm it with the choose button;
 * outside the login flow a confirmation dialog comes first. A space that differs from the current
 * one is saved in the space manager and sent on to the next screen, while cancelling or choosing
 * the current space opens the next screen without one. The reload button runs a LoginTask whose
 * outcome comes back through onSuccess or onError. The login flow, read from "sst" on each resume,
 * hides the bottom layout, skips the confirmation and picks different target screens.
 */
package com.veldaro.nuba;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.veldaro.nuba.android.api.LoginTask;
import com.veldaro.nuba.android.api.TaskListener;
import com.veldaro.nuba.android.model.CheckinStatus;
import com.veldaro.nuba.android.model.NamedEntity;
import com.veldaro.nuba.android.model.RestResponse;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.ui.LedgerOptionAdapter;
import com.veldaro.nuba.util.DialogUtil;
import com.veldaro.nuba.util.ErrorDialogs;
import com.veldaro.nuba.util.Logger;
import com.veldaro.nuba.util.ViewInflater;

/**
 * The user picks a space from the stored spaces, either during login ("sst" is "login") or from the
 * app. A chosen space reaches NubaMainTabActivity as the "iselS" extra.
 */
public class SelectSpaceActivity extends BaseActivity implements TaskListener<CheckinStatus> {

    private Button rightButton;
    private Button leftButton;
    private Button reloadButton;

    //views
    private LinearLayout bottomLayout;
    /**
     * The same object as getApplication(), cast once. It supplies the spaces, the space manager
     * and the login credentials.
     */
    private ApplicationSession application;
    private LedgerOptionAdapter adapter;
    private ListView selectList;
    /**
     * Set by tapping a row and reset by clearSelection. While it is null, the choose button only
     * shows the must-choose dialog.
     */
    private NamedEntity selectedSpace;
    private String startSource = null;

    private static final String logTag = "LN_" + SelectSpaceActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (ApplicationSession) getApplication();
        setupViews();
        bindListeners();
    }

    private void setupViews() {
        setContentView(R.layout.select_space_from_list_layout);
        rightButton = (Button) findViewById(R.id.rightButton);
        rightButton.setText(R.string.action_choose);
        leftButton = (Button) findViewById(R.id.leftButton);
        reloadButton = (Button) findViewById(R.id.reloadButton);
        selectList = (ListView) findViewById(R.id.selectList);

        // bottom layout handled by onresume
        Button centerButton = (Button) findViewById(R.id.centerButton);
        centerButton.setVisibility(View.INVISIBLE);
        
        bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        // The row layout is picked from the check-in state once, when the activity is created.
        adapter = new LedgerOptionAdapter(getApplicationContext(), application.isCheckedIn() ? R.layout.select_from_list_checkedin_row_layout : R.layout.select_from_list_row_layout);
        selectList.setAdapter(adapter);

        ViewInflater.applyCheckinColor(this, getAppSession().isCheckedIn());
    }

    @Override
    public void onResume() {
        super.onResume();
        startSource = getIntent().getStringExtra("sst");

        // In the login flow the bottom layout is hidden; in any other flow it is shown.
        if(isLoginFlow()) {
            bottomLayout.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
        }

        // The list reloads from the stored spaces on every resume.
        adapter.setItems(application.getSpaces());
    }

    private void bindListeners() {
        leftButton.setOnClickListener(v -> cancelSelection(v));
        selectList.setOnItemClickListener((parent, v, position, id) -> selectItem(parent, v, position, id));
        rightButton.setOnClickListener(v -> onSwitchClick(v));
        reloadButton.setOnClickListener(v -> onReloadClick(v));
    }

    private void cancelSelection(View v) {
        clearSelection();
        openNextScreen(null);
    }

    private void selectItem(AdapterView<?> parent, View v, int position, long id) {
        selectedSpace = (NamedEntity) parent.getItemAtPosition(position);
    }

    private void onSwitchClick(View v) {

        // With a space selected, the login flow switches at once and any other flow asks for
        // confirmation first.
        if (selectedSpace == null) {
            DialogUtil.showDialog(SelectSpaceActivity.this, R.string.switch_header, R.string.switch_mustChooseText);
        } else {
            // show confirmation dialog and then invoke onclick handler:
            if (isLoginFlow()) {
                switchSpace();
            } else {
                DialogUtil.showConfirmation(SelectSpaceActivity.this, R.string.switch_confirmation, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchSpace();
                    }
                });
            }
        }
    }

    private void onReloadClick(View v) {
        loadSpaces();
    }

    private void switchSpace() {

        NamedEntity currentSpace = application.getSpaceManager().getSelectedSpace();

        // A switch happens when there is no current space or when the ids differ by equals.
        // Example: current id 5 and selected id 7 store 7 and open the next screen with it;
        // selecting 5 opens the next screen with no space.
        if (currentSpace == null || selectedSpace != null && !currentSpace.getId().equals(selectedSpace.getId())) {

            application.getSpaceManager().setSelectedSpace(selectedSpace);
            openNextScreen(selectedSpace);

        } else {
            Logger.log(logTag, "checkSpaceSwitch;" + selectedSpace + " was same as current, nothing to do.");
            openNextScreen(null);
        }
        // The selection is cleared in both branches, so the next choice must start from a fresh
        // tap.
        clearSelection();
    }

    private void clearSelection() {
        selectList.clearChoices();
        selectedSpace = null;
    }

    private void loadSpaces() {
        // The task runs with the stored user name and token, and reports back to this activity.
        new LoginTask(getAppSession(), this, SelectSpaceActivity.this, application.getUserName(), application.getUserToken()).execute(application.getRestClient());

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_right);
    }

    private void openNextScreen(NamedEntity space) {
        Intent intent = new Intent();

        // open next intent using application context. avoid view leak.
        if (space != null) {
            intent.putExtra("iselS", space.getId());
            // clearUserIfChanged is called only in the login flow. When it returns true the terms
            // screen opens; otherwise the main tab screen receives the chosen id.
            intent.setClass(getApplicationContext(), isLoginFlow() && application.clearUserIfChanged() ? TermsActivity.class : NubaMainTabActivity.class);
        } else {
            // With no space chosen, the login flow goes back to LoginActivity and any other flow
            // returns to the main tabs.
            intent.setClass(getApplicationContext(), isLoginFlow() ? LoginActivity.class : NubaMainTabActivity.class);
        }

        startActivity(intent);

        // A chosen space slides forward to the left; cancelling slides back to the right.
        if (space != null) {
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
        } else {
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
        }
    }

    private boolean isLoginFlow() {
        return startSource != null && startSource.equals("login");
    }

    @Override
    public void onSuccess(ResponseCode responseCode, CheckinStatus checkinStatus, String message) {
        Logger.log(logTag, "success " + checkinStatus);

        // post a message and go back to the main tab screen.
        DialogUtil.showDialog(SelectSpaceActivity.this, R.string.switch_header, getString(R.string.switch_nolongerMultiple), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
                openNextScreen(null);
            }
        });
    }

    @Override
    public void onError(ResponseCode responseCode, String message, RestResponse restResponse) {
        DialogUtil.dismissDialog();

        // If handleResponse returns true, the list is reloaded from the stored spaces; otherwise
        // an error dialog with the switch header is shown.
        if (application.handleResponse(responseCode, restResponse)) {
            adapter.setItems(application.getSpaces());
            adapter.notifyDataSetChanged();

        } else {
            ErrorDialogs.showErrorDialog(SelectSpaceActivity.this, responseCode, null, R.string.switch_header, message, null, null, null, null);
        }
    }
}
