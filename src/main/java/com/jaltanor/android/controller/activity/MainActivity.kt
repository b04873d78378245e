/*
 * Hosts the app's five bottom-navigation tabs in one fragment container, creating each tab's
 * fragment on first use and switching by showing one while hiding the rest. onCreate clears
 * fragments the system restored and brings back the saved tab, then initContent shows that tab,
 * wires the toolbar, app bar and bottom menu, and starts the loading indicator. Between onStart
 * and onStop the activity listens for plain string events that toggle the network banner, the
 * inbox dot and the loading indicator. Back presses walk back through indexHistory before a double
 * press exits, and appBarLock sets app bar scrolling per tab.
 */
package com.jaltanor.android.controller.activity

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.google.android.material.appbar.AppBarLayout
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.inbox.InboxActivity
import com.jaltanor.android.controller.activity.utils.SmartKeyboardActivity
import com.jaltanor.android.controller.fragment.AnalysisFragment
import com.jaltanor.android.controller.fragment.DepositFragment
import com.jaltanor.android.controller.fragment.MineFragment
import com.jaltanor.android.controller.fragment.QuotesFragment
import com.jaltanor.android.controller.fragment.TradingFragment
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.disableTooltip
import com.jaltanor.android.ext.toDpInPx
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.AppsConfig
import com.jaltanor.android.utils.CustomerServiceUtils
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.NetworkUtils
import com.jaltanor.android.utils.SocketUtils
import com.jaltanor.android.utils.TransitionUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.widget.CustomAppBarLayoutBehavior
import com.jaltanor.android.widget.PopupBanner
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Suppress("SpellCheckingInspection")
class MainActivity : SmartKeyboardActivity() {
    companion object {
        /**
         * Set in onCreate and cleared in onDestroy only while it still points to this activity, so
         * a destroyed older instance does not clear a newer one.
         */
        var instance: MainActivity? = null
    }

    /**
     * Either 0 or 1: set to 1 by the first back press at the root tab and reset to 0 two seconds
     * later by a background thread.
     */
    private var mBackKeyPressedTimes = 0

    /**
     * Replaced on every onApiFailure event and cancelled in onDestroy, so only the newest timer
     * hides the network banner.
     */
    private var apiFailureTimer: Timer? = null

    /**
     * Index into fragments, 0 to 4, saved under "selected_tab" so a recreated activity reopens the
     * same tab.
     */
    private var currentPosition = 0

    // Selected bottom navigation item ids, used to step back on back press
    private val indexHistory: ArrayList<Int> = arrayListOf(R.id.navigation_hq)

    /**
     * One slot per tab position; a slot stays null until switchFragment first opens that tab.
     */
    private val fragments: ArrayList<Fragment?> = arrayListOf(null, null, null, null, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        App.getInstance().addActivity(this)
        TransitionUtils.animateSlideLeft(this)

        setContentView(getLayoutResId())
        setSupportActionBar(toolbar)

        if (savedInstanceState != null) {
            // The tabs the system brought back would stay hidden beside new ones: they go, and the
            // tab that was showing is shown again.
            supportFragmentManager.beginTransaction().apply {
                // commitNow finishes the removal before initContent adds fresh fragments into the
                // same container.
                supportFragmentManager.fragments.filter { it.id == R.id.fragment_content }.forEach { remove(it) }
            }.commitNow()
            currentPosition = savedInstanceState.getInt("selected_tab", 0)
        }

        initContent()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start; if any config call throws, the rest of the block, including
        // EventBus registration, is skipped and the exception is dropped.
        try {
            AppsConfig.initAppsConfig()
            AppsConfig.versionCheck(this)
            AppsConfig.maintenanceCheck(this)
            EventBus.getDefault().register(this)
        } catch (e: Exception) {
        }
    }

