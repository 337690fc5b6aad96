// Stand-in for the Google Mobile Ads SDK, which is not served: same names as the calls in the app; no ad ever fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner view. Like the SDK's, it needs a size and an ad unit before loadAd; a load answers onAdFailedToLoad (no fill) at once. */
public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        if (adListener != null) {
            // Called inside loadAd here, unlike the SDK, which reports the result later on the
            // main thread.
            adListener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill: ads stand-in"));
        }
    }

    /** Nothing runs in the stand-in, so there is nothing to resume. */
    public void resume() {
    }
}
