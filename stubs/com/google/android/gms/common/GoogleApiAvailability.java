// Stand-in for Google Play services' GoogleApiAvailability: answers with the real ConnectionResult
// codes. Play services count as available (SUCCESS), as on a device that has them; a test sets
// another code for its application with setAvailability(context, ConnectionResult.SERVICE_MISSING),
// which a new application (the next test) no longer sees.
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static Context application;
    private static int availability;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Sets the code that isGooglePlayServicesAvailable answers from now on to this application. */
    public static synchronized void setAvailability(Context context, int connectionResult) {
        application = context.getApplicationContext();
        availability = connectionResult;
    }

    public synchronized int isGooglePlayServicesAvailable(Context context) {
        // Unlike Play services, which inspects the installed Google Play services package, this
        // answers SUCCESS for any other application.
        return context.getApplicationContext() == application ? availability : ConnectionResult.SUCCESS;
    }

    /**
     * Missing or outdated Play services are resolved in the app store, disabled ones in their
     * settings page; other codes have no resolution.
     */
    public PendingIntent getErrorResolutionPendingIntent(Context context, int errorCode, int requestCode) {
        Intent intent;
        if (errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PLAY_SERVICES_PACKAGE));
        } else if (errorCode == ConnectionResult.SERVICE_DISABLED) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", PLAY_SERVICES_PACKAGE, null));
        } else {
            return null;
        }
        return PendingIntent.getActivity(context, requestCode, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
    }
}
