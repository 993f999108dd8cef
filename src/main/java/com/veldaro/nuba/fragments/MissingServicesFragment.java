/*
 * Shows the Google Play services status screen. Views are bound once in onActivityCreated, and
 * each onResume passes the button and text to DeviceChecks.showPlayServicesStatus. The status is
 * therefore checked again whenever the screen returns to the foreground.
 */
package com.veldaro.nuba.fragments;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.veldaro.nuba.R;
import com.veldaro.nuba.util.DeviceChecks;

public class MissingServicesFragment extends BaseFragment {

    /**
     * Built from the class's simple name with the LN_ prefix used by the other log tags here.
     */
    private static final String logTag = "LN_" + MissingServicesFragment.class.getSimpleName();

    private Button servicesButton;
    private TextView servicesText;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(logTag, "onactivitycreated");
        bindViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        DeviceChecks.showPlayServicesStatus(logTag, getAppContext(), servicesButton, servicesText);
    }

    private void bindViews() {
        servicesButton = (Button) getView().findViewById(
                R.id.missingServicesButton);
        servicesText = (TextView) getView().findViewById(R.id.missingServicesText);
    }

    @Override
    int getLayoutId() {
        return R.layout.missinggoogleplayservices;
    }

}
