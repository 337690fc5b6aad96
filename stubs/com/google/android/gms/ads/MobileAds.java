// Stand-in for the Google Mobile Ads SDK, which is not served: same names as the calls in the app; no ad ever fills.
package com.google.android.gms.ads;

import android.content.Context;

/** SDK start-up and request configuration; with no ad to serve, the stand-in keeps neither. */
public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration config) {
    }
}
