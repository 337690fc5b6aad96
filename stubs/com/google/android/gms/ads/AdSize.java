// Stand-in for the Google Mobile Ads SDK, which is not served: same names as the calls in the app; no ad ever fills.
package com.google.android.gms.ads;

/** A banner size; the stand-in only has the standard banner. */
public final class AdSize {
    /**
     * Carries no dimensions here, unlike the SDK's BANNER, which is 320x50.
     */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
