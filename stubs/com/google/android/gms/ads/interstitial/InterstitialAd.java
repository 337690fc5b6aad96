// Stand-in for the Google Mobile Ads SDK, which is not served: same names as the calls in the app; no ad ever fills.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import java.util.concurrent.atomic.AtomicInteger;

/** A full-screen ad. load counts the request in loadRequests and answers onAdFailedToLoad (no fill) at once. */
public abstract class InterstitialAd {
    public static final AtomicInteger loadRequests = new AtomicInteger();

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        loadRequests.incrementAndGet();
        // Answered inside load here, unlike the SDK, which calls back later on the main thread.
        callback.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill: ads stand-in"));
    }

    public abstract void show(Activity activity);
}
