/*
 * Each page is built only from its "vw_model" argument, a VWModelContainer like those FeedFragment
 * sends to PreviewActivity; the fragment keeps no fields.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.belnenor.wallpapers.R
import com.belnenor.wallpapers.models.VWModelContainer
import com.facebook.drawee.view.SimpleDraweeView

/** One page of PreviewActivity: the picture and name of its "vw_model". */
class PreviewFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_preview, container, false)
        // Missing arguments give a null model, and the image and name then get null.
        val model = arguments?.getParcelable<VWModelContainer>("vw_model")
        view.findViewById<SimpleDraweeView>(R.id.preview_image)!!.setImageURI(model?.thumbnail)
        view.findViewById<TextView>(R.id.preview_name)!!.text = model?.name
        return view
    }
}
