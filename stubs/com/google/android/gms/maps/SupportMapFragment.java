/*
 * Stand-in for Google Play services' SupportMapFragment (the map renderer is not rebuilt): a real
 * support Fragment, inflated from the layout, that hands out one GoogleMap keeping what is drawn.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A blank view, whereas the real fragment shows the rendered map.
        return new View(inflater.getContext());
    }

    /** The callback comes on the main thread, after the call. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(getActivity());
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
