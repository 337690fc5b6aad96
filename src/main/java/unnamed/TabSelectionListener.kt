/*
 * Only tabs with a custom view holding underline and text are styled; others are skipped, and
 * reselecting changes nothing.
 */
package unnamed

import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import com.belnenor.wallpapers.R
import com.google.android.material.tabs.TabLayout

/** Moves the underline and the bold, selected text to the selected tab's custom view. */
class TabSelectionListener : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) = mark(tab, true)

    override fun onTabUnselected(tab: TabLayout.Tab) = mark(tab, false)

    override fun onTabReselected(tab: TabLayout.Tab) {}

    private fun mark(tab: TabLayout.Tab, on: Boolean) {
        val view = tab.customView ?: return
        // INVISIBLE rather than GONE keeps the underline's space, so the tab does not change size.
        view.findViewById<View>(R.id.underline).visibility = if (on) View.VISIBLE else View.INVISIBLE
        view.findViewById<TextView>(R.id.text).run {
            // isSelected lets a selector on the text change its look.
            isSelected = on
            typeface = if (on) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }
}
