/*
 * Holds the user's check-in status, permission flags and location lists in memory, and mirrors
 * them to two files through CacheStorage. Each file is a map of short string keys to JSON strings
 * or boxed primitives. The constructor reloads both files, then links the status to a cached
 * location via findCurrentLocation. setUserStatus, applyUserStatus and setLocations replace state,
 * stamp a fetch time, rewrite the matching file and post an EventBus event. Group selection
 * narrows the location list into filteredLocations and keeps the chosen group id in
 * AppPreferences, while space data is handed to SpaceCache.
 */
package com.veldaro.nuba.util;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.veldaro.nuba.R;
import com.veldaro.nuba.android.event.EventBusHelper;
import com.veldaro.nuba.android.event.PresenceState;
import com.veldaro.nuba.android.event.StatusHolder;
import com.veldaro.nuba.android.model.CheckType;
import com.veldaro.nuba.android.model.CheckinStatus;
import com.veldaro.nuba.android.model.Identifiable;
import com.veldaro.nuba.android.model.LocationGroup;
import com.veldaro.nuba.android.model.NamedEntity;
import com.veldaro.nuba.android.model.Place;
import com.veldaro.nuba.android.model.PushType;
import com.veldaro.nuba.android.model.SiteType;
import com.veldaro.nuba.android.model.UserRole;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Caches prefs, status, and location data.
 *
 */
public class CacheHandler {

	private final static String LOG_TAG = "LN_CacheHandler";
	private final static String USERSTATUS_FILENAME = "ucache.sv";
	private final static String LOCATIONS_FILENAME = "lcache.sv";
	
	/**
	 * 1000 * 60 * 60 * 8 = 28,800,000 ms, which is computed in int arithmetic and fits below
	 * Integer.MAX_VALUE; isStatusStale treats a status fetched longer ago than this as stale.
	 */
	private final static long MAX_STATUS_AGE = 1000 * 60 * 60 * 8; // 8hrs
	
	private final Context context;
	private final Gson gson;
	
	private final AppPreferences settings;
	
	private final SpaceCache spaceCache;

	/**
	 * Last status given to setUserStatus or read from the status file; statusFetchTime is the
	 * wall-clock ms when it was set, 0 when unknown.
	 */
	private CheckinStatus userStatus;
	private long statusFetchTime;
	
	/**
	 * These flags are copied from a status in applyUserStatus and written alongside it in the
	 * status file.
	 */
	private boolean addLocation = false;
	private boolean uploadLocation = false;
	private boolean globalAdmin = false;
	private UserRole role;	
	private SiteType locationType;
	/**
	 * Only the value 1 means on (see isPositionPolicyOn); anything else reads as off.
	 */
	private int positionPolicy = 0;

	// locations
	private boolean inGroup = false;
	/**
	 * upsertLocation inserts new entries before the first name that sorts at or after them
	 * case-insensitively, so it keeps a name-sorted list in order.
	 */
	private ArrayList<Place> locations;
	private Place currentLocation; // where user is checked in
	private Place secondaryLocation;
	/**
	 * Compared against the status's lastlu in needsLocationRefresh; stored rounded down to whole
	 * seconds by setLastLocationUpdate.
	 */
	private Long lastLocationUpdate; // last lu from server
	private long lastLocationFetch; // time from System

	// location groups
	private ArrayList<LocationGroup> groups;
	private LocationGroup selectedGroup; // currently selected in UI
	/**
	 * Null when no group is selected or the "all" group (id -1) is selected; callers then use the
	 * full list.
	 */
	private ArrayList<Place> filteredLocations;

