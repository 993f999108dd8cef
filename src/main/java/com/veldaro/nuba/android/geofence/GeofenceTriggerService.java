/*
 * Performs the automatic check-in or check-out handed over by the receiver: it re-parses the
 * geofencing event from the intent and looks up the triggering saved location again. If a location
 * is found, it enters the foreground with a progress notification, then either posts an Event
 * through the REST client or, lacking a triggering position, notifies the user. sendEvent routes
 * the REST result to showSuccess, which saves the returned status, or to handleFailure, which
 * picks a message by response code; both end in notifyUser, which sends an error-level
 * notification when given a code and a reminder otherwise. The finally block starts the foreground
 * itself when no location was found, then leaves it.
 */
package com.veldaro.nuba.android.geofence;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.GeofencingEvent;
import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.R;
import com.veldaro.nuba.ResourceStrings;
import com.veldaro.nuba.android.rest.RestException;
import com.veldaro.nuba.android.model.CheckType;
import com.veldaro.nuba.android.model.CheckinStatus;
import com.veldaro.nuba.android.model.Event;
import com.veldaro.nuba.android.model.EventSource;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.RestResponse;
import com.veldaro.nuba.android.model.SavedLocation;
import com.veldaro.nuba.android.notification.NotificationHandler;
import com.veldaro.nuba.util.DeviceChecks;
import com.veldaro.nuba.util.DeviceInfo;
import com.veldaro.nuba.util.ErrorMessageHelper;
import com.veldaro.nuba.util.FormatUtils;
import com.veldaro.nuba.util.Logger;

import java.util.Date;

/**
 * IntentService runs onHandleIntent on one worker thread, handling queued intents one at a time.
 */
public class GeofenceTriggerService extends IntentService {
    private static final String TAG = "LN_"+ GeofenceTriggerService.class.getSimpleName();
    private GeofenceHelper helper = new GeofenceHelper();

    public GeofenceTriggerService() { super("GeofenceTriggerService"); }

    // NOTE! This is not running on the main thread.
    @Override
    protected void onHandleIntent(Intent intent) {
        ApplicationSession session = (ApplicationSession) getApplicationContext();
        SavedLocation trigLoc = null;
        try {

            // Defaults to 0 when the intent carries no flag; it is only used in the log.
            Integer flag = intent.getIntExtra("flag", 0);
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            GeofenceManager manager = session.getGeofenceManager();
            // This repeats the receiver's lookup, so the geofence data may have changed in
            // between. A null result is only logged; the foreground start follows in finally.
            trigLoc = helper.findTriggeringGeofence(TAG, event, manager);
            if (trigLoc != null) {
                // run in the foreground while the event is handled:
                startForeground(4242,
                        NotificationHandler.buildAutoProgressNotification(session, trigLoc.getType(), trigLoc.getName()));

                // The event may carry no triggering position; then no server call is made and the
                // user gets a message that no position was available.
                Location loc = event.getTriggeringLocation();
                Logger.log(TAG, "Geofence Debug", "Service:handleAuto" + (trigLoc.getType() == CheckType.OUT ? "OUT" : "IN")+
                        " at " + FormatUtils.formatDate(new Date(), "HH:mm:ss") + ", flag " + flag + ", Have geolocation? " + (loc != null ? "yes." : "no."));

                if (loc == null) {
                    // A null response code sends this through the reminder branch of notifyUser,
                    // which takes its location id from the current geofence, not from trigLoc.
                    notifyUser(session, trigLoc.getType(), getNotificationHeader(session, trigLoc.getType()),
                            helper.getCheckinMessage(session, R.string.autoNoPositionMessage, trigLoc, true), null);
                } else {
                    sendEvent(loc, session, trigLoc.getLocationId(), trigLoc.getType());
                }
            } else {
                Logger.log(TAG, "Geofence Debug", "ERROR! no info in service even though we had one in trigger!");
            }
        } catch (Exception e) {
            // Any exception reaching here, for example from building the Event or from
            // showSuccess, is reported as SYSTEM_ERROR; when no location was found the checkout
            // header is used.
            Log.e(TAG, "onHandleWork;" + e.toString(), e);
            notifyUser(session, null, getNotificationHeader(session, trigLoc != null ? trigLoc.getType() : CheckType.OUT),
                    ResourceStrings.getUnknownError(), ResponseCode.SYSTEM_ERROR);
        } finally {
            // Without a geofence found, the foreground start the receiver promised is still owed.
            if (trigLoc == null) {
                // Uses the same notification id 4242 as the found-location path, with OUT type and
                // an empty name, so a foreground start always precedes stopForeground on this
                // path.
                startForeground(4242, NotificationHandler.buildAutoProgressNotification(session, CheckType.OUT, ""));
            }
            // leave the foreground and remove the notification
            stopForeground(true);
        }
    }



