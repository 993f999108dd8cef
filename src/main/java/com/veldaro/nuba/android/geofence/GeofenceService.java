/*
 * Keeps two groups of platform geofences registered through GeofencingClient: one current geofence
 * built from the last known location with the opposite check type of the current status, and a
 * batch of favourite places registered as IN geofences. Each group uses its own broadcast
 * PendingIntent request code, so removeGeofenceByType can drop one without touching the other.
 * StatusHolder events drive checkGeofence, which re-adds or clears the current geofence and then,
 * through evaluateStatus, re-registers, keeps or removes the favourites. pendingTimestamp blocks
 * new checks for up to 10 seconds while an add is in flight and is cleared with geofenceInfo in
 * the completion callbacks. GeofenceServiceCache holds the current, remembered and favourite
 * geofences that GeofenceHelper reads through the GeofenceManager interface, while alert and
 * auto-check-in times live in user prefs.
 */
package com.veldaro.nuba.android.geofence;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.android.event.EventBusHelper;
import com.veldaro.nuba.android.event.StatusHolder;
import com.veldaro.nuba.android.model.CheckType;
import com.veldaro.nuba.android.model.CheckinStatus;
import com.veldaro.nuba.android.model.Place;
import com.veldaro.nuba.android.model.PushType;
import com.veldaro.nuba.android.model.ReminderMode;
import com.veldaro.nuba.android.model.SavedLocation;
import com.veldaro.nuba.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GeofenceService implements GeofenceManager{

    private static final String LOG_TAG = "LN_GeofenceService";

    /**
     * How long an unfinished add blocks further checks; after 10,000 ms isThrottled clears the
     * stamp even if no callback arrived.
     */
    private static final long MAX_GEOFENCE_CREATION_TIMEOUT_MS = 10000;

    // PendingIntent request codes for the current and the favourite geofences
    private static final int GEOFENCE_TYPE_CURRENT = 0;
    /**
     * Separate request codes give the current and favourite groups distinct PendingIntents, which
     * is how each group is found again for removal.
     */
    private static final int GEOFENCE_TYPE_FAV = 1;

    private final ApplicationSession ctx;
    /**
     * Non-zero while an add of the current geofence is in flight; set just before adding, zeroed
     * by resetCurrentState or by the isThrottled timeout.
     */
    private long pendingTimestamp = 0;
    /**
     * The geofence being added; onAddGeofenceResult stamps and caches it on success, then
     * resetCurrentState sets it back to null.
     */
    private SavedLocation geofenceInfo;
    private GeofenceHelper helper;
    private GeofenceServiceCache geofenceStore;
    private final GeofencingClient geofencingClient;

    public GeofenceService(ApplicationSession ctx){

        this.geofenceStore = new GeofenceServiceCache();
        this.helper = new GeofenceHelper();

        this.ctx = ctx;
        geofencingClient = LocationServices.getGeofencingClient(ctx);
        // Registration happens in the constructor, so StatusHolder events reach this instance from
        // creation on.
        EventBusHelper.getInstance().register(this);
    }


    /**
     * BACKGROUND mode keeps delivery off the main thread, which removeFavourites needs because it
     * blocks on Tasks.await.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)

    public void onCheckGeofenceEvent(StatusHolder event){
        checkGeofence(event);
    }

    /**
     * synchronized so overlapping event deliveries run one at a time; FAVS pushes leave the
     * current geofence alone and only re-evaluate favourites.
     */
    private synchronized void checkGeofence(final StatusHolder holder){
        if(isThrottled()){
            return;
        }

        GeofenceStatus currentStatus = GeofenceStatus.OK;
        if(holder.getState() != PushType.FAVS){
            currentStatus = addStatusGeofence(holder.getChanged());
            Logger.logDebug(LOG_TAG, "Geofence Debug", "checkCurrent;forceUpdate;" + holder.getChanged() + ";result;" + currentStatus);

            if(currentStatus != GeofenceStatus.OK && currentStatus != GeofenceStatus.ALREADY_EXISTS){
                // When the status is an activity or reminders are off, the old current geofence is
                // kept as the remembered one so addStatusGeofence can reuse it after checking out
                // of an activity.
                if(currentStatus == GeofenceStatus.GEOFENCE_OFF
                || currentStatus == GeofenceStatus.NOT_LOCATION){
                    final SavedLocation current = getCurrentGeofence();
                    if(current != null){
                        geofenceStore.setRememberedGeofence(current);
                    }
                }
                // remember=false keeps the remembered geofence just stored; clearing only drops
                // the current one and its platform registration.
                clearCurrentGeofence(false);
            }
        }

        GeofenceStatus evaled = evaluateStatus(holder.getState(), currentStatus);
        if(evaled != GeofenceStatus.OK && evaled != GeofenceStatus.ALREADY_EXISTS){
            Log.d(LOG_TAG, "All favourites should be removed, calling clearFavourites. status: " + evaled.name());
            removeFavourites();
        }
    }

    /**
     * Checks in order: a status with a location id, reminders on for the status direction, an
     * unchanged geofence (skipped when ignoreMatch forces a re-add), and a known last location;
     * only then is an add started and OK returned.
     */
    private GeofenceStatus addStatusGeofence(final boolean ignoreMatch){
        if(ctx.getCurrentStatus() == null || ctx.getCurrentStatus().getLocId() == null){
            return GeofenceStatus.NO_STATUS;
        }

        if(!hasGeofenceTurnedOn(ctx.getCurrentStatus())){
            return GeofenceStatus.GEOFENCE_OFF;
        }

        if(helper.isCurrentGeofenceMatching(LOG_TAG, ctx, getCurrentGeofence())
                && !ignoreMatch){
            return GeofenceStatus.ALREADY_EXISTS;
        }

        // now we can set the geofence, if the current location has a geolocation.
        final Place lastSpace = ctx.getLastLocation();
        if(lastSpace == null){
            return GeofenceStatus.NO_LOCATION_FOR_STATUS;
        }

        SavedLocation rememberedGeofence = null;
        // Activity places get no geofence of their own; when not checked in the remembered
        // geofence stands in, otherwise NOT_LOCATION is returned. A non-activity place clears the
        // remembered geofence.
        if(lastSpace.isActivity()){

            if(!ctx.isCheckedIn()){
                rememberedGeofence = geofenceStore.getRememberedGeofence();
            }
            if(rememberedGeofence == null){
                Logger.logDebug(LOG_TAG,"Geofence Debug",
                        ctx.getCurrentStatus().getLocName() + " was activity, not adding geofence.");
                return GeofenceStatus.NOT_LOCATION;

            } else {
                Logger.logDebug(LOG_TAG, "Geofence Debug",
                        "Checked out from Activity, " +
                                "using last autocheckin location as geofence: " + rememberedGeofence.getName());
            }
        } else {
            geofenceStore.setRememberedGeofence(null);
        }

        // The geofence watches the next expected transition: a status of IN yields an OUT
        // geofence, any other type an IN geofence.
        CheckType nextType = ctx.getCurrentStatus().getType() ==
                CheckType.IN ? CheckType.OUT : CheckType.IN;

        if(rememberedGeofence != null){
            geofenceInfo = new SavedLocation(rememberedGeofence, nextType);
        } else {
            geofenceInfo = new SavedLocation(lastSpace, nextType);
        }

        // Stamped before the add so further checks are throttled until the completion callback or
        // the 10 s timeout.
        pendingTimestamp = System.currentTimeMillis();
        addCurrentGeofence();

        return GeofenceStatus.OK;
    }

    /**
     * Example: an add started 4 s ago gives 4,000 < 10,000, so throttled; after 12 s the stamp is
     * cleared and checks proceed.
     */
    private boolean isThrottled() {
        if (pendingTimestamp > 0) {
            long elapsed = System.currentTimeMillis() - pendingTimestamp;
            if (elapsed < MAX_GEOFENCE_CREATION_TIMEOUT_MS) {
                return true;
            }
            pendingTimestamp = 0;
        }
        return false;
    }

    /**
     * A STATUS push with an unchanged current geofence keeps everything; reminders off or being
     * checked in yields GEOFENCE_OFF, which makes the caller remove favourites; LOC_UPDATE leaves
     * favourites as they are; every other case removes favourites, waiting up to 3 s, then
     * registers them again.
     */
    private GeofenceStatus evaluateStatus(final PushType pushType,
                                          final GeofenceStatus currentStatus){

        if(pushType == PushType.STATUS && currentStatus == GeofenceStatus.ALREADY_EXISTS){
            return GeofenceStatus.ALREADY_EXISTS;
        }

        if(currentStatus == GeofenceStatus.GEOFENCE_OFF || ctx.isCheckedIn()){
            return GeofenceStatus.GEOFENCE_OFF;
        }
        if(pushType == PushType.LOC_UPDATE){
            return GeofenceStatus.OK;
        }

        //re-check all the other favourites
        removeFavourites();
        addFavouriteGeofences();
        return GeofenceStatus.OK;
    }
    @Override
    public void setActive(final boolean active){
        clearCurrentGeofence(active);
        final Task<Void> removal = requestFavouriteRemoval();
        if(removal != null){
            removal.addOnCompleteListener(task -> ignoreResult(task));
        }
    }

    private void clearCurrentGeofence(final boolean remember){
        // The cache is cleared at once, before the platform removal completes.
        geofenceStore.setCurrentGeofence(null);
        Logger.log(LOG_TAG, "clearCurrentGeofence" + ";wipe;" + remember);

        if(remember){
            geofenceStore.setRememberedGeofence(null);
        }

        final Task<Void> removal = removeGeofenceByType(GEOFENCE_TYPE_CURRENT);
        if(removal != null){
            removal.addOnCompleteListener(task -> onRemoveGeofenceResult(task));
        }
    }

    /**
     * Blocks up to 3,000 ms for the favourite removal; returns false on timeout, failure or
     * interruption and true when nothing was registered.
     */
    private boolean removeFavourites(){
        final Task<Void> removal = requestFavouriteRemoval();
        if(removal != null){
            try {
                Tasks.await(removal, 3000, TimeUnit.MILLISECONDS);
                Logger.logDebug(LOG_TAG,"Geofence Debug",
                        "removeFavourites. Success ? " + removal.isSuccessful());
            } catch (Exception e){
                Logger.logDebug(LOG_TAG,"Geofence Debug",
                        "removeFavourites failed: " + e.getClass().getSimpleName() +
                                ", mess: " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    private Task<Void> requestFavouriteRemoval(){
        // The favourite cache is cleared whether or not the platform removal later succeeds.
        geofenceStore.setFavourites(null);
        return removeGeofenceByType(GEOFENCE_TYPE_FAV);
    }

    private Task<Void> removeGeofenceByType(int type){
        final Intent intent =
                createReceiverIntent();
        // FLAG_NO_CREATE only returns an existing PendingIntent, so null means nothing was
        // registered under that request code; the intent must target the same receiver as when
        // adding for the lookup to match.
        final PendingIntent pi = PendingIntent.getBroadcast(ctx.getApplicationContext(), type, intent,
                PendingIntent.FLAG_NO_CREATE);

        if (pi == null) {
            Logger.log(LOG_TAG, "removeGeofenceIfNeeded;type;" + type + ";no pendingintent found, nothing to do");
            return null;
        } else {
            Logger.log(LOG_TAG, "removeGeofenceIfNeeded;type;" + type + ";removing geofence(s)");
            return   geofencingClient.removeGeofences(pi);
        }
    }
    @SuppressLint("MissingPermission")
    private void addCurrentGeofence() {

        try {

            final PendingIntent pi = PendingIntent.getBroadcast(ctx.getApplicationContext(), GEOFENCE_TYPE_CURRENT,
                    new Intent(ctx, GeofenceTriggerReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

            final Geofence geofence = geofenceInfo.toGeofence("NUBA_GEOFENCE_REMINDER");
            geofencingClient.addGeofences(helper.buildRequest(geofence), pi)
                    .addOnCompleteListener(task-> onAddGeofenceResult(task));
        } catch (Exception e) {
            Log.e(LOG_TAG, "addCurrentGeofence", e);
        }
    }

    @SuppressLint("MissingPermission")
    private void addFavouriteGeofences(){
        try {
            //proceed with adding favourites. abort if none are saved.
            if(ApplicationSession.getDataStore().getGeoFavsCount() < 1){
                Logger.logDebug(LOG_TAG, "Geofence Debug",
                        "No favourites to add.");
                return;
            }
            final List<Long> favIds =
                    ApplicationSession.getDataStore().getGeoFavs();
            final List<SavedLocation> favourites =
                    new ArrayList<>();
            SavedLocation savedLocation = null;
            for (final Long locId : favIds) {
                final Place space = ctx.getSpaceManager().findLocationById(locId);
                if (space == null) {
                    Logger.log(LOG_TAG, "could not find favourite location for id " + locId);
                    continue;
                } else if (ctx.getCurrentStatus() != null && ctx.getCurrentStatus().getLocId() != null
                        && space.getId() == ctx.getCurrentStatus().getLocId().longValue()){
                    //skip favourites that are equal to the location of the current status.
                    Logger.log(LOG_TAG, "skipping favourite for current status location " + space.getId());
                    continue;
                }
                // Creation time is set to now, so the helper's one-minute grace applies to
                // favourites too.
                savedLocation = new SavedLocation(space, CheckType.IN, System.currentTimeMillis());
                favourites.add(savedLocation);
            }

            if (favourites.size() == 0) {
                Logger.logDebug(LOG_TAG,"Geofence Debug",
                        "No geofenceinfos could be created from the favourites!");
                return;
            }

            final List<Geofence> geofences =
                    new ArrayList<>();

            for (final SavedLocation favourite : favourites) {
                Logger.log(LOG_TAG, "creating geofence favourite for location " + favourite.getName() + ".");

                Geofence favRequest = favourite.toGeofence(null);
                geofences.add(favRequest);
            }

            final GeofencingRequest request = new GeofencingRequest.Builder().
                    setInitialTrigger(
                            0)
                    .addGeofences(geofences).build();


            final Intent intent = new Intent(ctx, GeofenceTriggerReceiver.class);
            // Same receiver as createReceiverIntent, so removeGeofenceByType can find this
            // PendingIntent again.
            final PendingIntent pi = PendingIntent.getBroadcast(ctx.getApplicationContext(), GEOFENCE_TYPE_FAV,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Favourites are cached only in the completion callback, and only when added.
            geofencingClient.addGeofences(request, pi)
                    .addOnCompleteListener(task -> onFavouritesAdded(favourites, task));
        } catch (Exception e) {
            Log.e(LOG_TAG, "addCurrentGeofence", e);
        }
    }

    /**
     * @param favs the list of favourites saved.
     * @param task result of the addGeofences task.
     */

    private void onFavouritesAdded(List<SavedLocation> favs, Task<Void> task){

        // On failure the cache stays empty, as requestFavouriteRemoval left it.
        if (task.isSuccessful()) {
            geofenceStore.setFavourites(favs);
        }
    }

    private Intent createReceiverIntent(){
        return new Intent(ctx, GeofenceTriggerReceiver.class);
    }
    /**
     * Completion listener that discards the result.
     */
    private static void ignoreResult(Task<?> task){}

    /**
     * On success the creation time is stamped at completion, which is what the helper's grace
     * period measures; in every outcome the in-flight state is then reset.
     */
    private void onAddGeofenceResult(Task<Void> task){
        try {
            if (task.isSuccessful()) {
                geofenceInfo.setCreationTime(System.currentTimeMillis());
                geofenceStore.setCurrentGeofence(geofenceInfo);
            } else {
                Log.e(LOG_TAG, "onaddGeofencesResult;FAILURE;Couldn't add geofence for location " +
                        geofenceInfo.toString() + ";exception;" +
                        (task.getException() != null ? task.getException().toString() : "nothing"));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "handleAddCurrentGeofencesResult", e);
        }

        resetCurrentState(task.isSuccessful() ?
                GeofenceStatus.ADDED : GeofenceStatus.ADD_FAILED);
    }

    private void onRemoveGeofenceResult(final Task<Void> task) {
        resetCurrentState(task.isSuccessful() ?
                GeofenceStatus.REMOVED : GeofenceStatus.REMOVE_FAILED);
    }

    /**
     * Clears the in-flight marker so the next check is not throttled; the remove callback calls
     * this too.
     */
    private void resetCurrentState(final GeofenceStatus newState){
        pendingTimestamp = 0;
        geofenceInfo = null;
    }



    /**
     * Checked in needs the OUT setting not OFF, otherwise the IN setting not OFF. Example: checked
     * in with OUT off and IN on gives false.
     */
    private boolean hasGeofenceTurnedOn(final CheckinStatus status){
        Logger.log(LOG_TAG, "hasgeofenceturnedon;" + getInGeofenceSetting() + ";" +
                getOutGeofenceSetting() + ";checkedIn;" + status.isCheckedIn());

        return status.isCheckedIn() && getOutGeofenceSetting() != ReminderMode.OFF ||
                !status.isCheckedIn() && getInGeofenceSetting() != ReminderMode.OFF;
    }

    @Override
    public void addListener(final GeofenceStatusListener listener){
        //first check in memory.
        SavedLocation cached = getCurrentGeofence();
        if(cached != null){
            geofenceInfo = cached;
        } else {
            listener.onStatusChanged(GeofenceStatus.GEOFENCE_OFF);
        }
        if(!ctx.isCheckedIn() && ctx.getCurrentStatus() != null && hasGeofenceTurnedOn(ctx.getCurrentStatus())){
            evaluateStatus(PushType.STATUS, GeofenceStatus.OK);
        }
    }

    @Override
    public SavedLocation getCurrentGeofence(){
        return geofenceStore.getCurrentGeofence();
    }

    @Override
    public SavedLocation getGeofenceById(String requestId){
        return geofenceStore.getGeofenceForRequest(requestId);
    }

    /**
     * The stored setting is read as an int, 0 (OFF) when not stored. Without a data store the
     * result is OFF.
     */
    private ReminderMode getInGeofenceSetting(){
        return ApplicationSession.getDataStore() != null ?
                ReminderMode.fromValue(Integer.valueOf(ApplicationSession
                        .getDataStore().getInt("geofencein"))) :
                ReminderMode.OFF;
    }

    /**
     * Same rule as the IN setting, read from the geofenceout key.
     */
    public ReminderMode getOutGeofenceSetting(){
        return ApplicationSession.getDataStore() != null ?
                ReminderMode.fromValue(Integer.valueOf(ApplicationSession
                        .getDataStore().getInt("geofenceout"))) :
                ReminderMode.OFF;
    }

    @Override
    public synchronized long getLastAlertTime(){
        return ApplicationSession.userPrefs.readLong(
                "currentGeofenceLastAlert");
    }

    @Override
    public long getLastAutoInTime(){
        return ApplicationSession.userPrefs.readLong(
                "last_autoin_time");
    }

    @Override
    public String getLastAutoInLocation(){
        return ApplicationSession.userPrefs.getString("last_autoin_loc");

    }

    @Override
    public List<SavedLocation> getFavourites(){

        return geofenceStore.getFavourites();

    }

    @Override
    public void setLastCheckinName(String name){
        ApplicationSession.userPrefs.setString("last_autoin_loc", name);
        ApplicationSession.userPrefs.setLong("last_autoin_time", System.currentTimeMillis());
    }

    @Override
    public void setLastAlert(Long lastAlert){
        ApplicationSession.userPrefs.setLong("currentGeofenceLastAlert", lastAlert);
    }

    @Override
    public String getGeofenceModes(){
        // Starting from a String literal makes + join the two values as text, so IN 1 and OUT 2
        // give "12" rather than 3.
        return "" + getInGeofenceSetting().getVal() + getOutGeofenceSetting().getVal();
    }


}
