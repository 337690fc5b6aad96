/*
 * Binds each settings switch to one boolean preference: the switch starts from the stored value,
 * and every toggle is written back at once, with no separate save step.
 */
package com.belnenor.wallpapers.ui.activities

import android.os.Bundle
import android.widget.CompoundButton
import com.belnenor.wallpapers.R
import unnamed.BaseFragmentActivity
import unnamed.PrefsStore
import unnamed.ToolbarHelper

/** Settings: notification and full-screen ad switches, stored as booleans (default on). */
class SettingsActivity : BaseFragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        ToolbarHelper(this, true, getString(R.string.settings))
        bind(R.id.switch_notifications, "sKey_notifications")
        bind(R.id.switch_full_screen_ad, "setting_key_full_screen_ad_enabled")
    }

    private fun bind(id: Int, key: String) = findViewById<CompoundButton>(id).run {
        // Setting isChecked before the listener is attached keeps the initial state from being
        // written back as a change.
        isChecked = PrefsStore.getBoolean(key, true)
        setOnCheckedChangeListener { _, on -> PrefsStore.putBoolean(key, on) }
    }
}
