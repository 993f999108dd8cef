// Stand-in for the Google Maps SDK's Marker: a placed marker with its title, snippet, position,
// icon, visibility and info window state.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private String title;
    private String snippet;
    private LatLng position;
    private BitmapDescriptor icon;
    private final boolean draggable;
    private boolean visible = true;
    private boolean infoWindowShown;
    private final Collection<Marker> map;

    /** Made by GoogleMap.addMarker; map holds the markers it shows. */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        title = options.title;
        snippet = options.snippet;
        position = options.position;
        icon = options.icon;
        draggable = options.draggable;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.remove(this);
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
