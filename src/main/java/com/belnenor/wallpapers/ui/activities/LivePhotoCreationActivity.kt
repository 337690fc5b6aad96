/*
 * Runs the live-photo editing screen on top of EditorActivity. onCreate binds views into inherited
 * fields, builds an EditorState with gesture and playback handlers, then opens a shared image, a
 * project by id or the last opened project, or otherwise leaves the tap-to-create view clickable.
 * Because listener is set to this, editor callbacks toggle the loading dialog, the delete drawer
 * item and the erase tooltip. Clicks, local broadcasts and the companion resetCreationScreen all
 * act on the same inherited editor state. Back closes the drawer first, then may shrink the screen
 * into the FAB before finishing.
 */
package com.belnenor.wallpapers.ui.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.transition.Fade
import android.transition.TransitionInflater
import android.view.GestureDetector
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.facebook.drawee.view.SimpleDraweeView
import com.belnenor.wallpapers.App
import com.belnenor.wallpapers.R
import com.belnenor.wallpapers.models.UserModel
import com.belnenor.wallpapers.ui.views.slidingrootnav.SlidingRootNavLayout
import com.motion.core.models.Project
import java.util.HashMap
import unnamed.AnalyticsTracker
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import unnamed.AppUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import unnamed.EditHistory
import unnamed.EditorActivity
import unnamed.EditorState
import unnamed.LoginDialog
import unnamed.MessageDialogFragment
import unnamed.PlaybackHandler
import unnamed.PrefsStore
import androidx.appcompat.content.res.AppCompatResources
import unnamed.RevealCallback
import unnamed.RevealAnimationListener
import unnamed.ImageScaleListener
import unnamed.EditorGestureListener
import unnamed.SharedElementTransitionListener
import unnamed.TooltipBuilder
import unnamed.TooltipPlacement
import unnamed.TooltipView
import unnamed.ToolTipConfig

class LivePhotoCreationActivity : EditorActivity(), View.OnClickListener, View.OnTouchListener, EditorActivity.EditorListener {

    /**
     * Built at the end of onCreate as a non-cancelable progress dialog. onLoadStarted shows it
     * under the tag "loading", and onLoadFinished dismisses it only if it is currently added.
     */
    var loadingDialog: MessageDialogFragment? = null
    var fabAdd: View? = null
    /**
     * Set to this in onCreate, so the onClick branches that go through it call openGallery and
     * read projectLoaded on this same instance.
     */
    var creationActivity: LivePhotoCreationActivity? = null
    var drawerLayout: SlidingRootNavLayout? = null
    var loginDialog: LoginDialog? = null
    /**
     * Drawer entry that onProjectReady(true) shows and that onLoadFinished and onReset hide;
     * nothing else in this class changes its visibility.
     */
    var deleteProjectItem: View? = null
    /**
     * True only when the intent asked for show_animation, the API level is at least LOLLIPOP and
     * there was no saved state. It chooses the reveal exit in onBackPressed and the transparent
     * background in animateDrawerIn.
     */
    var showAnimation: Boolean = false

    /**
     * Registered in onCreate for the two local actions and unregistered in onDestroy, so it only
     * receives broadcasts while the activity exists.
     */
    val creationReceiver = CreationReceiver()

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        setContentView(R.layout.activity_live_photo)

        imageView = findViewById(R.id.logoMenuPrincipal)
        magnifier = findViewById(R.id.imageMagnifier)
        magnifierView = findViewById(R.id.imageMagnifierRoot)
        zoomHintIcon = findViewById(R.id.imageDetailsTools)
        progressView = findViewById(R.id.rl_create)
        toolbarLayout = findViewById(R.id.layoutPrincipal)
        controlsLayout = findViewById(R.id.toolBarPrincipal)
        statusText = findViewById(R.id.tv_start)

        playIcon = findViewById(R.id.iv_play)
        playIcon.setOnClickListener(this)
        playDrawable = AnimatedVectorDrawableCompat.create(playIcon.context, R.drawable.animated_drawable_play_to_stop)
        pauseDrawable = AnimatedVectorDrawableCompat.create(playIcon.context, R.drawable.animated_drawable_stop_to_play)

