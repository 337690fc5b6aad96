/*
 * Every part of the view comes from string, boolean and int arguments, and each part without a
 * value is hidden. Button clicks go to listener and then close the dialog, while the close button
 * and back-press cancels reach listener.onCancel through onCancel. listener and cancelable are
 * plain fields, so they must be set before showing.
 */
package unnamed

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.belnenor.wallpapers.R
import com.facebook.drawee.view.SimpleDraweeView

/** Message dialog: icon, title, message, optional progress and up to two buttons, reporting to listener. */
class MessageDialogFragment : DialogFragment() {
    interface DialogListener {
        fun onLeftButtonClick(view: View)
        fun onRightButtonClick(view: View)
        fun onCancel()
    }

    @JvmField var listener: DialogListener? = null
    @JvmField var cancelable = true

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // cancelable is read only here, so setting it after creation has no effect.
        isCancelable = cancelable
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        // Missing arguments act like an empty bundle, so every part is hidden.
        val args = arguments ?: Bundle()
        val view = inflater.inflate(R.layout.dialog_message, container, false)
        // Hides the view when its text is null or empty, and returns the view so buttons can be
        // given click listeners.
        fun bind(id: Int, key: String) = view.findViewById<TextView>(id).apply {
            text = args.getString(key)
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        bind(R.id.tv_title, "title")
        bind(R.id.tv_message, "message")
        // listener is told before the dialog closes; with no listener, the click only closes it.
        bind(R.id.btn_left, "left_button_text").setOnClickListener { listener?.onLeftButtonClick(it); dismissDialog() }
        bind(R.id.btn_right, "right_button_text").setOnClickListener { listener?.onRightButtonClick(it); dismissDialog() }
        view.findViewById<View>(R.id.btn_close).run {
            visibility = if (args.getBoolean("show_cancel")) View.VISIBLE else View.GONE
            // cancel, unlike dismiss, reaches onCancel and so also reaches listener.onCancel.
            setOnClickListener { dialog?.cancel() }
        }
        view.findViewById<View>(R.id.progress).visibility = if (args.getBoolean("show_progress")) View.VISIBLE else View.GONE
        val icon = view.findViewById<SimpleDraweeView>(R.id.iv_icon)
        // getInt yields 0 for a missing key, so 0 means no icon resource.
        val res = args.getInt("icon_resource")
        val url = args.getString("icon_url")
        if (res != 0) icon.hierarchy.setPlaceholderImage(res)
        if (url != null) icon.setImageURI(url)
        // The icon shows if either source is set; when both are set, the resource is the
        // placeholder while the url loads.
        icon.visibility = if (res != 0 || url != null) View.VISIBLE else View.GONE
        return view
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancel()
    }

    fun showDialog(fm: FragmentManager, tag: String?) {
        if (!isAdded && !fm.isStateSaved) show(fm, tag)
    }

    fun dismissDialog() {
        // Does nothing when the dialog is not added, so a second call is harmless.
        if (isAdded) dismissAllowingStateLoss()
    }
}
