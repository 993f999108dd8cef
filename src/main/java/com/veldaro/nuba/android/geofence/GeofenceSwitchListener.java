/*
 * Handles a settings switch for the location-based reminder feature. Each change is mapped to a
 * ReminderMode and refused while location permission is missing, unless the mode is OFF; otherwise
 * it is written to the activity's local store under the listener's preference key. After storing,
 * it shows an explanatory dialog for REMINDER or AUTO, built from the string resources given at
 * construction. It also posts a CONFIG status event on the event bus when the feature is switched
 * on or off.
 */
package com.veldaro.nuba.android.geofence;

import android.text.SpannableString;
import android.text.TextUtils;

import androidx.preference.Preference;

import com.veldaro.nuba.NubaMainTabActivity;
import com.veldaro.nuba.R;
import com.veldaro.nuba.android.event.EventBusHelper;
import com.veldaro.nuba.android.event.StatusHolder;
import com.veldaro.nuba.android.permission.PermissionUtils;
import com.veldaro.nuba.android.model.PushType;
import com.veldaro.nuba.android.model.ReminderMode;
import com.veldaro.nuba.util.DialogUtil;
import com.veldaro.nuba.util.Logger;

public class GeofenceSwitchListener implements Preference.OnPreferenceChangeListener {
    private static final String TAG = "LN_" + GeofenceSwitchListener.class.getSimpleName();

    /**
     * The activity supplies the local store, the permission checks, the strings and the dialog
     * host.
     */
    private final NubaMainTabActivity activity;
    private final String preferenceKey;
    /**
     * Resource ids for the dialog titles and texts: one pair for REMINDER, one for AUTO.
     */
    private final int reminderTitleRes;
    private final int reminderTextRes;
    private final int autoTitleRes;
    private final int autoTextRes;

    public GeofenceSwitchListener(
            final NubaMainTabActivity activity,
            final String preferenceKey,
            final int reminderTitleRes,
            final int reminderTextRes,
            final int autoTitleRes,
            final int autoTextRes
    ) {
        this.activity = activity;
        this.preferenceKey = preferenceKey;
        this.reminderTitleRes = reminderTitleRes;
        this.reminderTextRes = reminderTextRes;
        this.autoTitleRes = autoTitleRes;
        this.autoTextRes = autoTextRes;
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        final ReminderMode newMode = toMode(newValue);
        Logger.log(TAG, "onPreferenceChange;" + preference.getKey() + ";" + newMode);

        // Returning false tells the Preference framework to keep its old value, so the switch
        // stays where it was and nothing is stored while the permission request runs.
        if ((newMode != ReminderMode.OFF) && !PermissionUtils.hasLocationPermission(activity)) {
            // request location permission
            PermissionUtils.requestLocationPermission(activity, null, 0);
            return false;
        }
        // The old value is read before it is overwritten so the change can be classified below.
        final int oldVal = activity.getLocalStore().getInt(preferenceKey);
        activity.getLocalStore().setInt(preferenceKey, newMode.getVal());
        applyMode(newMode);

        // notify about the configuration change when the feature is switched on or off
        if (oldVal == 0 || newMode.getVal() == 0) {
            // Only a change from or to stored value 0 posts the event; switching between two
            // non-zero modes stores the value and shows a dialog but posts nothing.
            EventBusHelper.getInstance().post(new StatusHolder(PushType.CONFIG, false));
        }

        return true;
    }

    private ReminderMode toMode(final Object newVal) {
        return ReminderMode.fromValue(newVal);
    }

    /**
     * Only REMINDER and AUTO show a dialog; any other mode, such as OFF, shows nothing.
     */
    private void applyMode(final ReminderMode reminderMode) {
        switch (reminderMode) {
            case REMINDER:
                DialogUtil.showDialog(this.activity, reminderTitleRes, buildMessage(reminderTextRes));
                break;
            case AUTO:
                DialogUtil.showDialog(this.activity, autoTitleRes, buildMessage(autoTextRes));
                break;
            default:
                break;
        }
    }

    private CharSequence buildMessage(final int resId) {
        // The message is the mode's text followed directly by the shared location info text, then
        // a blank line, then the suffix. getText keeps any styling in the suffix resource and
        // TextUtils.concat carries it into the result, while the first two parts are plain
        // strings.
        return TextUtils.concat(this.activity.getString(resId) + this.activity.getString(R.string.geofenceLocationInfo), "\n\n", new SpannableString(this.activity.getText(R.string.geoFunctionSwitchedOnSuffix)));
    }
}
