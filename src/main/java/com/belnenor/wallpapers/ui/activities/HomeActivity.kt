/*
 * Main screen: a sliding side menu wrapped around the toolbar, a four-tab pager of feed fragments,
 * a profile header, and a floating button for creating a live photo. onCreate builds these in
 * order, runs a remote-config update check, and then routes the launch intent; onNewIntent routes
 * later intents the same way. A local login-success broadcast refreshes the profile header; its
 * receiver is registered in onCreate and unregistered in onDestroy. onClick dispatches the
 * side-menu entries, sign-in and the floating button. openLivePhotoCreation sends users who have
 * not completed the intro to IntroActivity instead.
 */
package com.belnenor.wallpapers.ui.activities

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.belnenor.wallpapers.App
import com.belnenor.wallpapers.R
import com.belnenor.wallpapers.intro.IntroActivity
import com.belnenor.wallpapers.models.UserModel
import com.belnenor.wallpapers.ui.views.SwipeableViewPager
import com.belnenor.wallpapers.ui.views.slidingrootnav.SlidingRootNavLayout
import unnamed.AnalyticsTracker
import unnamed.AppUtils
import unnamed.BaseActivity
import unnamed.FeedFragment
import unnamed.FeedFragmentFactory
import unnamed.LoginDialog
import unnamed.PrefsStore
import unnamed.RemoteConfig
import unnamed.TabSelectionListener
import unnamed.ToolbarHelper
import androidx.fragment.app.FragmentManager
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.core.app.ActivityOptionsCompat
import androidx.appcompat.content.res.AppCompatResources

class HomeActivity : BaseActivity(), View.OnClickListener {
    private var slidingRootNav: SlidingRootNavLayout? = null
    private lateinit var toolbarHelper: ToolbarHelper
    private var viewPager: SwipeableViewPager? = null
    private var fab: FloatingActionButton? = null
    private var loginDialog: LoginDialog? = null