        // Tags the toolbar layout with the constant ZERO, which is 0.
        toolbarLayout.tag = ZERO
        // Controls and magnifier start hidden; resetCreationScreen hides the controls again when
        // the screen returns to its empty state.
        controlsLayout.visibility = View.INVISIBLE
        magnifierView.visibility = View.INVISIBLE
        zoomHintIcon.scaleType = ImageView.ScaleType.FIT_CENTER

        this.setLoadingVisible(true)
        progressView.setOnClickListener(this)

        imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // A fresh history is created for each onCreate; every branch that opens something clears
        // it before use.
        this.editHistory = EditHistory.create()

        val state = EditorState()

        state.activity = this
        state.yellowColorRes = R.color.yellow
        state.accentColorRes = R.color.colorAccent
        state.blackColorRes = R.color.black
        // setup runs before applyMode, and applyMode is called only when viewMode is nonzero,
        // passing viewId.
        state.setup()
        if (state.viewMode != 0)
            state.applyMode(state.viewId)
        // The detector's listener wraps this same state, so gestures on imageView act on the
        // editorState that is assigned next.
        state.gestureDetector = GestureDetector(this, EditorGestureListener(state))
        editorState = state
        state.playbackListener = PlaybackHandler(this)
        imageView.setScaleListener(ImageScaleListener(this))
        imageView.setOnTouchListener(this)

        var project: Project?

        // Open a shared image, the requested project or the last opened one
        if (bundle == null && intent.action == Intent.ACTION_SEND &&
                intent.type?.startsWith("image/") == true) {

            editHistory.clear()

            // The shared URI is only stored in pendingImageUri; this branch opens no project and
            // leaves project unassigned. It runs only on first creation (bundle null) for
            // ACTION_SEND with an image/ MIME type.
            val imageUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)

