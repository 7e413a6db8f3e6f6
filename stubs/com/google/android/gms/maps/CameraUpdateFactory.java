/* Stand-in for Google Play services' CameraUpdateFactory: the update is the position to move to. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdateFactory {
    public static CameraPosition newCameraPosition(CameraPosition position) {
        // Returns the position itself, whereas the real factory wraps it in a CameraUpdate.
        return position;
    }
}