    private var pagerAdapter: TabPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);

        // The from_crash extra is set by the App crash handler when it schedules a restart.
        if (intent.getBooleanExtra("from_crash", false)) {
            AppUtils.showMessage(getString(R.string.app_restarted))
        }

        setContentView(R.layout.activity_home)
        toolbarHelper = ToolbarHelper(this, false, getString(R.string.app_name))
        slidingRootNav = findViewById(R.id.root)
        // setup takes the toolbar built by ToolbarHelper, so toolbarHelper must be created first.
        slidingRootNav!!.setup(this, toolbarHelper.toolbar, savedInstanceState, findViewById(R.id.activity_main))
        loginDialog = LoginDialog()
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, IntentFilter("com.belnenor.login.success"))
        pagerAdapter = TabPagerAdapter(supportFragmentManager)
        // The order of addFragment calls fixes the tab positions: 0 trending, 1 recent, 2
        // downloads, 3 created. Numeric deep links in handleIntent and the tabTitles array both
        // rely on this order.
        pagerAdapter!!.addFragment(FeedFragmentFactory.newInstance("trending"))
        pagerAdapter!!.addFragment(FeedFragmentFactory.newInstance("recent"))
        pagerAdapter!!.addFragment(FeedFragmentFactory.newInstance("downloads"))
        pagerAdapter!!.addFragment(FeedFragmentFactory.newInstance("created"))
        fab = findViewById(R.id.fab)

        viewPager = findViewById(R.id.main_view_pager)
        viewPager?.setAdapter(pagerAdapter)
        // With four pages, a limit of 3 on each side keeps every feed fragment alive while tabs
        // are switched.
        viewPager?.offscreenPageLimit = 3
        viewPager?.isEnabled = true

        val tabLayout = findViewById<TabLayout>(R.id.main_tab_layout)
        // setupWithViewPager creates one tab per adapter page, so tabCount matches the four added
        // fragments.
        tabLayout.setupWithViewPager(viewPager)


        // Indexed by tab position, so the array must have at least as many entries as the adapter
        // has pages.
        val tabTitles = arrayOf<String?>("Trending", "Recent", "Downloads", "Created")
        for (i in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(i)
            if (tab != null) {
                val view = LayoutInflater.from(this).inflate(R.layout.tab_main, tabLayout, false)
                val tabText = view.findViewById<TextView>(R.id.text)
                tabText.text = tabTitles[i]


                tab.setCustomView(view)

                // Only the tab that is current at creation gets the underline and bold text. Later
                // selection changes are left to the listener added below.
                if (i == viewPager!!.currentItem) {
                    view.findViewById<View>(R.id.underline).visibility = View.VISIBLE
                    tabText.isSelected = true
                    tabText.typeface = Typeface.DEFAULT_BOLD
                }

                // Hiding the last tab's divider leaves dividers only between tabs.
                if (i == tabLayout.tabCount - 1) {
                    view.findViewById<View>(R.id.divider).visibility = View.GONE
                }
            }
        }

        tabLayout.addOnTabSelectedListener(TabSelectionListener())


        val profileView = findViewById<SimpleDraweeView>(R.id.iv_profile)
        val hierarchy = profileView.hierarchy
        val ph = AppCompatResources.getDrawable(this, R.drawable.ic_default_profile)
        // The placeholder stays visible when no user is signed in or the profile picture fails to
        // load.
        hierarchy.setPlaceholderImage(ph)

        // The picture and name are filled in only for a signed-in user; otherwise the layout's
        // sign-in text remains.
        if (UserModel.obtain() != null) {
            profileView.setImageURI(UserModel.obtain()?.profile_pic)
            val tvSignIn = findViewById<TextView>(R.id.tv_sign_in)
            tvSignIn.text = UserModel.obtain()?.name
        }

        checkForUpdate()

        val intent = getIntent();
        handleIntent(intent);
    }

    private fun handleIntent(intent: Intent) {
        // A numeric last path segment selects that tab if it is below the page count, so ".../2"
        // opens Downloads and ".../7" is ignored. A non-numeric or null segment throws
        // NumberFormatException; "jobs_status" then opens live photo creation, and anything else
        // is ignored.
        if (intent.data != null) {
            try {
                val index = Integer.parseInt(intent.data!!.lastPathSegment)
                if (index < pagerAdapter!!.count) {
                    viewPager!!.setCurrentItem(index)
                }
            } catch (e: NumberFormatException) {
                if ("jobs_status" == intent.data!!.lastPathSegment) {
                    openLivePhotoCreation()
                }
            }

        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * A forced update is needed when last_supported_version exceeds 28. The dialog appears if the
     * update is forced or latest_version is newer than the stored canceled_version, and
     * latest_version also exceeds 28. For example, with latest 30, last supported 25 and canceled
     * 30, nothing is shown; with canceled 29, an optional prompt is shown.
     */
    private fun checkForUpdate() {
        val latestVersion = RemoteConfig.getInstance().config.getLong("latest_version")
        val lastSupportedVersion = RemoteConfig.getInstance().config.getLong("last_supported_version")
        // 28 is the version code of this build
        val forceUpdate = lastSupportedVersion > 28

        if (forceUpdate || latestVersion > PrefsStore.getPrefs().getInt("canceled_version", 0)) {

            if (RemoteConfig.getInstance().config.getLong("latest_version") > 28) {

                // App Update is available
                val builder = AlertDialog.Builder(this@HomeActivity)
                builder.setTitle(getString(R.string.update_available) + " version " + latestVersion)
                builder.setMessage(getString(R.string.update_msg))
                builder.setCancelable(false)

                // Cancel closes the activity only when the update is forced. In every case it
                // records latestVersion as canceled, so an optional prompt returns only when a
                // higher latest_version arrives. A forced prompt ignores canceled_version and
                // reappears on every check.
                builder.setNegativeButton(getString(R.string.cancel), DialogInterface.OnClickListener { di, which ->
                    if (forceUpdate) {
                        finish()
                    }
                    di.dismiss()

                    // Mark version as canceled
                    PrefsStore.getPrefs().edit().putInt("canceled_version", latestVersion.toInt()).apply()
                })

                // Opens this package's Play Store page. Request code 1067 makes onActivityResult
                // run checkForUpdate again, so the dialog returns while the conditions still hold.
                builder.setPositiveButton(getString(R.string.update), DialogInterface.OnClickListener { dialog, _ ->
                    val uri = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")

                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivityForResult(intent, 1067)

                    dialog.dismiss()
                })

                builder.setOnCancelListener(CanceledVersionListener(latestVersion))
                val alertDialog = builder.create()
                alertDialog.show()
            }
        }
    }

    /**
     * On cancel, it dismisses the dialog and stores the given version as canceled, narrowed to Int
     * like the negative-button path.
     */
    class CanceledVersionListener(private val canceledVersion: Long) : DialogInterface.OnCancelListener {

        override fun onCancel(dialog: DialogInterface) {
            dialog.dismiss()

            // Mark version as canceled
            PrefsStore.getPrefs().edit().putInt("canceled_version", canceledVersion.toInt()).apply()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1067) {
            checkForUpdate()
        }
    }

    override fun onBackPressed() {
        // Back first closes an open side menu; the activity is left only when the menu is already
        // closed.
        if (!slidingRootNav!!.isMenuClosed) {
            slidingRootNav!!.changeMenuVisibility(true, 0.0f)
        } else {
            super.onBackPressed()
        }

    }

    override fun onResume() {
        super.onResume()
        this.adLayout?.resume()
    }

    private val loginReceiver = LoginReceiver()

    inner class LoginReceiver : BroadcastReceiver() {

        // Reloads the header from UserModel.obtain(). If it returns null, both the image URI and
        // the name are set to null.
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != null) {
                when (intent.action) {
                    "com.belnenor.login.success" -> {
                        val profileView = findViewById<SimpleDraweeView>(R.id.iv_profile)
                        profileView.setImageURI(UserModel.obtain()?.profile_pic)
                        val tvSignIn = findViewById<TextView>(R.id.tv_sign_in)
                        tvSignIn.text = UserModel.obtain()?.name
                    }
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.root_community -> {
                val map = hashMapOf<String, String>()
                AnalyticsTracker.logEvent("Open Community", map)
                var intent: Intent
                try {
                    // getPackageInfo throws when the Facebook app is not installed, so the catch
                    // switches to the web page. Both URIs use facebook_page_id from remote config.
                    App.instance.packageManager.getPackageInfo("com.facebook.katana", 0)
                    intent = Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + RemoteConfig.getInstance().config.getString("facebook_page_id")))
                } catch (e1: Exception) {
                    intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + RemoteConfig.getInstance().config.getString("facebook_page_id")))
                }
                try {
                    // NEW_TASK is added because the start goes through the Application context
                    // rather than this activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    App.instance.startActivity(intent)
                } catch (e2: ActivityNotFoundException) {
                    AppUtils.showMessage(App.instance.getString(R.string.no_browser))
                }

            }

            R.id.root_settings -> {
                slidingRootNav!!.changeMenuVisibility(true, 0.0f)
                startActivity(Intent(this, SettingsActivity::class.java))
            }

            R.id.tv_sign_in -> {
                // The dialog is shown only when signed out and not already visible, which keeps
                // the same fragment from being shown twice.
                if (UserModel.obtain() == null && !loginDialog!!.isVisible) loginDialog!!.show(supportFragmentManager, "LoginDialog")
            }

            R.id.root_new_live_photo -> {
                val intent = Intent(this, LivePhotoCreationActivity::class.java)
                // The menu entry opens creation without the shared-element animation, and it skips
                // the intro check done by openLivePhotoCreation.
                intent.putExtra("show_animation", false)
                startActivity(intent)
            }

            R.id.fab -> openLivePhotoCreation()

        }
    }

    private fun openLivePhotoCreation() {
        if (PrefsStore.getBoolean("has_completed_intro", false)) {
            val intent = Intent(this, LivePhotoCreationActivity::class.java)
            intent.putExtra("show_animation", true)
            // The floating button must have a transition name, or the !! throws.
            val transitionName = ViewCompat.getTransitionName(fab!!)!!

            val options: ActivityOptionsCompat = if (Build.VERSION.SDK_INT >= 21) {
                ActivityOptionsCompat.makeSceneTransitionAnimation(this, fab!!, transitionName)
            } else {
                ActivityOptionsCompat.makeBasic()
            }
            startActivity(intent, options.toBundle())
        } else {
            startActivity(Intent(this, IntroActivity::class.java))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver)
    }

    /**
     * Returns the prebuilt fragments in the order they were added; getItem throws
     * IndexOutOfBoundsException for positions past the list.
     */
    inner class TabPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val fragmentList = ArrayList<FeedFragment>()

        override fun getItem(i: Int): FeedFragment {
            return fragmentList[i]
        }

        override fun getCount(): Int {
            return fragmentList.size
        }

        fun addFragment(customFragment: FeedFragment) {
            fragmentList.add(customFragment)
        }
    }
}
