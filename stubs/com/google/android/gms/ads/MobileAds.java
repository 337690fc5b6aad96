// Stand-in for the Google Mobile Ads SDK, which is not served: same names as the calls in the app; no ad ever fills.
package com.google.android.gms.ads;

import android.content.Context;

/** SDK start-up and request configuration; the stand-in only records them. */
public final class MobileAds {
    private static boolean initialized;
    private static RequestConfiguration configuration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setRequestConfiguration(RequestConfiguration config) {
        configuration = config;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return configuration;
    }
}
