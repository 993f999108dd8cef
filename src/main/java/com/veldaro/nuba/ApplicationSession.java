/*
 * Holds the user's session for the whole process as the Android Application object. onCreate
 * builds the preference stores and the geofence, positioning, notification, shortcut, REST and
 * cache helpers once, and most other members then pass straight through to the cache handler or
 * the preference objects. Three timestamps (last location, last sync, last login) each pair with
 * an in-memory list. The staleness checks compare these stamps with the wall clock, and each reset
 * method zeroes one stamp and drops its paired list. Status changes go to the cache handler first,
 * then post a bus event and refresh the status notification. The static instance and preference
 * fields stay null until Android has constructed the application and run onCreate.
 */
package com.veldaro.nuba;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.veldaro.nuba.android.api.EventTaskParams;
import com.veldaro.nuba.android.rest.NubaRestClient;
import com.veldaro.nuba.android.event.EventBusHelper;
import com.veldaro.nuba.android.event.StatusHolder;
import com.veldaro.nuba.android.location.GmsPositioningProvider;
import com.veldaro.nuba.android.location.PositioningProvider;
import com.veldaro.nuba.android.geofence.GeofenceManager;
import com.veldaro.nuba.android.geofence.GeofenceService;
import com.veldaro.nuba.android.model.CheckType;
import com.veldaro.nuba.android.model.CheckinStatus;
import com.veldaro.nuba.android.model.EventSource;
import com.veldaro.nuba.android.model.LedgerResponse;
import com.veldaro.nuba.android.model.LocationGroup;
import com.veldaro.nuba.android.model.NamedEntity;
import com.veldaro.nuba.android.model.Place;
import com.veldaro.nuba.android.model.PushType;
import com.veldaro.nuba.android.model.RestResponse;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.ScheduleItem;
import com.veldaro.nuba.android.model.UserStatus;
import com.veldaro.nuba.android.model.WorkStatItem;
import com.veldaro.nuba.android.notification.NotificationHandler;
import com.veldaro.nuba.util.AppPreferences;
import com.veldaro.nuba.util.CacheHandler;
import com.veldaro.nuba.util.DeviceInfo;
import com.veldaro.nuba.util.Logger;
import com.veldaro.nuba.util.ShortcutUpdater;
import com.veldaro.nuba.util.UserPreferences;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class ApplicationSession extends Application {

    /**
     * Assigned in the constructor so getInstance can return the running application without
     * needing a Context.
     */
    private static ApplicationSession instance;

    /**
     * Wall-clock milliseconds. Zero means never set or reset, which makes the difference from now
     * so large that the staleness checks below report stale.
     */
    private long lastLocationTime, lastSyncTime, lastLoginTime;

    // currently selected tab
    private String selectedTab;
    private long lastNoteFetchTime;

    /**
     * Time of the last accepted tap, read and written only by tryAcquireClick.
     */
    private long lastClickTime;

    public ApplicationSession() {
        instance = this;
    }

    public static ApplicationSession getInstance() {
        return instance;
    }

    /**
     * These helpers are created in onCreate and are null before it runs.
     */
    private CacheHandler spaceManager;
    private NubaRestClient restClient;
    private NotificationHandler notificationHelper;
    private GeofenceManager geofenceManager;
    public PositioningProvider locationTracker;

    /**
     * Static so the static getters can reach the preferences. Each onCreate replaces them.
     */
    public static AppPreferences userPrefs;
    private static UserPreferences dataStore;
    private static ShortcutUpdater shortcutUpdater;
    /**
     * Cached lists, each cleared by its matching reset method. A null records list counts as empty
     * for hasNoRecords.
     */
    private ArrayList<WorkStatItem> notices;
    private ArrayList<UserStatus> records;
    private ArrayList<ScheduleItem> entries;
    private LedgerResponse reportHolder;

    public LedgerResponse getReportHolder() {
        return reportHolder;
    }

    public void setReportHolder(LedgerResponse reportHolder) {
        this.reportHolder = reportHolder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // instantiate helper objects and storage
        userPrefs = new AppPreferences(getApplicationContext());
        // Built after userPrefs because it reads the stored phone and keeps the preference object.
        // The helpers below also receive the same userPrefs.
        dataStore = new UserPreferences(ApplicationSession.this, userPrefs.getPhone(), userPrefs);
        geofenceManager = new GeofenceService(ApplicationSession.this);
        locationTracker = new GmsPositioningProvider(ApplicationSession.this);
        notificationHelper = new NotificationHandler();
        shortcutUpdater = new ShortcutUpdater(this);
        restClient = new NubaRestClient(userPrefs);
        spaceManager = new CacheHandler(ApplicationSession.this, userPrefs);

        // register the notification channels
        try {
            // Channel registration runs last and a failure is only logged, so the helpers created
            // above stay in place even if it throws.
            NotificationHandler.createNotificationChannels(this);
        } catch (Exception e) {
            Log.e("LN_ApplicationSession", "Error registering notification channels.", e);
        }
    }

    /**
     * Stores the current location and the selected tab in the given bundle.
     */
    public void saveState(Bundle outState) {
        // Does nothing for a null bundle. The location and tab are both written with
        // putSerializable, so null values are stored as null.
        if (outState != null) {
            outState.putSerializable("mSLoc", spaceManager.getCurrentLocation());
            outState.putSerializable("tab", selectedTab);
        }
    }

    public void restoreState(Bundle bundle) {

        String key;
        // Only the tab is read back. A missing bundle or a null tab keeps the current selection.
        if (bundle != null) {
            if ((key = (String) bundle.getSerializable("tab")) != null) {
                selectedTab = key;
            }
        }
    }
    /*

     * Clears the accepted-terms phone unless it matches the stored phone.

     */

    public boolean clearUserIfChanged() {

        // Keeps everything and returns false only when a non-null accepted-terms phone equals the
        // current phone. A null accepted-terms phone or any mismatch, including a null current
        // phone, clears it and returns true.
        if (userPrefs.getAcceptedTermsPhone() != null
                && userPrefs.getAcceptedTermsPhone().equals(userPrefs.getPhone())) {
            return false;
        }
        userPrefs.setAcceptedTermsPhone(null);
        return true;
    }

    /*

     * True when there are no records or the last location update is older than five minutes

     */

    public boolean isSessionStale() {
        // After a reset lastLocationTime is zero, so the difference is the whole epoch time and
        // the session always counts as stale. 5 * 60 * 1000 is 300,000 ms.
        long timeSinceTracking = System.currentTimeMillis() - lastLocationTime;
        return hasNoRecords() || timeSinceTracking > (5 * 60 * 1000);
    }

    /*

     * True when the last sync is older than eight hours

     */

    public boolean isSyncDue() {
        long diff = System.currentTimeMillis() - lastSyncTime;
        // 8 * 60 * 60 * 1000 is 28,800,000 ms, which fits in an int, so the int multiplication
        // cannot overflow.
        return diff > (8 * 60 * 60 * 1000);
    }

    /*
     * Checks whether more than eight hours passed since the last login
     * or the day changed since then.
     */
    public boolean isLoginExpired() {

        long currentTime = System.currentTimeMillis();
        DateTime today = new DateTime();
        long timeSinceLogin = currentTime - lastLoginTime;
        // daysBetween(today, login date) is zero only when both fall on the same local calendar
        // date. Example: a login at 23:00 checked at 01:00 is only 2 hours old, but days is -1, so
        // the login counts as expired.
        int days =
                Days.daysBetween(today.toLocalDate(), new DateTime(lastLoginTime).toLocalDate())
                        .getDays();
        return timeSinceLogin > (8 * 60 * 60 * 1000) || days != 0;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public long getLastLocationTime() {
        return lastLocationTime;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void markSynced() {
        // Restarts the eight-hour window that isSyncDue measures.
        lastSyncTime = System.currentTimeMillis();
    }

    public void markLoggedIn() {
        // Restarts both the eight-hour and the same-day window that isLoginExpired measures.
        lastLoginTime = System.currentTimeMillis();
    }

    public ArrayList<ScheduleItem> getEntries() {
        return entries;
    }

    public void setEntries(ArrayList<ScheduleItem> entries) {
        this.entries = entries;
    }

    public ArrayList<UserStatus> getRecords() {
        return records;
    }

    public void setRecords(ArrayList<UserStatus> records) {
        this.records = records;
    }

    public ArrayList<WorkStatItem> getNotices() {
        return notices;
    }

    public void setNotices(ArrayList<WorkStatItem> notices) {
        this.notices = notices;
    }

    public void markLocationTime() {
        // Restarts the five-minute window that isSessionStale measures.
        lastLocationTime = System.currentTimeMillis();
    }

    private boolean hasNoRecords() {
        return records == null || records.size() == 0;
    }

    public String getNote() {
        return dataStore.getNote();
    }

    public void setNote(String note) {
        dataStore.setNote(note);
    }

    public String getUserName() {
        // The stored phone number serves as the user name, and the stored password serves as the
        // token below.
        return userPrefs.getPhone();
    }

    public String getUserToken() {
        return userPrefs.getPassword();
    }

    public Place getCurrentLocation() {
        return spaceManager.getCurrentLocation();
    }

    public void setCurrentLocation(Place place) {
        spaceManager.setCurrentLocation(place);
    }

    public Place getSelectedLocation() {
        // The selected location is kept as the cache handler's secondary location, separate from
        // the current one.
        return spaceManager.getSecondaryLocation();
    }

    public void setSelectedLocation(Place place) {
        spaceManager.setSecondaryLocation(place);
    }

    public boolean isEditingNotes() {
        return dataStore.isEditingNotes();
    }

    public void setEditingNotes(boolean editing) {
        dataStore.setEditingNotes(editing);
    }

    public String getSelectedTab() {
        return selectedTab;
    }

    public void setSelectedTab(String selectedTab) {
        this.selectedTab = selectedTab;
    }

    public long getLastNoteFetchTime() {
        return lastNoteFetchTime;
    }

    public void setLastNoteFetchTime(long lastNoteFetchTime) {
        this.lastNoteFetchTime = lastNoteFetchTime;
    }

    public boolean canAddLocation() {
        return spaceManager.isAddLocation();
    }

    public boolean canUploadLocation() {
        return spaceManager.isUploadLocation();
    }

    public void saveLogin(CheckinStatus result, String phoneNumber, String authToken) {
        // A null result skips the status update but the credentials are still stored. The phone is
        // written before dataStore.setUser, so the data store receives the same phone.
        if (result != null) {
            setStatus(result);
        }
        userPrefs.setPassword(authToken);
        userPrefs.setPhone(phoneNumber);
        dataStore.setUser(phoneNumber, userPrefs);
    }

    /*

     * Clears any data associated with or potentially identifying a user on the device.

     */

    public void clearUserData(boolean forgetPhone, String message) {
        // The push token is released first, while the preferences still hold it. The phone
        // survives unless forgetPhone is set, but the password and space id are always cleared.
        // Then every session cache is reset with a full cache reset, the geofence manager is set
        // active and the shortcuts are refreshed.
        NotificationHandler.showDebugNotification(this, "clearUserData", "clearing for reason: " + message);
        clearPushNotifications();
        if (forgetPhone) {
            userPrefs.setPhone(null);
        }
        setEditingNotes(false);
        userPrefs.setPassword(null);
        userPrefs.setSpaceId(null);

        // dataStore is checked for null because it only exists after onCreate.
        if (dataStore != null) {
            dataStore.setUser(null, userPrefs);
        }
        resetSession(true);
        geofenceManager.setActive(true);
        shortcutUpdater.refreshShortcuts();
    }

    private void clearPushNotifications() {
        // Runs only when a push token is stored. If sending the device UUID throws, the error is
        // logged and the token stays set, so a later call tries again.
        if (userPrefs.getPToken() != null) {
            try {
                NotificationHandler.sendPendingToken(DeviceInfo.getInstance().getDeviceUuid(this).toString());
                userPrefs.setPToken(null);
            } catch (Exception e) {
                Log.e("LN_ApplicationSession", "clearUserData: " + e.toString());
            }
        }
    }

    /**
     * fullReset affects only the cache handler. The three in-memory stamps and their lists are
     * always cleared.
     */
    public void resetSession(boolean fullReset) {
        // (re)set state and clear cached data
        resetLocationState();
        resetSyncState();
        resetLoginState();
        spaceManager.reset(fullReset);
    }

    public void resetLocationState() {
        lastLocationTime = 0;
        records = null;
    }

    public void resetSyncState() {
        lastSyncTime = 0;
        notices = null;
    }

    public void resetLoginState() {
        lastLoginTime = 0;
        entries = null;
    }

    public Place getLastLocation() {
        return spaceManager.findCurrentLocation();
    }

    public String getCurrentLocationName() {
        return spaceManager.getCurrentLocationName();
    }

    public void showCurrentLocation(TextView label) {
        String value = findCurrentLocationName();
        Logger.log("LN_ApplicationSession", "setCurrentLocationText;" + value);
        // Falls back to the selection prompt string when no location name can be resolved.
        label.setText(value != null ? value : getString(R.string.locselect_prompt));
    }

    private String findCurrentLocationName() {
        // Tries the cached current location's name first. Otherwise it matches the current
        // status's location id against the location list. For example, a status locId of 42 and a
        // place with id 42 return that place's name. A missing status or id (treated as 0), no
        // match, or a cache without locations yields null.
        long currentId = 0;
        if (spaceManager.hasLocations()) {
            if (getCurrentLocation() != null) {
                return getCurrentLocation().getName();
            } else {
                currentId = getCurrentStatus() != null && getCurrentStatus().getLocId() != null ? getCurrentStatus().getLocId() : 0;
            }
            if (currentId > 0) {
                for (Place place : getLocations()) {
                    if (place.getId() == currentId) {
                        return place.getName();
                    }
                }
            }
        }
        return null;
    }

    public static AppPreferences getUserPrefs() {
        return userPrefs;
    }

    public static UserPreferences getDataStore() {
        return dataStore;
    }

    public GeofenceManager getGeofenceManager() {
        return geofenceManager;
    }

    public NubaRestClient getRestClient() {
        return restClient;
    }

    public boolean isTrackingActive() {
        // Tracking needs a check-in plus either a ledger check-in or a location of the "other"
        // type.
        return spaceManager.isCheckedIn() && (spaceManager.isCheckedInWithLedger() || spaceManager.isLocationTypeOther());
    }

    public void openSelectSpace(Activity source, String sst) {
        Intent spaceIntent = new Intent(source.getApplicationContext(), SelectSpaceActivity.class);
        // The sst extra is added only when a value is given.
        if (sst != null) {
            spaceIntent.putExtra("sst", sst);
        }
        source.startActivity(spaceIntent);
        source.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
    }

    public void openLogin(Activity source) {
        Intent loginIntent = new Intent(source.getApplicationContext(), LoginActivity.class);
        source.startActivity(loginIntent);
        source.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
    }

    public CacheHandler getSpaceManager() {
        return spaceManager;
    }

    public CheckinStatus getCurrentStatus() {
        return spaceManager.getUserStatus();
    }

    public boolean isAdmin() {
        return spaceManager.isAdmin();
    }

    public boolean isCheckedIn() {
        return spaceManager.isCheckedIn();
    }

    public boolean isPositionPolicyOn() {
        return spaceManager.isPositionPolicyOn();
    }

    public void setPositionPolicy(boolean positionPolicy) {
        spaceManager.setPositionPolicy(positionPolicy);
    }

    /**
     * Synchronized so that two taps racing on different threads cannot both pass. Example: taps at
     * 0, 600 and 1100 ms. The first passes and stamps 0. The second is refused (600 is not over
     * 1000) and does not move the stamp. The third passes (1100 > 1000).
     */
    public synchronized boolean tryAcquireClick() {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastClickTime) > 1000) {
            lastClickTime = currentTime;
            return true;
        } else {
            return false;
        }
    }

    /**
     * A lighter logout than clearUserData. The phone, the caches and the push token stay; only the
     * password, the selected tab and the data store's user are cleared.
     */
    public void clearSession() {
        userPrefs.setPassword(null);
        setSelectedTab(null);
        dataStore.setUser(null, userPrefs);
    }

    public void setStatusAndSave(CheckinStatus status, boolean forceSave) {
        // Unlike setStatus, this goes through setUserStatus with forceSave. Both paths then notify
        // the same way.
        spaceManager.setUserStatus(status, forceSave);
        notifyStatusChange(status);
    }

    public void setStatus(CheckinStatus status) {
        spaceManager.applyUserStatus(status);
        notifyStatusChange(status);
    }

    private void notifyStatusChange(CheckinStatus status) {
        // A null status notifies nobody. The bus event is posted only when locations are loaded,
        // while the notification is refreshed for any non-null status.
        if (status != null) {
            // notify clients of state change
            if (getLocations() != null && getLocations().size() > 0) {
                EventBusHelper.getInstance().post(new StatusHolder(PushType.STATUS, true));
            }
            notificationHelper.showStatusNotification(this);
        }
    }

    public ArrayList<NamedEntity> getSpaces() {
        return spaceManager.getSpaces();
    }

    public boolean handleResponse(ResponseCode responseType, RestResponse res) {
        // Only MULTIPLE_SPACES with a non-empty data list is consumed and stored as the space
        // list, returning true. Every other case returns false so the caller handles it.
        if (ResponseCode.MULTIPLE_SPACES == responseType) {
            if (res != null && res.getData() != null && res.getData().size() != 0) {
                storeSpaces(res.getData());
                return true;
            }
        }
        return false;
    }

    public boolean hasCredentials(Long eventId) {
        return userPrefs.hasCredentials();
    }

    public boolean hasNoStatusTime() {
        // True when there is no status or the status has no time.
        return spaceManager.getUserStatus() == null || spaceManager.getUserStatus().getTime() == null;
    }

    private void storeSpaces(ArrayList<NamedEntity> spaces) {
        spaceManager.setSpaces(spaces);
    }

    public ArrayList<Place> getLocations() {
        return spaceManager.getLocations();
    }

    public ArrayList<LocationGroup> getGroups() {
        return spaceManager.getGroups();
    }

    public boolean hasMultipleGroups() {
        return spaceManager.hasMultipleGroups();
    }

    public Long getSelectedGroupId() {
        // Returns null when no group is selected.
        return spaceManager.getSelectedGroup() != null ? spaceManager.getSelectedGroup().getId() : null;
    }

    public LocationGroup getSelectedGroup() {
        return spaceManager.getSelectedGroup();
    }

    public void selectGroup(LocationGroup current) {
        spaceManager.selectGroup(current);
    }

    public ArrayList<Place> getFilteredLocations() {
        return spaceManager.getFilteredLocations();
    }

    public String getGeofenceModes() {
        return geofenceManager.getGeofenceModes();
    }

    public EventTaskParams createClockEvent(boolean editMode, EventSource source, String injectNote) {
        // Outside edit mode the type toggles: a current IN produces OUT, and anything else
        // produces IN. The location id is 0 for NFC events. Otherwise it is the current location's
        // id, falling back to the status location id, which may be null.
        CheckType type = editMode ? CheckType.CHANGE :
                (getCurrentStatus().getType() == CheckType.IN ? CheckType.OUT : CheckType.IN);
        return new EventTaskParams(type,
                source == EventSource.NFC ? (Long) 0L : getCurrentLocation() != null ? (Long) getCurrentLocation().getId() : getCurrentStatus().getLocId(),
                injectNote, source, getGeofenceModes());
    }
}
