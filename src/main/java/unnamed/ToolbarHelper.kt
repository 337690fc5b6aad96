/*
 * All the work happens in the constructor, so the content holding toolbar, tv_title and btn_back
 * must already be set. The action bar's own title is turned off so that only tv_title shows the
 * title, and btn_back keeps its layout visibility unless showBack is true.
 */
package unnamed

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.belnenor.wallpapers.R

/** Sets up the included toolbar: action bar, title text and an optional back button. */
class ToolbarHelper(activity: AppCompatActivity, showBack: Boolean, title: String?) {
    @JvmField val toolbar: Toolbar = activity.findViewById(R.id.toolbar)

    init {
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar?.setDisplayShowTitleEnabled(false)
        activity.findViewById<TextView>(R.id.tv_title).text = title
        if (showBack) activity.findViewById<View>(R.id.btn_back).run {
            visibility = View.VISIBLE
            setOnClickListener { activity.onBackPressed() }
        }
    }
}
