/*
 * Stand-in for Google Play services' GoogleMap (the map renderer is not rebuilt): it keeps the markers
 * drawn and the camera, for the start and the tests to read, and plays a user's drag with drag().
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public final List<Marker> markers = new ArrayList<>();
    public CameraPosition camera;
    private final Context context;
    private OnMarkerDragListener dragListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    /** The device's own dot is not drawn: the app draws its own marker. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** Throws Resources.NotFoundException when the icon's drawable does not exist. */
    public Marker addMarker(MarkerOptions options) {
        // With no icon set this throws NullPointerException; the real map draws its default
        // marker.
        context.getResources().getDrawable(options.icon.resourceId, null);
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        dragListener = listener;
    }

    public void animateCamera(CameraPosition position) {
        // The camera jumps at once; the real map moves it over time.
        camera = position;
    }

    /** The user's finger: drags the marker to a new place. */
    public void drag(Marker marker, LatLng to) {
        dragListener.onMarkerDragStart(marker);
        marker.options.position = to;
        dragListener.onMarkerDrag(marker);
        dragListener.onMarkerDragEnd(marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }
}
