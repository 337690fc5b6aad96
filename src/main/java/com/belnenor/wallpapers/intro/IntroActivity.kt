/*
 * Inflates the intro layout and wires its start button; everything else happens in that button's
 * click handler.
 */
package com.belnenor.wallpapers.intro

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.belnenor.wallpapers.R
import com.belnenor.wallpapers.ui.activities.LivePhotoCreationActivity
import unnamed.BaseFragmentActivity
import unnamed.PrefsStore

/** First-run intro: its start button records has_completed_intro and goes on to live photo creation. */
class IntroActivity : BaseFragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        findViewById<View>(R.id.btn_start).setOnClickListener {
            PrefsStore.putBoolean("has_completed_intro", true)
            startActivity(Intent(this, LivePhotoCreationActivity::class.java))
            // Finishing after starting the next screen takes the intro off the back stack, so Back
            // from the creation screen does not return to it.
            finish()
        }
    }
}
