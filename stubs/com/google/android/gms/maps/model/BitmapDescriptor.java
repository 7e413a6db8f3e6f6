/* Stand-in for Google Play services' BitmapDescriptor: a marker icon, named by its drawable. */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
