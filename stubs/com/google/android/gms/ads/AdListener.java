// Stand-in for the Google Mobile Ads SDK, which is not served: same names as the calls in the app; no ad ever fills.
package com.google.android.gms.ads;

/** What a banner reports; the stand-in only ever reports onAdFailedToLoad. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
