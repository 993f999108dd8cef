/*
 * Decides whether a geofence transition should raise a reminder and builds the texts and requests
 * the geofence service registers and posts. findTriggeringGeofence turns an event into a stored
 * SavedLocation, which shouldAlertOnTransition and handleGeofenceReminderOnEvent take as input.
 * shouldAlertOnTransition filters out errors, very young geofences, wrong directions and repeat
 * alerts, and persists each accepted alert time through the GeofenceManager. The class holds only
 * constants, so all shared state (current geofence, alert and auto-check-in times) is read and
 * written through the manager.
 */
package com.veldaro.nuba.android.geofence;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.R;
import com.veldaro.nuba.android.model.CheckType;
import com.veldaro.nuba.android.model.Place;
import com.veldaro.nuba.android.model.ReminderMode;
import com.veldaro.nuba.android.model.SavedLocation;
import com.veldaro.nuba.android.notification.NotificationHandler;
import com.veldaro.nuba.util.Logger;

import java.util.List;

class GeofenceHelper {

    /**
     * Minimum gap between two accepted alerts, 1,200,000 ms; compared against now minus the alert
     * time the manager last stored.
     */
    private static final Long ALERT_INTERVAL_MS = 20 * 60 * 1000L; // 20m

    /**
     * Transitions arriving within 60,000 ms of the geofence's creation time are dropped in
     * shouldAlertOnTransition.
     */
    private static final Long CREATION_GRACE_MS = 60 * 1000L; // one min

    /**
     * Window of 600,000 ms after an automatic check-in during which isRecentAutoCheckin reports
     * true.
     */
    private static final Long AUTO_IN_WINDOW_MS = 10 * 60 * 1000L; // 10 minutes

    /**
     * Maps the three known geofence status codes to localized texts; any other code is passed as
     * the format argument of the generic unknown-error string.
     */
    String getErrorMessage(final Context ctx, final int errorCode) {
        switch (errorCode) {

            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return ctx.getString(R.string.error_geofence_not_available);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return ctx.getString(R.string.error_geofence_too_many_geofences);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return ctx.getString(R.string.error_geofence_too_many_pending_intents);
            default:
                return ctx.getString(R.string.error_geofence_unknown, errorCode);
        }
    }

    /**
     * True only when current belongs to the current check-in status and the last known place has
     * exactly equal latitude and longitude and a getS() equal to the saved accuracy after
     * intValue(); the service uses this to skip re-adding an unchanged geofence.
     */
    boolean isCurrentGeofenceMatching(final String logTag, final ApplicationSession ctx,
                                               final SavedLocation current) {

        if(current == null){
            return false;
        }
        if(!ctx.getCurrentStatus().isForCurrent(current)){
            return false;
        }

        final Place currentSpace = ctx.getLastLocation();
        // Latitude and longitude are compared with equals, so any difference, however small,
        // counts as a new position.
        if(currentSpace != null &&
                currentSpace.getLat().equals(current.getLat()) &&
                currentSpace.getLon().equals(current.getLon()) &&
                currentSpace.getS() == current.getLocationAccuracy().intValue()){
            return true;
        }

        return false;
    }

