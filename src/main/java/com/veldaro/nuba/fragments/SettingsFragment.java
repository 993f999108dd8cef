/*
 * Loads the preference tree from R.xml.preferences and wires each entry. The host activity is
 * taken as NubaMainTabActivity. Each geofence key gets a GeofenceSwitchListener with the header
 * and text resources of its two modes. The notification switch is seeded from the activity's local
 * store and writes back to it on change.
 */
package com.veldaro.nuba.fragments;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.veldaro.nuba.NubaMainTabActivity;
import com.veldaro.nuba.R;
import com.veldaro.nuba.android.geofence.GeofenceSwitchListener;
import com.veldaro.nuba.android.notification.NotificationHandler;

/**
 * Settings tab: the geofence modes for arriving (check-in reminder or automatic check-in) and for
 * leaving (check-out alert or automatic check-out), and the status notification while checked
 * in, shown or removed at once. Each value is kept in the user's UserPreferences.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // Requires the fragment to be hosted by NubaMainTabActivity; any other host fails here
        // with ClassCastException.
        final NubaMainTabActivity activity = (NubaMainTabActivity) getActivity();

        // findPreference returns null when the key is not in the XML, and this call would then
        // throw NullPointerException.
        findPreference("geofencein").setOnPreferenceChangeListener(new GeofenceSwitchListener(activity, "geofencein",
                R.string.settings_inReminderHeader, R.string.settings_inReminderText,
                R.string.settings_inAutoHeader, R.string.settings_inAutoText));
        findPreference("geofenceout").setOnPreferenceChangeListener(new GeofenceSwitchListener(activity, "geofenceout",
                R.string.settings_outAlertHeader, R.string.settings_outAlertText,
                R.string.settings_outAutoHeader, R.string.settings_outAutoText));

        SwitchPreference notification = findPreference("showCheckedInIcon");
        // The switch state comes from the local store each time the screen is created.
        notification.setChecked(activity.getLocalStore().isShowCheckedInIcon());
        notification.setOnPreferenceChangeListener((preference, value) -> {
            // The store is updated before the notification is refreshed.
            activity.getLocalStore().setShowCheckedInIcon((Boolean) value);
            new NotificationHandler().showStatusNotification(activity.getAppSession());
            // Returning true lets the switch take the new state.
            return true;
        });
    }
}