    /**
     * response stays null after any exception, so exactly one of showSuccess or handleFailure
     * runs. A RestException keeps its own code, RestClientException maps to NETWORK_ERROR, and anything
     * else maps to SYSTEM_ERROR.
     */
    private void sendEvent(Location loc, ApplicationSession session, Long locationId, CheckType type) {
        // The event carries the transition type, the location id, the device UUID, the session's
        // geofence modes, device model and OS release, the AUTO source, the triggering location
        // and whether that location is flagged as mocked.
        Event checkEvent = new Event(  type, locationId, null,
                DeviceInfo.getInstance().getDeviceUuid(session).toString(),
                session.getGeofenceModes(),
                android.os.Build.MODEL, android.os.Build.VERSION.RELEASE,
                EventSource.AUTO, null, loc, DeviceChecks.isMockLocation(loc, session.getContentResolver())
        );
        // These defaults only matter when the call succeeds; each catch branch overwrites the
        // code, the message and serverError.
        ResponseCode responseCode = ResponseCode.OK;
        String message = null;
        RestResponse serverError;
        org.springframework.http.ResponseEntity<CheckinStatus> response = null;
        try {
            response = session.getRestClient().postStatus(checkEvent);
            serverError = null;
        } catch (RestException communicationException) {
            Log.e("doEvent", "communicationexception: " + communicationException.getErrorMessage(), communicationException);
            responseCode = communicationException.getErrorCode();
            message = communicationException.getErrorMessage();
            serverError = communicationException.getResponse();
            // When a server message exists, the exception message is appended to it with no
            // separator: server text "A" and error text "B" give "AB"; a null error message
            // appends nothing.
            String serverErrorMessage = ErrorMessageHelper.getServerErrorMessage(session, serverError, responseCode, "geofence");
            if (serverErrorMessage!=null){
                message = serverErrorMessage +
                        (communicationException.getErrorMessage() != null ? communicationException.getErrorMessage() : "");
            }
        } catch (org.springframework.web.client.RestClientException restClientException) {
            Log.e("doEvent", "restclientexception: " + restClientException.getMessage(), restClientException);
            responseCode = ResponseCode.NETWORK_ERROR;
            message = ResourceStrings.getNetworkError();
            serverError = null;
        } catch (Exception e) {
            responseCode = ResponseCode.SYSTEM_ERROR;
            message = ResourceStrings.getUnknownError();
            Log.e(TAG, "doEvent;Exception;" + e.getMessage());
            serverError = null;
        }
        if (response != null) {
            // When the status code is CREATED, the result is reported as SAME_STATUS;
            // otherwise it is reported as OK.
            showSuccess(session, response.getStatusCode() == org.springframework.http.HttpStatus.CREATED ? ResponseCode.SAME_STATUS : ResponseCode.OK, response.getBody(), type);
        } else {
            handleFailure(session, responseCode, message, serverError, type);
        }
    }