    /**
     * Returns true only if the event has no error, geofenceInfo is non-null, the geofence is at
     * least a minute old, the transition direction matches its type and the last alert was more
     * than 20 minutes ago; any exception is logged and yields false.
     */
    boolean shouldAlertOnTransition(final String logTag,
                                    final Context ctx,
                                    final GeofenceManager manager,
                                    final GeofencingEvent event,
                                    final SavedLocation geofenceInfo
    ){
        try {
            if (event.hasError()) {
                Logger.logDebug(logTag, "Geofence Debug",
                        getErrorMessage(ctx, event.getErrorCode()));
                return false;
            }


            // Get the transition type.
            int geofenceTransition = event.getGeofenceTransition();



            if (geofenceInfo == null) {
                Logger.logDebug(logTag, "Geofence Debug",
                        "ERROR!! Current geofence null for geofence transition! " + event.toString());
                return false;
            }

            // Check to see if coming back to current geofence matches geofence Info requested.
            // Throttle notifications so we do not send repeat alerts within some minimum interval.
            final long lastAlertTime = manager.getLastAlertTime();
            // Example: created at t and triggered at t+30 s gives elapsedSinceCreation 30,000 <
            // 60,000, so false; a matching transition 15 minutes after the last alert gives
            // 900,000, not above 1,200,000, so it is logged and false.
            long now = System.currentTimeMillis();
            long lastAlertInterval =   now - lastAlertTime;
            long elapsedSinceCreation =  now - geofenceInfo.getCreationTime();
            Location triggerLoc = event.getTriggeringLocation();
             // The grace check runs before the direction check, so a young geofence is dropped
             // whatever its transition.
             if(elapsedSinceCreation < CREATION_GRACE_MS){
                Logger.logDebug(logTag, "Geofence Debug",
                        "elapsedSinceCreation;" + elapsedSinceCreation + ";less than;" +
                                CREATION_GRACE_MS + ";exiting");
                return false;
            }


            if (matchesTransition(geofenceTransition, geofenceInfo.getType())) {
                if(lastAlertInterval > ALERT_INTERVAL_MS) {
                    NotificationHandler.showDebugNotification(ctx, "Geofence Debug",
                            "Got geofence alert, starting process. Have geolocation? " +
                                    ((triggerLoc == null) ? "no." : "yes."));
                        // Storing now is what throttles the next call; it is written before
                        // returning true, so a later failure in the reminder still counts as an
                        // alert.
                        manager.setLastAlert(now);
                    return true;
                } else {
                    Logger.logDebug(logTag, "Geofence Debug",
                            "lastAlertInterval;" + lastAlertInterval + ";less than;" +
                                    ALERT_INTERVAL_MS + ";exiting");

                }

            } else {
                Logger.logDebug(logTag, "Geofence Debug",
                        "transitionType;" + getTransitionName(geofenceTransition) + ";not for type;" +
                                geofenceInfo.getType() + ";exiting");
            }
        } catch (Exception e) {
            Log.e(logTag, "onReceive;" + e.getMessage(), e);
        }


        return false;
    }


    /**
     * Returns false only when the reminder mode for the geofence's direction is AUTO; otherwise it
     * builds a header and message and posts them, returning true even when that posting threw, in
     * which case the error is shown as a debug notification.
     */
    boolean handleGeofenceReminderOnEvent(final String logTag, final Context ctx,
                               final GeofenceManager manager,
                               final SavedLocation geofenceInfo){
        Log.d(logTag, "checkHandleGeofenceReminderOnEvent");

        try {
            final CheckType notifyType = geofenceInfo.getType();

            if (notifyType == CheckType.IN) {
                if (ApplicationSession.getDataStore().getGeofenceIn() == ReminderMode.AUTO) {
                    return false;
                }

            } else if (notifyType == CheckType.OUT) {
                if (ApplicationSession.getDataStore().getGeofenceOut() == ReminderMode.AUTO) {
                    return false;
                }
            }

            final String placeName = geofenceInfo.getName();

            // OUT picks the checkout strings; every other type, IN included, picks the checkin
            // strings.
            String header = (notifyType == CheckType.OUT) ? ctx.getString(R.string.checkoutReminderAlertHeader) :
                    ctx.getString(R.string.checkinReminderAlertHeader);

            final String msg = notifyType == CheckType.OUT ? ctx.getString(R.string.checkoutReminderAlertMessage,
                    placeName) :
                    ctx.getString(R.string.checkinReminderAlertMessage, placeName);
            sendNotification(logTag, ctx, manager, notifyType, header, msg);
        } catch (Exception e) {
            NotificationHandler.showDebugNotification(ctx, "Geofence Debug",
                    "OnStartCommand;Something went wrong: " + e.toString());
            Log.e(logTag, "checkHandleGeofenceReminderOnEvent;" + e.toString());
        }
        return true;
    }

