/*
 * Stand-in for Google Play services' location (a device): the fused provider hands on to Android's
 * LocationManager and its GPS provider, whose fixes Robolectric simulates.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
        }

        public Location getLastLocation(GoogleApiClient client) {
            return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        /** Each new fix comes to the listener on the main thread. */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            android.location.LocationListener onFix = listener::onLocationChanged;
            listeners.put(listener, onFix);
            // Only GPS is used, paced by the fastest interval, and the client is not checked. The
            // real fused API mixes location sources and throws IllegalStateException when the
            // client is not connected.
            manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.fastestInterval, 0f,
                    onFix, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener onFix = listeners.remove(listener);
            if (onFix != null) {
                manager(client).removeUpdates(onFix);
            }
        }
    }
}
