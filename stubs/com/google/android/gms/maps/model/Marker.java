// Stand-in for the Google Maps SDK's Marker: a placed marker with its title, position, icon and
// visibility; it draws no snippet or info window.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private String title;
    private LatLng position;
    private BitmapDescriptor icon;
    private boolean visible = true;
    private final Collection<Marker> map;

    /** Made by GoogleMap.addMarker; map holds the markers it shows. */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        title = options.title;
        position = options.position;
        icon = options.icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSnippet(String snippet) {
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
    }
}