    /**
     * Only IN geofences can be suppressed; a stored auto check-in time of zero or less means none
     * is recorded. Example: an auto check-in 4 minutes ago gives 240,000 < 600,000, so true.
     */
    boolean isRecentAutoCheckin(final String logTag, final GeofenceManager manager, final SavedLocation geofenceInfo){
        if(geofenceInfo.getType() == CheckType.IN){
            long lastAutoIn = manager.getLastAutoInTime();
            //if there was a recent autocheckin, skip the alert
            if (lastAutoIn > 0) {
                long lastAutoInInterval =  System.currentTimeMillis() - lastAutoIn;

                if (lastAutoInInterval < AUTO_IN_WINDOW_MS) {
                    Logger.logDebug(logTag, "Geofence Debug",
                            "lastAutoInTime at location " + manager.getLastAutoInLocation() + ";elapsed;" +
                                    lastAutoInInterval + ";less than;" + AUTO_IN_WINDOW_MS + ";exiting");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the first triggering geofence is used, looked up by its request id; null when the event
     * lists none or the manager knows no geofence for that id.
     */
    public SavedLocation findTriggeringGeofence(final String logTag, final GeofencingEvent event, final GeofenceManager manager){
        final List<Geofence> triggeringGeofences = event.getTriggeringGeofences();

        if(triggeringGeofences ==  null || triggeringGeofences.size() < 1){
            Logger.logDebug(logTag, "Geofence Debug","no triggering geofence in event.");
            return null;
        }

        SavedLocation geofence = manager.getGeofenceById(triggeringGeofences.get(0).getRequestId());

        if(geofence == null){
            Logger.logDebug(logTag, "Geofence Debug",
                    "could not find current or fav geofence for request id " +
                            (triggeringGeofences.get(0).getRequestId()) + ".");
        }
        return geofence;
    }


    /**
     * An initial trigger of 0 asks for no enter, exit or dwell event at registration, so only
     * later transitions fire.
     */
    GeofencingRequest buildRequest(final Geofence geofenceRequest){
        return new GeofencingRequest.Builder().setInitialTrigger(0)
                .addGeofence(geofenceRequest).build();
    }

    /**
     * ENTER pairs only with IN and EXIT only with OUT; dwell or any other transition never
     * matches.
     */
    private boolean matchesTransition(final int actualTransition, final CheckType ourType){
        return (actualTransition == Geofence.GEOFENCE_TRANSITION_ENTER && ourType == CheckType.IN) ||
                (actualTransition == Geofence.GEOFENCE_TRANSITION_EXIT && ourType == CheckType.OUT);
    }

    /**
     * Skips silently when header or msg is null; the reminder carries the location id of the
     * manager's current geofence, not of the caller's, so getCurrentGeofence() must be non-null
     * here.
     */
    public void sendNotification(String logTag, Context ctx, GeofenceManager manager,
                                          CheckType notifyType, String header, String msg){
        if(header == null || msg == null){
            return;
        }
        NotificationHandler.showReminderNotification(ctx, notifyType, header, msg,
                manager.getCurrentGeofence().getLocationId());
    }



    /**
     * baseStr is a format resource: its first argument is automaticCheckinTo or
     * automaticCheckoutFrom filled with the place name, and with the snippet flag a second
     * argument autoCheckin or autoCheckout is added; any type other than IN takes the checkout
     * variants.
     */
    String getCheckinMessage(final Context ctx, final int baseStr, final SavedLocation geofenceInfo,
                                            final boolean includeAutoCheckinSnippet){

        if(includeAutoCheckinSnippet){
            return ctx.getString(
                    baseStr,
                    ctx.getString(geofenceInfo.getType() == CheckType.IN ?
                            R.string.automaticCheckinTo : R.string.automaticCheckoutFrom,
                            geofenceInfo.getName()),
                    ctx.getString(geofenceInfo.getType() == CheckType.IN ?
                            R.string.autoCheckin : R.string.autoCheckout));

        }

        return ctx.getString(
                baseStr,
                ctx.getString(geofenceInfo.getType() == CheckType.IN ?
                        R.string.automaticCheckinTo : R.string.automaticCheckoutFrom,
                        geofenceInfo.getName()));

    }


    /**
     * Posts the check-in or checkout reminder header with the system error text from
     * getSystemErrorMessage as its body.
     */
    void sendReminder(final String logTag, final GeofenceManager manager, final Context ctx, final CheckType reminderType){

        sendNotification(logTag, ctx, manager, reminderType, ctx.getString(reminderType ==
                        CheckType.OUT ?
                        R.string.checkoutReminderAlertHeader :
                        R.string.checkinReminderAlertHeader),
                getSystemErrorMessage(ctx, reminderType));
    }

    /**
     * Passes the same autoCheckin or autoCheckout string as both format arguments, chosen by
     * whether type is IN.
     */
    String getSystemErrorMessage(Context ctx, CheckType type){
        return ctx.getString(
                R.string.autoSystemErrorMessage,
                ctx.getString(type == CheckType.IN ? R.string.autoCheckin : R.string.autoCheckout),
                ctx.getString(type == CheckType.IN ? R.string.autoCheckin : R.string.autoCheckout));
    }

    /**
     * Debug label only; a value v other than ENTER or EXIT appears as UNKNOWN=v.
     */
    String getTransitionName(final int transition){
        return transition == Geofence.GEOFENCE_TRANSITION_ENTER ? "ENTER":
                transition == Geofence.GEOFENCE_TRANSITION_EXIT ? "EXIT" : "UNKNOWN="+transition;

    }


}