            pendingImageUri = imageUri
        } else if (intent.hasExtra("project_id")) {

            editHistory.clear()

            // hasExtra has already confirmed the key, so -1 is a fallback only. If no project
            // matches, the create view stays clickable so the user can pick an image.
            project = Project.findById(intent.getLongExtra("project_id", -1))

            if (project == null) {
                this.setLoadingVisible(true)
                progressView.isClickable = true
            } else
                openProject(project)
        } else {

            // Falls back to the id remembered under last_opened_project_id, with -1 when none is
            // stored.
            project = Project.findById(PrefsStore.getPrefs().getLong("last_opened_project_id", -1))

            // The remembered project is reopened only if it exists and no string preference is
            // stored under its name. For example, with a project named "A", a stored string for
            // "A" leaves the create view showing instead.
            if (project == null || PrefsStore.getString(project.name, null) != null) {
                this.setLoadingVisible(true)
                progressView.isClickable = true
            } else
                openProject(project)
        }

        creationActivity = this

        val toolbar = findViewById<Toolbar>(R.id.live_photo_toolbar)
        setSupportActionBar(toolbar)


        // Registers this activity as the EditorListener, so onLoadStarted, onLoadFinished,
        // onProjectReady, onDiscard and onReset below are called back.
        listener = this
        drawerLayout = findViewById(R.id.root)
        drawerLayout!!.setup(this, toolbar, bundle, findViewById(R.id.activity_main))
        // Swiping is disabled, so this class closes the drawer only through
        // changeMenuVisibility(true, 0f) in onClick and onBackPressed.
        drawerLayout!!.setSwipeDisabled(true)

        loginDialog = LoginDialog()

        fabAdd = findViewById(R.id.fab_add_theme)

        findViewById<View>(R.id.txt_done).setOnClickListener(this)

        // Login success and reset_creation_screen are the two actions CreationReceiver
        // distinguishes.
        val filter = IntentFilter().apply {
            addAction("com.belnenor.login.success")
            addAction("reset_creation_screen")
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(creationReceiver, filter)

        deleteProjectItem = drawerLayout!!.findViewById(R.id.drawer_item_delete_project)

        // With the shared-element entry, the drawer is not faded in here; the else branch animates
        // it in immediately instead.
        if (intent.getBooleanExtra("show_animation", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && bundle == null) {

            this.showAnimation = true

            val sharedTransition = TransitionInflater.from(this).inflateTransition(R.transition.changebounds_with_arcmotion)
            window.sharedElementEnterTransition = sharedTransition

            sharedTransition.addListener(SharedElementTransitionListener(this))

            val returnTransition = Fade()
            window.returnTransition = returnTransition
            // The return transition is a 300 ms fade.
            returnTransition.duration = 300
        } else
            animateDrawerIn()

        val preparingText = App.instance.getString(R.string.preparing)
        // The loading dialog has only a title, a wait icon and a progress indicator, with no
        // message, buttons or listener.
        val preparingDialog = MessageDialogFragment()
        val preparingArgs = Bundle()
        preparingArgs.putString("message", null)
        preparingArgs.putString("left_button_text", null)
        preparingArgs.putString("right_button_text", null)
        preparingArgs.putString("title", preparingText)
        preparingArgs.putInt("icon_resource", R.drawable.ic_wait)
        preparingArgs.putString("icon_url", null)
        preparingArgs.putBoolean("show_cancel", false)
        preparingArgs.putBoolean("show_progress", true)
        preparingDialog.arguments = preparingArgs
        preparingDialog.listener = null
        this.loadingDialog = preparingDialog
        preparingDialog.cancelable = false
        // The fragment flag blocks dismissal. The call on dialog takes effect only if the dialog
        // already exists, because of the safe call.
        preparingDialog.dialog?.setCancelable(false)

        val imageViewProfile = findViewById<SimpleDraweeView>(R.id.iv_profile)
        imageViewProfile.hierarchy.setPlaceholderImage(AppCompatResources.getDrawable(this, R.drawable.ic_default_profile))
        // The profile picture and name are filled only for a logged-in user; otherwise the
        // placeholder set above stays. CreationReceiver refreshes both after login.
        if (UserModel.obtain() != null) {
            imageViewProfile.setImageURI(UserModel.obtain()?.profile_pic)
            findViewById<TextView>(R.id.tv_sign_in).text = UserModel.obtain()?.name
        }

        AnalyticsTracker.logScreen("Creation Activity", HashMap())
    }

    // Shows the tooltip only once per preference key
    fun showTooltip(prefKey: String, text: String, tooltipId: Int, anchorView: View, placement: TooltipPlacement) {
        // The key is marked as shown before the tooltip is built. If building or attaching fails,
        // or no activity is found, the tooltip is still never offered again for that key.
        if (!PrefsStore.getBoolean(prefKey, false)) {

            PrefsStore.putBoolean(prefKey, true)


            val builder = TooltipBuilder(tooltipId)
            // ensureNotBuilt is called between setters, so every property is set while the builder
            // is still unbuilt.
            builder.ensureNotBuilt()
            builder.anchorView = anchorView
            builder.placement = placement
            builder.ensureNotBuilt()
            builder.margin = 6
            builder.displayDuration = 5000L
            builder.ensureNotBuilt()
            builder.enterDelay = 800L
            builder.ensureNotBuilt()

            builder.fadeDuration = 300L
            builder.ensureNotBuilt()
            builder.text = text
            builder.ensureNotBuilt()
            builder.maxWidth = 500
            builder.ensureNotBuilt()
            builder.dismissOnTouch = false
            builder.ensureNotBuilt()
            builder.arrowOffset = 0
            builder.style = R.style.ToolTipLayoutCustomStyle
            val defaultConfig = ToolTipConfig.DEFAULT
            builder.ensureNotBuilt()
            builder.config = defaultConfig
            builder.ensureNotBuilt()
            val config = builder.config
            // Throws when a config is present but not closed; with ToolTipConfig.DEFAULT this
            // depends on that object's closed flag.
            if (config != null && !config.closed) {
                throw IllegalStateException("Builder not closed")
            }
            builder.showArrow = true
            // Alignment to the anchor is kept only if it was already on and the placement is not
            // CENTER.
            builder.alignToAnchor = builder.alignToAnchor && builder.placement !== TooltipPlacement.CENTER


            val tooltipView = TooltipView(this, builder)
            // A new tooltip is added to the decor view of the activity found from its context,
            // using match-parent layout params. If no activity is found, it is not shown.
            if (tooltipView.parent == null) {

                val activity = AppUtils.findActivity(tooltipView.context)

                val lp = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)

                if (activity != null) {
                    (activity.window.decorView as ViewGroup).addView(tooltipView, lp)
                }
            }
        }
    }

    override fun onProjectReady(showDeleteOption: Boolean) {

        // This only ever shows the item; a false argument leaves its current visibility unchanged.
        if (showDeleteOption)
            deleteProjectItem!!.visibility = View.VISIBLE
    }

    override fun onLoadFinished(isProjectLoaded: Boolean) {

        if (loadingDialog != null && loadingDialog!!.isAdded) {
            loadingDialog!!.dismissDialog()
        }

        // Posted to the UI thread so the view change happens on the main thread whichever thread
        // reports the load. It hides the delete item whatever isProjectLoaded is.
        runOnUiThread { deleteProjectItem!!.visibility = View.GONE }
    }

    override fun onLoadStarted() {
        // Depends on loadingDialog having been assigned in onCreate, because of the !! operator.
        loadingDialog!!.showDialog(supportFragmentManager, "loading")
    }

    override fun onDiscard() {
        try {
            val anchorView = findViewById<View>(R.id.rl_btn_erase)
            // Shows the erase tooltip above the erase button at most once, under "key_erase". Any
            // exception, such as a missing anchor view, is swallowed.
            showTooltip("key_erase", getString(R.string.erase_tooltip_text), 100, anchorView, TooltipPlacement.TOP)
        } catch (e: Exception) {
        }

    }

    override fun onReset() {
        deleteProjectItem!!.visibility = View.GONE
    }

    override fun onClick(view: View) {
        // The base class handles the click first, then this when dispatches on the view id.
        super.onClick(view)

        when (view.id) {
            R.id.drawer_item_old_creation -> {
                startActivity(Intent(this, CreateActivity::class.java))
                editorState.reset()
            }

            R.id.drawer_item_new_live_photo -> {
                editorState.reset()
                openGallery()
                drawerLayout!!.changeMenuVisibility(true, 0f)
            }
            // The create view reacts only while no project is loaded: it resets the editor, then
            // opens the gallery.
            R.id.rl_create -> if (!creationActivity!!.projectLoaded) {
                resetEditor()
                creationActivity!!.openGallery()
            }
            R.id.txt_done ->
                if (projectLoaded) {
                    // Playback is stopped and the state reset before the export screen starts,
                    // which receives the edited flag and the current project.
                    editorState.stop()
                    editorState.reset()
                    imageView.stopAnimation()

                    val intent = Intent(this, LivePhotoExportActivity::class.java)
                    intent.putExtra("INTENT_EXPORT_AGAIN", edited)
                    intent.putExtra("PROJECT", project)
                    startActivity(intent)

                } else {
                    AppUtils.showToast(getString(R.string.select_an_image))
                    creationActivity!!.openGallery()
                }

            R.id.drawer_item_my_livep_hotos -> {

                // Started with request code 1, then the editor state is reset and the drawer
                // closed.
                startActivityForResult(Intent(this, MyLivePhotosActivity::class.java), 1)
                editorState.reset()
                drawerLayout!!.changeMenuVisibility(true, 0f)
            }

            R.id.tv_sign_in -> {
                // The dialog is shown only when no user is logged in and it is not already
                // visible, which avoids showing it twice.
                if (UserModel.obtain() == null && !loginDialog!!.isVisible) {
                    loginDialog!!.showDialog(supportFragmentManager, "LoginDialogInner")
                }
            }

            R.id.drawer_item_tutorial -> {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID")))
            }

            R.id.drawer_item_delete_project -> {
                if (projectLoaded) {

                    // Only the right button, labelled yes, acts: it resets the screen and deletes
                    // the project. The no button and cancel do nothing.
                    val deleteListener = object : MessageDialogFragment.DialogListener {
                        override fun onLeftButtonClick(view: View) {}

                        override fun onCancel() {}

                        override fun onRightButtonClick(view: View) {
                            resetCreationScreen(this@LivePhotoCreationActivity, true)
                        }
                    }
                    val message = App.instance.getString(R.string.delete_live_photo_title)
                    val yesText = App.instance.getString(R.string.yes)
                    val noText = App.instance.getString(R.string.no)
                    val deleteDialog = MessageDialogFragment()
                    val deleteArgs = Bundle()
                    deleteArgs.putString("message", message)
                    deleteArgs.putString("left_button_text", noText)
                    deleteArgs.putString("right_button_text", yesText)
                    deleteArgs.putString("title", null)
                    deleteArgs.putInt("icon_resource", R.drawable.ic_delete)
                    deleteArgs.putString("icon_url", null)
                    deleteArgs.putBoolean("show_cancel", false)
                    deleteArgs.putBoolean("show_progress", false)
                    deleteDialog.arguments = deleteArgs
                    deleteDialog.listener = deleteListener
                    deleteDialog.showDialog(supportFragmentManager, "UniversalDialog")
                } else
                    AppUtils.showToast(getString(R.string.select_an_image))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(creationReceiver)

    }

    override fun onBackPressed() {

        // An open drawer consumes the back press. Only a second press leaves the screen.
        if (!drawerLayout!!.isMenuHidden) {
            drawerLayout!!.changeMenuVisibility(true, 0f)
        } else {
            if (showAnimation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // FAB and drawer alphas are reversed from animateDrawerIn, so the FAB is visible
                // as the screen shrinks into it.
                fabAdd!!.alpha = 1f
                drawerLayout!!.alpha = 0f

                val rootView = findViewById<View>(R.id.main)

                // The reveal runs from the root's width down to half the FAB width, centred on the
                // root. For example, a 1080-px-wide root and a 112-px FAB shrink from 1080 to 56
                // over 300 ms.
                val finalRadius = fabAdd!!.width / 2

                val callback = object : RevealCallback {
                    override fun onRevealStart() {}


                    override fun onRevealEnd() {

                        // activity_main is hidden once the reveal ends so it does not show during
                        // the finishing transition.
                        val activityMain = this@LivePhotoCreationActivity.findViewById<View>(R.id.activity_main)
                        activityMain.alpha = 0f

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            finishAfterTransition()
                        } else {
                            finish()
                        }
                    }
                }

                // Shrink the screen back into the FAB before finishing
                val ca = ViewAnimationUtils.createCircularReveal(rootView, (rootView.left + rootView.right) / 2,
                        (rootView.top + rootView.bottom) / 2, rootView.width.toFloat(), finalRadius.toFloat())
                ca.addListener(RevealAnimationListener(rootView, this, R.color.colorPrimaryVeryDark, callback))
                ca.duration = 300
                ca.start()
            } else
                super.onBackPressed()
        }
    }

    override fun onNewIntent(intent: Intent) {
        // Only forwards to the base class; the activity's stored intent is not replaced and no
        // project is opened here.
        super.onNewIntent(intent)
    }

    fun animateDrawerIn() {

        // The background is cleared only for the animated entry, so the screen behind shows
        // through during the shared-element transition.
        if (showAnimation) {
            findViewById<View>(R.id.main).setBackgroundColor(Color.TRANSPARENT)
        }

        // The drawer fades in over 300 ms while the FAB fades out over 200 ms.
        drawerLayout!!.animate().alpha(1f).setDuration(300)
        fabAdd!!.animate().alpha(0f).setDuration(200)
    }

    /**
     * As an inner class, it reaches this activity's views and the companion reset directly.
     */
    inner class CreationReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // After login, the profile picture and name are reloaded from UserModel, which may
            // still yield null values.
            if (intent.action != null && intent.action == "com.belnenor.login.success") {

                val imageViewProfile = findViewById<SimpleDraweeView>(R.id.iv_profile)
                imageViewProfile.setImageURI(UserModel.obtain()?.profile_pic)
                findViewById<TextView>(R.id.tv_sign_in).text = UserModel.obtain()?.name

            } else if (intent.action != null && intent.action == "reset_creation_screen") {
                // The reset broadcast clears the screen without deleting the project.
                resetCreationScreen(this@LivePhotoCreationActivity, false)
            }
        }
    }

    companion object {

        const val ZERO = 0

        /**
         * Returns the activity to its empty tap-to-create state, and does nothing if the activity
         * is finishing. When shouldDelete is true, project must be non-null; the delete dialog
         * guarantees this only through its projectLoaded check.
         */
        fun resetCreationScreen(activity: LivePhotoCreationActivity, shouldDelete: Boolean) {

            if (!activity.isFinishing) {
                activity.projectLoaded = false
                activity.editHistory.clear()
                if (shouldDelete)
                    // The deletion must happen before the reference is set to null on the next
                    // line, or the project could no longer be reached.
                    activity.project!!.delete()
                activity.project = null
                // Shows the tap-to-create view again.
                activity.progressView.visibility = View.VISIBLE
                activity.zoomHintIcon.visibility = View.INVISIBLE
                activity.progressView.isClickable = true
                activity.controlsLayout.visibility = View.INVISIBLE
                // The bitmap is cleared before resetEditor runs, leaving no image on the empty
                // screen.
                activity.imageView.setImageBitmap(null)
                activity.resetEditor()
            }
        }
    }
}
