/* Stand-in for Google Play services' Marker: one marker on the map, shown with its options. */
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    public final MarkerOptions options;
    private final List<Marker> shown;

    public Marker(List<Marker> shown, MarkerOptions options) {
        this.shown = shown;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void remove() {
        shown.remove(this);
    }

    public void setTitle(String title) {
        options.title = title;
    }

    /** The info window shows the title and snippet, which stay readable in options. */
    public void showInfoWindow() {
    }

    @Override
    public String toString() {
        return options.title + " | " + options.snippet + " @ " + options.position;
    }
}