	@SuppressWarnings("unchecked")
    public CacheHandler(Context context, AppPreferences settings) {
		this.context = context;
        this.settings = settings;
        gson = new GsonBuilder().create();

		// The status must be loaded first because findCurrentLocation, run at the end, matches on
		// the status's location id.
		loadUserStatus();

		try{
			// Any read, cast or JSON failure in this block is caught below, leaving the remaining
			// location fields at their defaults.
			HashMap<String, Object> css = (HashMap<String, Object>) CacheStorage.read(context, LOG_TAG, LOCATIONS_FILENAME);
			if (css != null){

				String strloc = (String) css.get("locs");
				if (strloc != null){
					// The anonymous TypeToken subclass keeps the generic element type so Gson
					// builds an ArrayList of Place rather than of maps.
					Type typeToken = new TypeToken<ArrayList<Place>>() {}.getType();
                    locations = gson.fromJson(strloc, typeToken);
				}

				String strgrp = (String) css.get("grps");
				if (strgrp != null){
					Type typeToken = new TypeToken<ArrayList<LocationGroup>>() {}.getType();
                    groups = gson.fromJson(strgrp, typeToken);
				}

				// Missing timestamps become 0 instead of staying null; if the file itself is
				// absent, lastLocationUpdate stays null.
				Long upd = (Long) css.get("lastLuF");
				if (upd != null){
                    lastLocationUpdate = upd;
				}
				else{
                    lastLocationUpdate = 0l;
				}

				Long fetcht = (Long) css.get("lastLocF");
				if (fetcht != null){
                    lastLocationFetch = fetcht;
				}
				else{
                    lastLocationFetch = 0;
				}
			}
		}
		catch (Exception e){
			Logger.log(LOG_TAG, "Error occured while reading locations cache.");
		}
		
		spaceCache = new SpaceCache(context, settings);
        currentLocation = findCurrentLocation();
		Logger.log(LOG_TAG, "done reading cache.");
	}

	@SuppressWarnings("unchecked")
	private void loadUserStatus(){
		try{
			HashMap<String, Object> css = (HashMap<String, Object>) CacheStorage.read(context, LOG_TAG, USERSTATUS_FILENAME);
			if (css != null){

				Object strst = css.get("st");
				if (strst != null){
                    userStatus = gson.fromJson((String)strst, CheckinStatus.class);
				}
				if (userStatus == null){
                    statusFetchTime = 0l;
					return;
				}

				Object upd = css.get("statF");
                // A missing fetch time means 0, which makes the loaded status count as stale.
                statusFetchTime = upd != null ? (Long) upd : 0;

				Object aloc = css.get("addLoc");
				if (aloc != null) addLocation = (Boolean) aloc;
				
				Object uloc = css.get("upLoc");
				if (uloc != null) uploadLocation = (Boolean) uloc;

				Object gadm = css.get("gAdm");
				if (gadm != null) globalAdmin = (Boolean) gadm;
				
				Object rolo = css.get("role");
				if (rolo != null) {
					try {
						// An unrecognised role name falls back to REPORTER instead of leaving role
						// null.
						role = UserRole.valueOfRoleName((String) rolo);
					}
					catch (Exception e){
						Log.e(LOG_TAG, "unable to parse role: " + e.toString());
						role = UserRole.REPORTER;
					}
				}
				
				Object posp = css.get("pos");
				if (posp != null) {
					try {
						positionPolicy = (Integer) posp;
					}
					catch (Exception e){
						Log.e(LOG_TAG, "unable to parse pospolicy: " + e.toString());
						positionPolicy = 0;
					}
				}
				
				Object ltyp = css.get("ltype");
                // A missing ltype maps to SiteType.OFF; only reset sets locationType to null.
                locationType = ltyp != null ? SiteType.fromInt((Integer) ltyp) : SiteType.OFF;
                Logger.log(LOG_TAG, "read lType from cache: " + locationType.getName());
			}
			else{
				Logger.log(LOG_TAG, "no userstatus cache found.");
                statusFetchTime = 0;
			}
		}
		catch (Exception e){
			// A failed cast stops reading here; fields already read keep their values.
			Log.e(LOG_TAG, "Error occured while reading userstatus cache.", e);
		}
	}

    /**
     * Clears memory only; the cache files stay on disk. The space cache is cleared only when
     * clearStorage is true.
     */
    public void reset(boolean clearStorage){
        // With a null status, setUserStatus only clears the field: it neither writes the file nor
        // posts an event.
        setUserStatus(null, false);
        statusFetchTime = 0l;
        addLocation = uploadLocation = globalAdmin = false;
        role = null;
        positionPolicy = 0;
        locations = null;
        inGroup = false;
        groups = null;
        selectedGroup = null;
        filteredLocations = null;
        currentLocation = secondaryLocation = null;
        lastLocationFetch = 0l;
        lastLocationUpdate = null;
        locationType = null;

        cacheFilesExist();
        if (clearStorage){
            spaceCache.clearCache();
        }
    }

