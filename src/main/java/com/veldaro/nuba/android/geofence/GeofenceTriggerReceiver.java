/*
 * Handles geofence transition broadcasts. Without stored credentials the trigger is only logged,
 * and an event with an error has its error message logged. Otherwise the triggering saved location
 * is looked up through GeofenceHelper; if none matches, or anything throws, a reminder for the
 * transition direction is sent instead of a check-in. A found location passes three helper checks,
 * any of which can end handling, before the intent is copied, tagged with a random flag and
 * started as GeofenceTriggerService, which repeats the lookup off the main thread.
 */
package com.veldaro.nuba.android.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.android.model.CheckType;
import com.veldaro.nuba.android.model.SavedLocation;
import com.veldaro.nuba.util.FormatUtils;
import com.veldaro.nuba.util.Logger;

import java.util.Date;
import java.util.Random;

public class GeofenceTriggerReceiver extends BroadcastReceiver {
    private static final String TAG = "LN_"+ GeofenceTriggerReceiver.class.getSimpleName();
    private GeofenceHelper helper = new GeofenceHelper();

    @Override
    public void onReceive(Context context, Intent intent) {
        final ApplicationSession session = (ApplicationSession) context.getApplicationContext();
        // Parsing runs before the credential check, so even ignored triggers are parsed.
        GeofencingEvent event = parseEvent(intent);
        GeofenceManager manager = session.getGeofenceManager();
        if (!ApplicationSession.getUserPrefs().hasCredentials()) {
            // ignore any triggers if we're not logged in.
            Logger.log(TAG, "Geofence Debug","Got geofence trigger, but not logged in!");
        } else if (event.hasError()) {
            String errorMsg = helper.getErrorMessage(session, event.getErrorCode());
            Log.e(TAG, errorMsg);
            Logger.log(TAG, "Geofence Debug",errorMsg);
        }
        else {
            try {
                SavedLocation trigLoc = helper.findTriggeringGeofence(TAG, event, manager);
                // No saved location matches the trigger, so only a reminder is sent; the log
                // records the transition, the first request id, the current location id and the
                // favourite count.
                if (trigLoc == null) {
                    Logger.log(TAG, "Geofence Debug","Sync Error! no GeofenceInfo for " +
                            helper.getTransitionName(event.getGeofenceTransition()) +
                            " event, reqID: " + (event.getTriggeringGeofences() != null &&
                            event.getTriggeringGeofences().size() > 0 ?
                            event.getTriggeringGeofences().get(0).getRequestId() :
                            "no trigger") +
                            ", current: " +(manager.getCurrentGeofence() != null ? manager.getCurrentGeofence().getLocationId() : "null") +
                            ", #favs:" + (manager.getFavourites() != null ? manager.getFavourites().size() : "null")
                            );
                        // Only an exit maps to OUT; enter, dwell and any other transition map to
                        // IN.
                        CheckType type = event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT ? CheckType.OUT : CheckType.IN;
                         helper.sendReminder(TAG, manager, context, type);
                } else if(!helper.shouldAlertOnTransition(TAG, session, manager, event, trigLoc)) {
                    return;
                } else if ((helper.handleGeofenceReminderOnEvent(TAG, context, manager, trigLoc))) {
                    return;
                } else if (helper.isRecentAutoCheckin(TAG, manager, trigLoc)) {
                    return;
                } else {
                    // The flag, from 0 to 9999, travels in the intent and is logged by both
                    // receiver and service so their log lines can be paired.
                    int flag = new Random().nextInt(10000);

                    Logger.log(TAG, "Geofence Debug", "Doing Auto"+(trigLoc.getType() == CheckType.OUT ? "OUT" : "IN")+". Sending to Service with flag " + flag + ", at " + FormatUtils.formatDate(new Date(),"HH:mm:ss"));
                    // Copying the intent keeps the geofencing extras, so the service can parse the
                    // same event again.
                    Intent svcIntent = new Intent(intent);
                    svcIntent.putExtra("flag", flag);
                    svcIntent.setClass(context, GeofenceTriggerService.class);
                    // From Android O a background app must start the service as a foreground
                    // service, and the service must then call startForeground within a short time.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        context.startForegroundService(svcIntent);
                    } else {
                        context.startService(svcIntent);
                    }
                }
            } catch (Exception e) {
                Logger.log(TAG, "Geofence Debug", "Error in GeofenceTrigger;onReceive;"+e.toString());
                // something went wrong. Regardless, make sure we send a reminder
                CheckType type = event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT ? CheckType.OUT : CheckType.IN;
                helper.sendReminder(TAG, manager, context, type);
            }
        }
    }

    GeofencingEvent parseEvent(Intent intent){
         return GeofencingEvent.fromIntent(intent);
    }
}
