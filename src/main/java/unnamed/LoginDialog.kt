/*
 * The sign-in form is built in onCreateView, and all of its work happens in the sign-in button's
 * click listener; showDialog is the guarded way to show it.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.belnenor.signin.SignInService
import com.belnenor.wallpapers.R
import com.belnenor.wallpapers.models.UserModel

/** Sign-in dialog: signs in through the sign-in service, stores the user and broadcasts com.belnenor.login.success. */
class LoginDialog : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_login, container, false)
        val nameField = view.findViewById<EditText>(R.id.et_name)
        view.findViewById<View>(R.id.btn_cancel).setOnClickListener { dismissAllowingStateLoss() }
        view.findViewById<View>(R.id.btn_sign_in).setOnClickListener {
            // A null account shows the name-required error on the field and keeps the dialog open.
            val account = SignInService.signIn(nameField.text.toString())
            if (account == null) {
                nameField.error = getString(R.string.login_name_required)
            } else {
                // The user is saved first, then the success action is broadcast inside this app
                // only, then the dialog closes.
                UserModel.save(UserModel().apply { name = account.name; profile_pic = account.photoUrl; user_id = account.id })
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(Intent("com.belnenor.login.success"))
                // Allowing state loss lets the dialog close even after the host has saved its
                // state.
                dismissAllowingStateLoss()
            }
        }
        return view
    }

    fun showDialog(fm: FragmentManager, tag: String?) {
        // Skips a dialog that is already added, and skips a manager whose state is saved, where
        // show would throw.
        if (!isAdded && !fm.isStateSaved) show(fm, tag)
    }
}
