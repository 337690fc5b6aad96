/*
 * Example: position 0 keeps full size, ±1 gives 0.75 and ±2 gives 0.5, unless minScale is higher,
 * in which case minScale wins.
 */
package unnamed

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs
import kotlin.math.max

/** Shrinks pager pages by their distance from the centre: a quarter per page width, never below minScale. */
class ScalePageTransformer(private val minScale: Float) : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        val scale = max(minScale, 1f - abs(position) * 0.25f)
        page.scaleX = scale
        page.scaleY = scale
    }
}