    /**
     * True only when both the status file and the locations file exist.
     */
    private boolean cacheFilesExist() {
        boolean statCacheOK = CacheStorage.exists(context, USERSTATUS_FILENAME);
        boolean locCacheOK = CacheStorage.exists(context, LOCATIONS_FILENAME);

        return statCacheOK && locCacheOK;
    }

    /**
     * For a non-null status the fetch time is stamped before saving, so the file records the new
     * time. A PresenceState with the check type is then posted, which ShortcutUpdater listens for.
     */
    public void setUserStatus(CheckinStatus newStatus, boolean showNotif) {
        userStatus = newStatus;
        if (newStatus != null) {
            touchStatusFetchTime();
            saveUserStatus();
        }
        if (newStatus != null) {
            EventBusHelper.getInstance().post(
                    new PresenceState(showNotif, newStatus.getType()));
        }
    }

    /**
     * Rewrites the whole status file from the current fields, using the keys loadUserStatus reads.
     * ltype is left out when null, so a later reload turns it into SiteType.OFF.
     */
    private void saveUserStatus(){
        HashMap<String, Object> css = new HashMap<String, Object>();
        css.put("st", gson.toJson(userStatus));
        css.put("statF", statusFetchTime);
        css.put("addLoc", addLocation);
        css.put("upLoc", uploadLocation);
        css.put("gAdm", globalAdmin);
        css.put("role", role.name());
        css.put("pos", positionPolicy);
        Logger.log(LOG_TAG, "writing lType to cache: " + (locationType == null ? "null" : locationType.getType()));
        if (locationType != null)
            css.put("ltype", locationType.getType());

        // write
        CacheStorage.write(context, LOG_TAG, css, USERSTATUS_FILENAME);
    }

	/**
	 * Permissions are copied before setUserStatus so that the save inside it writes the new flags
	 * together with the status; a missing pos becomes 0 (off).
	 */
	public void applyUserStatus(CheckinStatus newStatus){
		addLocation = newStatus.getAloc();
		uploadLocation = newStatus.getUloc();
		globalAdmin = newStatus.getGadm();
		role = newStatus.getRole();
		locationType = newStatus.getLtype();
		positionPolicy = newStatus.getPos() != null ? newStatus.getPos() : 0;
		setUserStatus(newStatus, false);
	}

	/**
	 * With fetch time 0, the age equals the whole current epoch time, far above 28,800,000 ms, so
	 * a never-fetched status is always stale.
	 */
	public boolean isStatusStale() {
        long age = (System.currentTimeMillis() - getStatusFetchTime());
		return getUserStatus() == null || (age > MAX_STATUS_AGE);
	}
	
	public CheckinStatus getUserStatus(){
		return userStatus;
	}

	public boolean isAdmin(){
		return role != null && role == UserRole.ADMIN;
	}
	public boolean isCheckedIn(){
		return userStatus != null 
				&& userStatus.getType() != null
				&& userStatus.getType() == CheckType.IN;
	}
	
	/**
	 * Either the per-site ADMIN role or the global admin flag grants management.
	 */
	public boolean canManage(){
       return isAdmin() || globalAdmin;
	}
	
	public boolean isPositionPolicyOn(){
		return positionPolicy == 1;
	}
    /**
     * Persists at once by rewriting the entire status file.
     */
    public void setPositionPolicy(boolean on) {
        this.positionPolicy = on ? 1 : 0;
        saveUserStatus();
    }

	private void touchStatusFetchTime(){
		statusFetchTime = System.currentTimeMillis();
	}
	public boolean isAddLocation() {
		return addLocation;
	}
	public boolean isUploadLocation() {
		return uploadLocation;
	}
	public boolean isGlobalAdmin() {
		return globalAdmin;
	}
	
	private Long getLastLocationUpdate() {
		return lastLocationUpdate;
	}

	private long getStatusFetchTime() {
		return statusFetchTime;
	}
	
	/**
	 * Uses currentLocation, which is set by the constructor or setCurrentLocation and is not
	 * refreshed by setUserStatus.
	 */
	public boolean isCheckedInWithLedger(){
		return getUserStatus() != null && getUserStatus().isCheckedIn()
				&& getCurrentLocation() != null
				&& getCurrentLocation().getLedgerId() != null;
	}