    override fun onStop() {
        super.onStop()
        try {
            // Pairs with the registration in onStart, so events are only received while the
            // activity is started.
            EventBus.getDefault().unregister(this)
        } catch (e: Exception) {

        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("selected_tab", currentPosition)
    }

    override fun onDestroy() {
        apiFailureTimer?.cancel()
        apiFailureTimer = null
        if (instance == this) instance = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Events sent while stopped were missed, so the banner and inbox dot are recomputed on
        // every resume.
        view_network_error?.visibility = if (NetworkUtils.isAvailable()) View.GONE else View.VISIBLE
        inboxRedDot(App.getInstance().enableMessageBadge())
        // On the quotes tab the socket is disconnected and then connected again on each resume.
        if (bottom_navigation.selectedItemId == R.id.navigation_hq) {
            SocketUtils.disconnect()
            SocketUtils.connect(true)
        }
    }

    /**
     * Events are plain strings delivered on the main thread; any other string is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(state: String) {
        when (state) {
            "onInternetStateChanged" -> {
                view_network_error ?: return
                view_network_error.visibility =
                    if (NetworkUtils.isAvailable()) View.GONE else View.VISIBLE
            }
            "onApiFailure" -> {
                view_network_error?.visibility = View.VISIBLE
                // Cancelling first restarts the three second window: failures at 0 s and 1 s hide
                // the banner at 4 s, not at 3 s.
                apiFailureTimer?.cancel()
                apiFailureTimer = Timer()
                apiFailureTimer?.schedule(object : TimerTask() {
                    override fun run() {
                        // The TimerTask runs on the timer's own thread, so the view change is
                        // posted to the UI thread.
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                view_network_error?.visibility = View.GONE
                            }
                        })
                    }
                }, 3000)
            }
            "onMessageBadgeChanged" -> {
                inboxRedDot(App.getInstance().enableMessageBadge())
            }
            "onQuotesPriceChanged" -> {
                // Ends the loading indicator that initContent shows, but only once quote data has
                // arrived.
                if (!SocketUtils.symbolData.isNullOrEmpty()) {
                    LoadingUtils.hide()
                }
            }
        }
    }


    fun initContent() {
        switchFragment(currentPosition)
        initBottomMenu()
        val params = app_bar_layout.layoutParams as? CoordinatorLayout.LayoutParams
        // The custom behavior must be installed here, before the appBarLock call below, because
        // appBarLock only toggles scrolling through this behavior type.
        params?.behavior = CustomAppBarLayoutBehavior(this, null)

        val c = Calendar.getInstance()
        val hour = c.get(Calendar.HOUR_OF_DAY)
        // Day image for hours 6 to 17; hour 5 or hour 18 gives the night image.
        collapse_image?.setImageResource(if (hour < 18 && hour > 5) R.drawable.bg_day else R.drawable.bg_night)

        iv_inbox?.clickWithTrigger {
            val event =
                if (UserDataUtils.isGuest) "notice_page_visitor" else "notice_page_member"
            AnalyticsUtils.onEvent(event)
            Intent(this, InboxActivity::class.java).also {
                startActivity(it)
            }
        }
        iv_customer?.clickWithTrigger {
            CustomerServiceUtils.show(this)
        }
        app_bar_layout?.addOnOffsetChangedListener(
            AppBarLayout.OnOffsetChangedListener { barLayout, verticalOffset ->
                val minOffset = barLayout.totalScrollRange - 10
                val vs = Math.abs(verticalOffset)
                view_color_bar.visibility =
                    if (vs >= minOffset) View.GONE else View.VISIBLE
            })

        iv_arrow?.visibility = View.GONE
        btn_notice?.clickWithTrigger {
            val event =
                if (UserDataUtils.isGuest) "notice_click_visitor" else "notice_click_member"
            AnalyticsUtils.onEvent(event)
            Intent(this@MainActivity, InboxActivity::class.java).also {
                startActivity(it)
            }
            // The notice button hides itself after opening the inbox.
            btn_notice.visibility = View.GONE
        }

        iv_app_title?.visibility = View.VISIBLE
        tv_app_title?.visibility = View.GONE



        // Pins view_bottom's top edge 94 dp above the screen bottom, less the status bar: height
        // 2000, toDpInPx giving 282 and a status bar of 72 make a top margin of 1646.
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val height: Int = dm.heightPixels
        val lp = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        // The status bar height is read from the platform dimension by name; 0 is used when it is
        // not found.
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = if (id > 0)
            resources.getDimensionPixelSize(id)
        else 0

        lp.setMargins(
            0,
            height - toDpInPx(94f, this) - statusBarHeight,
            0,
            0
        )
        view_bottom.layoutParams = lp
        // Any tab other than quotes starts with scrolling locked and the app bar collapsed.
        appBarLock(currentPosition != 0, false)
        LoadingUtils.show(this)

        // A null flag counts as not shown, so the intro opens; the popup banner appears only when
        // the intro is skipped and has an image.
        if (UserDataUtils.model().isIntroShow != true) {
            Intent(this, IntroActivity::class.java).also {
                startActivity(it)
                TransitionUtils.animateSlideUp(this)
            }
        } else {
            if (AppsConfig.bannerModel?.image.isNullOrEmpty().not())
                PopupBanner(this).show()
        }
    }

    /**
     * Shows the dot with a looping attention animation, or hides it and clears the animation.
     */
    private fun inboxRedDot(isShow: Boolean) {
        if (isShow) {
            iv_inbox_red_dot.visibility = View.VISIBLE
            iv_inbox_red_dot?.startAnimation(
                AnimationUtils.loadAnimation(
                    this,
                    R.anim.inbox_red_dot_animation
                )
            )
        } else {
            iv_inbox_red_dot.visibility = View.GONE
            iv_inbox_red_dot.clearAnimation()
        }
    }

    private fun switchFragment(position: Int) {
        if (fragments[position] == null) {
            when (position) {
                0 -> fragments[position] = QuotesFragment()
                1 -> fragments[position] = AnalysisFragment()
                2 -> fragments[position] = TradingFragment()
                3 -> fragments[position] = DepositFragment()
                4 -> fragments[position] = MineFragment()
                else -> return
            }
        }
        fragments[position] ?: return
        currentPosition = position
        supportFragmentManager.beginTransaction().apply {
            // A fragment already added is shown again; a new one is added to the container. Either
            // way it may reach RESUMED.
            if (fragments[position]!!.isAdded) {
                show(fragments[position]!!)
                setMaxLifecycle(
                    fragments[position]!!,
                    Lifecycle.State.RESUMED
                )

            } else {
                add(R.id.fragment_content, fragments[position]!!)
                setMaxLifecycle(
                    fragments[position]!!,
                    Lifecycle.State.RESUMED
                )
            }

            // Every other added fragment in the manager is hidden and held at STARTED, so hidden
            // tabs pause but keep their views.
            supportFragmentManager.fragments.forEach { fragment ->
                if (fragment != fragments[position] && fragment.isAdded) {
                    hide(fragment)
                    setMaxLifecycle(fragment, Lifecycle.State.STARTED)
                }
            }
        }.commit()
        // The quotes tab only re-enables scrolling and keeps the current expansion; other tabs
        // lock and collapse the app bar.
        if (position == 0) {
            appBarLock(false)
        } else {
            if (position == 2) {
                val fragment = fragments[position] as? TradingFragment
                // The trading tab calls initTac each time it is shown, not only when it is
                // created.
                fragment?.initTac()
            }
            appBarLock(true, false)

        }
    }

    private fun initBottomMenu() {
        bottom_navigation?.disableTooltip()
        bottom_navigation?.setOnItemSelectedListener { item: MenuItem ->
            if (item.itemId == bottom_navigation?.selectedItemId)
                return@setOnItemSelectedListener true
            when (item.itemId) {
                R.id.navigation_hq -> {
                    AnalyticsUtils.onEvent(
                        if (UserDataUtils.isGuest) "quotes_page_visitor" else "quotes_page_member"
                    )
                    switchFragment(0)
                }
                R.id.navigation_fx -> {
                    AnalyticsUtils.onEvent(
                        if (UserDataUtils.isGuest) "analysis_page_visitor" else "analysis_page_member"
                    )
                    switchFragment(1)
                }
                R.id.navigation_jy -> {
                    AnalyticsUtils.onEvent(
                        if (UserDataUtils.isGuest) "trade_page_visitor" else "trade_page_member"
                    )
                    switchFragment(2)
                }
                R.id.navigation_ck -> {
                    AnalyticsUtils.onEvent(
                        if (UserDataUtils.isGuest) "deposit_s1_page_visitor" else "deposit_s1_page_member"
                    )
                    if (UserDataUtils.isGuest) {
                        DialogUtils.guestDialog(this)
                        // Guests get a dialog instead; returning false keeps the current selection
                        // and leaves the history unchanged.
                        return@setOnItemSelectedListener false
                    }
                    switchFragment(3)
                }
                R.id.navigation_wd -> {
                    AnalyticsUtils.onEvent(
                        if (UserDataUtils.isGuest) "my_page_visitor" else "my_page_member"
                    )
                    switchFragment(4)
                    // The static data list is requested every time the mine tab opens.
                    AppsConfig.initStaticDataList()
                }
            }
            // Every accepted selection is recorded, including those made by onBackPressed.
            indexHistory.add(item.itemId)
            true
        }
    }


    /**
     * Locking turns off the behavior's scrolling; with expanded null it returns before
     * setExpanded, so only scrolling changes. Unlocking restores scrolling without moving the bar.
     * It does nothing if the app bar or its layout params are missing.
     */
    private fun appBarLock(locked: Boolean, expanded: Boolean? = null) {
        val layoutParams: ViewGroup.LayoutParams = app_bar_layout?.layoutParams ?: return
        val coordinatorParams =
            (layoutParams as? CoordinatorLayout.LayoutParams)
        if (locked) {
            (coordinatorParams?.behavior as? CustomAppBarLayoutBehavior)?.apply {
                scrollBehavior = false
            }
            app_bar_layout?.setExpanded(expanded ?: return, true)
        } else {
            (coordinatorParams?.behavior as? CustomAppBarLayoutBehavior)?.apply {
                scrollBehavior = true
            }
        }
    }

    override fun onBackPressed() {
        // History [hq, fx, jy]: removing jy leaves [hq, fx]; selecting fx fires the listener,
        // which appends fx again, and the second removal gives [hq, fx].
        if (indexHistory.size > 1) {
            // Selecting the previous item re-adds it to the history, so drop it again
            indexHistory.removeLast()
            bottom_navigation.selectedItemId = indexHistory.last()
            indexHistory.removeLast()
        } else {
            // The first press at the root shows a toast and arms the flag for two seconds; a
            // second press within that window exits the app.
            if (mBackKeyPressedTimes == 0) {
                Toast.makeText(
                    this,
                    resources.getString(R.string.txt_back_exit),
                    Toast.LENGTH_SHORT
                ).show()
                mBackKeyPressedTimes = 1
                Thread {
                    try {
                        Thread.sleep(2000) // millisecond
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    } finally {
                        mBackKeyPressedTimes = 0
                    }
                }.start()
            } else {
                App.getInstance().exit()
            }
        }
    }


    /**
     * Supplies the layout that onCreate passes to setContentView.
     */
    fun getLayoutResId(): Int {
        return R.layout.activity_main
    }
}
