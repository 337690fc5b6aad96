// Stand-in for the Google Mobile Ads SDK, which is not served: same names as the calls in the app; no ad ever fills.
package com.google.android.gms.ads;

/** An ad request; the stand-in carries no targeting. */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
