package com.belnenor.wallpapers.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** Banner slot: the ads SDK is not part of this build, so requests are only counted and never filled. */
class AdMobWrapperLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var requests = 0
        private set

    fun loadAd() {
        requests++
    }

    fun resume() {}
}
