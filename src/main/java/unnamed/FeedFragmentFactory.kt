/*
 * Builds a FeedFragment carrying its tab type under "type", the argument FeedFragment reads to
 * choose its content.
 */
package unnamed

import android.os.Bundle

/** Makes the home tabs: a FeedFragment of a type ("trending", "recent", "downloads" or "created"). */
object FeedFragmentFactory {
    @JvmStatic
    fun newInstance(type: String) = FeedFragment().apply { arguments = Bundle().apply { putString("type", type) } }
}
