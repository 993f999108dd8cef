/*
 * Static checks of device capabilities and settings: Play services, GL ES level, the Google Maps
 * app, Android version, airplane mode, location mode and mock locations. Several of them catch
 * exceptions and report false instead of throwing. showPlayServicesStatus turns the Play services
 * result into a message. Where Play services offers a resolution intent, it also shows a button
 * that fires that intent.
 */
package com.veldaro.nuba.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.veldaro.nuba.R;

public class DeviceChecks {

    private static final int GLES_VERSION = 0x00020000;

    /**
     * All three must hold, and && stops at the first failure, in the order Play services, GL ES,
     * Maps.
     */
    public static boolean isDeviceSupported(final Context appContext, final ActivityManager activityManager, PackageManager packageManager) {
        return isPlayServicesAvailable(appContext)
                && hasRequiredGlEs(activityManager)
                && isMapsInstalled(packageManager);
    }
    /**
     * Checks that the device supports OpenGL ES 2.0.
     */
    private static boolean hasRequiredGlEs(final ActivityManager activityManager) {
        // A plain numeric comparison against GLES_VERSION, so any reported value at or above it
        // passes.
        return activityManager
                .getDeviceConfigurationInfo()
                .reqGlEsVersion >= GLES_VERSION;
    }
    /**
     * Checks whether the Google Maps app is installed.
     */
    private static boolean isMapsInstalled(final PackageManager packageManager) {
        boolean installed;
        try {
            // Flag 0 asks for no extra info; a NameNotFoundException for the package name means
            // Maps is not installed.
            packageManager.getApplicationInfo("com.google.android.apps.maps", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
    public static boolean isPlayServicesAvailable(final Context appContext) {
        boolean playServices = false;
        try {
            // Only ConnectionResult.SUCCESS counts; any other result code, or an exception, yields
            // false.
            final int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext);
            if (result == ConnectionResult.SUCCESS) {
                playServices = true;
            }
        }
        catch (Exception e) {
            playServices = false;
        }
        return playServices;
    }

    public static boolean isNougatOrLater() {
        boolean isNougat = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                isNougat = true;
            }
        }
        catch (Exception e) {
            isNougat = false;
        }
        return isNougat;
    }

    /**
     * Airplane mode is checked first and takes priority over the location-mode message, and
     * overrideLocationModeCheck skips only the second check. Without an activity, no dialog is
     * shown but the result is the same; a title of 0 or below uses the default positioning header.
     */
    public static boolean checkLocationEnabled(Context appContext, Activity activity, int dialogTitleRes,
                                               boolean overrideLocationModeCheck){
        if (DeviceChecks.isAirplaneModeOn(appContext)){
            if (activity != null) {
                DialogUtil.showDialog(activity,
                        (dialogTitleRes <= 0) ? R.string.header_positioning : dialogTitleRes,
                        R.string.system_airplanemode);
            }
            return false;
        }
        else if (! overrideLocationModeCheck && ! isLocationModeOn(appContext)){
            if (activity != null) {
                DialogUtil.showDialog(activity,
                        (dialogTitleRes <= 0) ? R.string.header_positioning : dialogTitleRes,
                        R.string.error_positioning_notturnedon);
            }
            return false;
        }
        return true;
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isAirplaneModeOn(Context context) {
        try {
            // Below JELLY_BEAN_MR1 the flag lives in Settings.System, and from that version on in
            // Settings.Global. A missing setting reads as 0 (off), and any exception returns
            // false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return Settings.System.getInt(context.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0) != 0;
            } else {
                return Settings.Global.getInt(context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            }
        }
        catch (Exception e){
            return false;
        }
    }

    private static boolean isLocationModeOn(Context context){
        int locationMode;

        try {
            // A failed read sets 0, which equals LOCATION_MODE_OFF, so an unreadable setting
            // counts as location off.
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        }
        catch (Exception e) {
            e.printStackTrace();
            locationMode = 0;
        }

        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    public static boolean isMockLocation(Location location, ContentResolver contentResolver) {
        // Before Android M the system mock-location setting also counts. From M on, only the
        // Location's own mock-provider flag is consulted, and a null location gives false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (contentResolver != null && isMockLocationSetting(contentResolver)) {
                return true;
            }
        }
        if (location != null) {
            return location.isFromMockProvider();
        }
        return false;
    }

    private static boolean isMockLocationSetting(ContentResolver contentResolver) {
        String mockSetting = Settings.Secure.getString(contentResolver, "mock_location");
        // Only the exact string "1" counts as enabled.
        return (mockSetting.equals("1"));
    }

    /** GPlayStatus - Logging and UI updates */
    public static void showPlayServicesStatus(String LOG_TAG, final Context appContext, Button button, TextView textView) {
        String playMessage;
        int playstatuscode = -1;

        final GoogleApiAvailability playStatus = GoogleApiAvailability.getInstance();
        playstatuscode = playStatus.isGooglePlayServicesAvailable(appContext);
        Log.d(LOG_TAG, "playstatuscode: " + playstatuscode);

        boolean hasMaps = isMapsInstalled(appContext.getPackageManager());
        PendingIntent actionIntent = null;

        if (!hasMaps) {
            textView.setText(R.string.system_mapsNotInstalled);
        } else if (playstatuscode == ConnectionResult.SERVICE_MISSING) {
            playMessage = appContext.getString(R.string.system_playInstallOrUpdateNeeded, appContext.getString(R.string.system_install));
            textView.setText(playMessage);
            button.setText(R.string.system_install);
            actionIntent = playStatus.getErrorResolutionPendingIntent(appContext, playstatuscode, 0);
        } else if (playstatuscode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            playMessage = appContext.getString(R.string.system_playInstallOrUpdateNeeded, appContext.getString(R.string.action_update));
            textView.setText(playMessage);
            button.setText(R.string.action_update);
            actionIntent = playStatus.getErrorResolutionPendingIntent(appContext, playstatuscode, 0);
        } else if (playstatuscode == ConnectionResult.SERVICE_DISABLED) {
            textView.setText(R.string.system_googlePlayDisabled);
            button.setText(R.string.action_goto_settings);
            actionIntent = playStatus.getErrorResolutionPendingIntent(appContext, playstatuscode, 0);
        } else {
            playMessage = appContext.getString(R.string.system_playNotSupported);
            textView.setText(playMessage);
            button.setVisibility(View.INVISIBLE);
        }
        // With no intent (including the Maps-missing case) the button is hidden; otherwise a click
        // sends the intent and a cancelled intent is ignored.
        if (actionIntent == null) {
            button.setVisibility(View.INVISIBLE);
        } else {
            button.setVisibility(View.VISIBLE);

            final PendingIntent pi = actionIntent;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        pi.send();
                    } catch (PendingIntent.CanceledException e) {
                        // ignore
                    }
                }
            });
        }
    }
}