    /**
     * The passed groups list is changed in place. An "all" group with id -1 goes to index 0 when
     * there are two or more groups, or exactly one that the user is not in. For example, [A] with
     * inGroup false becomes [All, A], while [A] with inGroup true selects nothing and clears the
     * stored group id. The saved group id is then looked up; with no match, selectedGroup and
     * filteredLocations are null.
     */
    public void setLocations(ArrayList<Place> locations, ArrayList<LocationGroup> groups, boolean inGroup,
                             Long lastu) {
        this.locations = locations;
        this.inGroup = inGroup;
        if (groups != null && (groups.size() > 1 || (groups.size() == 1 && !inGroup))){
            LocationGroup allGroup = new LocationGroup(-1L, context.getString(R.string.locselect_groups_all));
            groups.add(0, allGroup); // yes, top

            selectedGroup = findGroup(settings.getCurrGid(), groups);
            filteredLocations = filterLocationsByGroup(selectedGroup);
        }
        else{
            selectedGroup = null;
            filteredLocations = null;
            settings.setCurrGid(null);
        }

        this.groups = groups;

        // Both stamps are set before saving so the file holds them, and the LOC_UPDATE event is
        // posted only after the write.
        touchLocationFetchTime();
        setLastLocationUpdate(lastu);

        saveLocationCache();
        EventBusHelper.getInstance().post(
                new StatusHolder(PushType.LOC_UPDATE, false));
    }

    /**
     * Refresh is needed when there are no locations, no server stamp, or the stamp differs from
     * the status's lastlu. Once the first two checks pass, a loaded status is required, since
     * getLastlu is read from it.
     */
    public boolean needsLocationRefresh() {
        return !hasLocations() || getLastLocationUpdate() == null
                || !getLastLocationUpdate().equals(getUserStatus().getLastlu());
    }

    private void touchLocationFetchTime(){
        lastLocationFetch = System.currentTimeMillis();
    }
    /**
     * Null or non-positive values leave the old stamp in place. Others are rounded down to a whole
     * second, e.g. 1500123456789 becomes 1500123456000, matching second-precision server values.
     */
    private void setLastLocationUpdate(Long last){
        if(last != null && last > 0){
            lastLocationUpdate = (last / 1000) * 1000;
        }
    }
    public boolean isLocationTypeOther(){
        return locationType != null & SiteType.OTHER == locationType;
    }
	/**
	 * Linear search returning the first group with that id, or null. Id -1 finds the "all" group
	 * added by setLocations.
	 */
	private LocationGroup findGroup(long groupId, ArrayList<LocationGroup> groups){
		for( LocationGroup lg : groups){
			if (lg.getId() == groupId) return lg;
		}
		return null;
	}
	public ArrayList<Place> getLocations(){
		return locations;
	}

	public ArrayList<Place> getFilteredLocations() {
		return filteredLocations;
	}

	public Place getCurrentLocation() {
		return currentLocation;
	}

	public void setCurrentLocation(Place currentLocation) {
		this.currentLocation = currentLocation;
	}
	public Place getSecondaryLocation() {
		return secondaryLocation;
	}
	public void setSecondaryLocation(Place alternateLocation) {
		this.secondaryLocation = alternateLocation;
	}
	/**
	 * If group has members but user is not a member, this will get called even
	 * if user has only one location. If group has members and user is a member,
	 * this may get called if the user has more than one location.
	 */
	public LocationGroup getSelectedGroup(){
		return selectedGroup;
	}
	/**
	 * newGroup must be non-null, since its id is persisted. Choosing the "all" group (id -1) makes
	 * filteredLocations null.
	 */
	public void selectGroup(LocationGroup newGroup){
		selectedGroup = newGroup;
		settings.setCurrGid(selectedGroup.getId()); // persist
		filteredLocations = filterLocationsByGroup(newGroup);
	}
	public ArrayList<LocationGroup> getGroups() {
		return groups;
	}
    public boolean hasMultipleGroups() {
        return groups != null && groups.size() > 1;
    }
	
