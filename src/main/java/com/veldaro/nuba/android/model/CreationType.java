/*
 * Maps each creation kind to a numeric id. toString and getName both return that id as text, so
 * TIME_AUTO gives "3".
 */
package com.veldaro.nuba.android.model;

public enum CreationType {
	SMS(0), MANUAL(1), APP(2), TIME_AUTO(3), APP_AUTO(4);
	
	private final int id;
	
	CreationType(int id) {
	    this.id = id;
	}
	
	public String toString() {
		return "" + id;
	}
	
	public String getName() {
		return "" + id;
	}
	
	/**
	 * An unknown id falls back to APP rather than failing.
	 */
	public static CreationType valueOf(int id) {
	    for (CreationType type: CreationType.values()) {
	        if (type.id == id) return type;
	    }
	    return APP;
	}
}