    private void showSuccess(ApplicationSession session, ResponseCode responseCode, CheckinStatus status, CheckType type) {

        // CREATED from the server arrives here as SAME_STATUS and gives the already-checked-in or
        // already-checked-out text without a name; any other status gives the success text
        // formatted with the returned location name, so OUT with 200 gives autoCheckoutSuccessful.
        boolean sameType = responseCode == ResponseCode.SAME_STATUS;
        String message = (sameType ?
                session.getString(type == CheckType.IN
                        ? R.string.autoAlreadyCheckedInMessage
                        : R.string.autoAlreadyCheckedOutMessage) :
                session.getString(type == CheckType.OUT
                        ? R.string.autoCheckoutSuccessful
                        : R.string.autoCheckinSuccessful, status.getLocName()));

        // The returned status is saved before notifying, and only check-ins record the location
        // name as the last check-in.
        session.setStatusAndSave(status, true);

        if (type == CheckType.IN) {
            session.getGeofenceManager().setLastCheckinName(status.getLocName());
        }

        // Passing OK, a non-null code, routes success through showAutoCheckoutNotification, the
        // same call used for errors.
        notifyUser(session, type, getNotificationHeader(session, type), message, ResponseCode.OK);
    }

    private void handleFailure(ApplicationSession session, ResponseCode responseCode, String message, RestResponse serverError, CheckType type) {
        // Messages are built from the current geofence, which may differ from the location that
        // triggered the event.
        SavedLocation geofence = session.getGeofenceManager().getCurrentGeofence();
        Logger.log(TAG, "Geofence Debug", "eventTask;failure. Error: "+responseCode.name() + (message != null ? ", message: "+message : ""));
        String notificationMessage = null;
        // Codes without a case, such as SYSTEM_ERROR, leave the message null, so the generic
        // server error text is used below.
        switch (responseCode) {
            case NETWORK_ERROR:
            case NO_NETWORK:
            {
                notificationMessage = helper.getCheckinMessage(session, R.string.autoNetworkErrorMessage, geofence, true);
                break;
            }
            case WRONG_CREDENTIALS:
            case NOT_SUFFICIENT_RIGHTS:
            case MULTIPLE_SPACES: {
                notificationMessage = helper.getCheckinMessage(session,R.string.autoNotAuthorizedMessage, geofence, false);
                break;
            }
            case APPLICATION_ERROR:
            {
                notificationMessage = serverError.getMessage();
                break;
            }
        }
        // A MISSING_NOTE code inside an application error replaces the server's own message.
        if (responseCode == ResponseCode.APPLICATION_ERROR && serverError.getCode() == ResponseCode.MISSING_NOTE) {
            notificationMessage = helper.getCheckinMessage(session, R.string.autoMissingNote, geofence, false);
        }

        // When a server error body exists, its code takes precedence over the local response code.
        notifyUser(session, null, getNotificationHeader(session, type), notificationMessage ==
                null ? helper.getCheckinMessage(session, R.string.autoServerErrorMessage, geofence, true) : notificationMessage,
                serverError != null ? serverError.getCode() : responseCode);
    }

    private void notifyUser(ApplicationSession session, CheckType checkType, String header, String message, ResponseCode responseCode) {
        // A null header or message drops the notification silently.
        if (header == null || message == null) {
            return;
        }

        if (responseCode != null) {
            // it was an error. Send an error-level message
            NotificationHandler.showAutoCheckoutNotification(session, header, message, responseCode);
        } else {
            // send a reminder
            NotificationHandler.showReminderNotification(session, checkType, header, message, session.getGeofenceManager().getCurrentGeofence().getLocationId());
        }
    }

    /**
     * Only OUT selects the checkout header; IN and null both select the check-in header.
     */
    private String getNotificationHeader(Context context, CheckType checkType) {
        return context.getString(checkType == CheckType.OUT
                ? R.string.autoCheckoutHeader
                : R.string.autoCheckinHeader);
    }
}
