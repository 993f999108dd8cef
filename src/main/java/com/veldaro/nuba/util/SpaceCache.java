/*
 * Keeps the list of spaces in memory and in the scache.sv file through CacheStorage, and tracks
 * the selected space, whose id is persisted in AppPreferences. The constructor reads the file and,
 * if it holds a list, finds the selection again by that saved id. setSpaces writes or deletes the
 * file, and setSelectedSpace updates the saved id.
 */
package com.veldaro.nuba.util;

import android.content.Context;

import com.veldaro.nuba.android.model.NamedEntity;

import java.util.ArrayList;

/**
 * Cache of list of spaces. Also selected space is part of data model.
 * 
 */
class SpaceCache {
	
	private ArrayList<NamedEntity> spaces = null;
	private NamedEntity selectedSpace;
	private final Context context;
	private final AppPreferences preferences;
	
	public SpaceCache(Context context, AppPreferences prefs) {
		this.context = context;
		this.preferences = prefs;
		
		ArrayList<NamedEntity> spaces = null;
		try {			
			spaces = (ArrayList<NamedEntity>) CacheStorage.read(context,  "LN_SpaceCacheHandler", "scache.sv");
			if (spaces != null) {
				this.spaces = spaces;
				restoreSelectedSpace();
			} 		
		} catch (Exception e) {
			// A missing or unreadable file, or one that does not hold an ArrayList, leaves spaces
			// and selectedSpace null.
			Logger.log("LN_SpaceCacheHandler", "Could not read space cache file, not necessarily an error. : " + e.toString());
		} 
	}
	
	
	private void restoreSelectedSpace() {
		Long selectedSpaceId = preferences.getSpaceId();
		if (selectedSpaceId != null && spaces != null && spaces.size() > 0) {
			for (NamedEntity space : spaces) {
				// Ids are matched with equals on the boxed values; if no space matches, the
				// selection becomes null while the saved id is kept.
				if (space.getId().equals(selectedSpaceId)) {
					selectedSpace = space;
					return;
				}
			}
		}
		selectedSpace = null;
		
	}
	

	
	/**
	 * Cached list of spaces.
	 */	
	public ArrayList<NamedEntity> getSpaces() {
		return spaces;
	}




	public void setSpaces(ArrayList<NamedEntity> spaces) {
		this.spaces = spaces;
		if (spaces != null) {
			CacheStorage.write(context, "LN_SpaceCacheHandler", spaces, "scache.sv");
		} else {
			boolean del = CacheStorage.delete(context, "scache.sv");
			Logger.log("LN_SpaceCacheHandler", "clearCache;spaces file deleted? " + del);
		}
	}

	
	/**
	 * Space which user had last set as his "My space".
	 */
	public NamedEntity getSelectedSpace() {
		return selectedSpace;
	}


	public void setSelectedSpace(NamedEntity selectedSpace) {
		Logger.log("LN_SpaceCacheHandler", "setSelectedSpace;" + (selectedSpace != null
				? selectedSpace.getId() + ";" + selectedSpace.getName() : null));
		this.selectedSpace = selectedSpace;
		preferences.setSpaceId(selectedSpace != null ? selectedSpace.getId(): null);
	}
	
	
	public void clearCache() {
		setSpaces(null);
		// Set directly rather than through setSelectedSpace, so the saved space id in preferences
		// remains.
		selectedSpace = null;
	}
	
	

}
