/* Stand-in for Google Play services' ads (an ad service that is not rebuilt): nothing is fetched. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Sets nothing up, whereas the SDK initializes ads for the app.
     */
    public static void initialize(Context context, String appId) {
    }
}
