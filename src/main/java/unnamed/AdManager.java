/*
 * Static helpers only: every request is a default AdRequest, and the banner switch is read from
 * the preferences on each call, so a change applies from the next check.
 */
package unnamed;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/** Ad requests, the banner switch and the loaded interstitial (over the ads SDK; in this build its stand-in, which never fills). */
public final class AdManager {
    private AdManager() {
    }

    public static AdRequest buildAdRequest() {
        // No targeting or extras are added to the request.
        return new AdRequest.Builder().build();
    }

    /** Banners show unless the "setting_key_banner_ad_enabled" preference is off. */
    public static boolean isBannerEnabled() {
        return PrefsStore.getBoolean("setting_key_banner_ad_enabled", true);
    }

    /** Keeps the last loaded interstitial in interstitialAd until it is shown; a failed load clears it. */
    public static class InterstitialCallback extends InterstitialAdLoadCallback {
        /**
         * One shared instance, so every interstitial load that passes it writes to the same static
         * interstitialAd.
         */
        public static final InterstitialCallback callback = new InterstitialCallback();
        public static InterstitialAd interstitialAd;

        @Override
        public void onAdLoaded(InterstitialAd ad) {
            interstitialAd = ad;
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            interstitialAd = null;
        }
    }
}
