/*
 * The banner size and unit are set at construction, and the AdView is added as the frame's only
 * child; nothing loads until loadAd is called, and resume passes the host's resume on to the
 * banner.
 */
package com.belnenor.wallpapers.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import unnamed.AdManager

/** Banner slot: holds the ads SDK's banner view and shows only while it holds an ad (in this build the ads stand-in, which never fills). */
class AdMobWrapperLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val adView = AdView(context)

    init {
        adView.setAdSize(AdSize.BANNER)
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
        // Visibility follows each load outcome, so a success after a failure shows the frame
        // again; before any result, the frame keeps the visibility its layout gave it.
        adView.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                visibility = VISIBLE
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                visibility = GONE
            }
        })
        addView(adView)
    }

    fun loadAd() {
        adView.loadAd(AdManager.buildAdRequest())
    }

    fun resume() {
        adView.resume()
    }
}