	/**
	 * Has normal sense. That is, it is true if there is at least one location.
	 * @return
	 */
	public boolean hasLocations(){
		return locations != null && locations.size() > 0;
	}
    /**
     * Has normal sense. That is, it is true if there is at least two locations.
     * @return
     */
    public boolean hasMultipleLocations(){
        return locations != null && locations.size() > 1;
    }
	/**
	 * Returns null for no group or "all". Otherwise it keeps, in full-list order, each location
	 * whose id matches a member, and stops once matches equal the member count. For example, with
	 * 2 members found at positions 0 and 3 of a 10-item list, the loop ends after position 3.
	 */
	private ArrayList<Place> filterLocationsByGroup(LocationGroup selectedGroup){
		if (selectedGroup == null || selectedGroup.getId() == -1L)
			return null;
		int found = 0;
		ArrayList<Place> filtered = new ArrayList<Place>();
		for(Place checkLoc : locations){
			for(Identifiable groupLoc : selectedGroup.getGroupLocations()){
				if (groupLoc.getId().equals(checkLoc.getId())){
					filtered.add(checkLoc);
					found++;
					break;
				}
			}
			if (found >= selectedGroup.getGroupLocations().size()){
				break; // done
			}
		}
		return filtered;		
	}
	
	/**
	 * Prefers the name carried in the status, then searches the cached locations, then falls back
	 * to the "no location" string. It returns null only when there is no status.
	 */
	public String getCurrentLocationName(){
		if (getUserStatus() == null){
			return null;
		}
		else if (getUserStatus().getLocId() != null
				&& getUserStatus().getLocName() != null){
			return getUserStatus().getLocName();
		}
		else{
            Place found = findCurrentLocation();
			return found != null ? found.getName() : context.getString(R.string.noLocation);
		}
	}
	
	/**
	 * Null when there is no list, no status, no status location id, or no location with a matching
	 * id.
	 */
	public Place findCurrentLocation(){
		if (locations == null) return null;
		Place found = null;
		if (getUserStatus() != null
				&& getUserStatus().getLocId() != null){
			for(Place location : locations){
				if (location.getId() == getUserStatus().getLocId()){
					found = location;
					break;
				}
			}
		}
        return found;
	}
    public Place findLocationById(Long locId) {
        if (locations == null) return null;
        Place found = null;
        for(Place location : locations){
            if (location.getId() == locId){
                found = location;
                break;
            }
        }
        return found;
    }

	/**
	 * A positive id replaces the matching entry in place. Otherwise, or when no entry matches, the
	 * location is inserted before the first entry whose lowercased name compares at or after it,
	 * or appended. For example, [alpha, delta] plus "Charlie" inserts at index 1. The finally
	 * block saves on every path, including the early returns.
	 */
	public void upsertLocation(Place loc) {
		try {
			if (loc.getId() > 0) {
				for (int i = 0; i < locations.size(); i++) {
					if (locations.get(i).getId() == loc.getId()) {
						locations.set(i, loc);
						return; // done
					}
				}
			}
			for (int i = 0; i < locations.size(); i++){
				if (locations.get(i).getName().toLowerCase().compareTo(loc.getName().toLowerCase()) >= 0) {
					locations.add(i, loc);
					return;
				}
			}
			locations.add(loc);
		} finally {
			saveLocationCache();
		}
	}

	/**
	 * Removes only the first entry with the same id and saves; with no match, neither the list nor
	 * the file changes.
	 */
	public void removeLocation(Place loc) {
		for (int i = 0; i < locations.size(); i++) {
			if (locations.get(i).getId() == loc.getId()) {
				locations.remove(i);
				saveLocationCache();
				return;
			}
		}
	}
	
	/**
	 * Rewrites the whole locations file; the lists are stored as JSON strings and the timestamps
	 * as boxed numbers.
	 */
	private void saveLocationCache(){
		HashMap<String, Object> css = new HashMap<String, Object>();
		css.put("locs", gson.toJson(locations));
		css.put("grps", gson.toJson(groups));
		css.put("uinGrp", inGroup);
        css.put("lastLuF", lastLocationUpdate);
		css.put("lastLocF", lastLocationFetch);
		
		// write
		CacheStorage.write(context, LOG_TAG, css, LOCATIONS_FILENAME);
	}
	
	/**
	 * Space list and selection live in SpaceCache; these four methods only forward to it.
	 */
	public ArrayList<NamedEntity> getSpaces(){
		return spaceCache.getSpaces();
	}
	public void setSpaces(ArrayList<NamedEntity> newSpaces){
		spaceCache.setSpaces(newSpaces);
	}
	public NamedEntity getSelectedSpace(){
		return spaceCache.getSelectedSpace();
	}
	public void setSelectedSpace(NamedEntity newSpace){
		spaceCache.setSelectedSpace(newSpace);
	}
}
