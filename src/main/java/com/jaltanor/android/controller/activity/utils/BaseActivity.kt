/*
 * Builds a shared screen frame for every subclass and then hands control to the subclass's
 * initContent. onCreate plays the slide-in transition, registers the activity with App, and builds
 * the root: a vertical LinearLayout with a per-screen background that holds layout_base and its
 * nav bar. It then inflates the subclass layout into layout_content. The onStart and onStop
 * methods pair EventBus registration, so string events toggle the network error banner and inbox
 * red dot only while the activity is started. Keyboard auto-close, the maintenance check, the
 * background and the customer-service mode all branch on getLayoutResId.
 */
package com.jaltanor.android.controller.activity.utils

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.baidu.mobstat.IIgnoreAutoTrace
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.inbox.InboxActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.AppsConfig
import com.jaltanor.android.utils.ContextUtils
import com.jaltanor.android.utils.CustomerServiceUtils
import com.jaltanor.android.utils.LogUtils
import com.jaltanor.android.utils.NetworkUtils
import com.jaltanor.android.utils.TouchEmptyCloseKeyBoardUtils
import com.jaltanor.android.utils.TransitionUtils
import com.jaltanor.android.utils.UserDataUtils
import java.util.Timer
import java.util.TimerTask
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 基础Activity
 */

abstract class BaseActivity : AppCompatActivity(), IIgnoreAutoTrace {

    /**
     * Created on the first touch event, then reused for every later one.
     */
    private val mTouchEmptyCloseKeyBoardUtils by lazy { TouchEmptyCloseKeyBoardUtils() }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the context before any resources load, so strings and layouts follow the locale
        // from ContextUtils.updateLocale.
        super.attachBaseContext(ContextUtils.updateLocale(newBase))
    }

    /*
     * 網頁與客服頁不自動收起鍵盤，其餘頁面點擊空白處收起鍵盤
    */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The web and customer screens are left out of tap-outside keyboard closing.
        when (getLayoutResId()) {
            R.layout.activity_detail_web, R.layout.activity_customer -> {
                //不做處理
            }
            else -> {
                mTouchEmptyCloseKeyBoardUtils.autoClose(this, ev)
            }
        }
        // The event is always forwarded, so closing the keyboard never consumes the touch.
        return super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        // The network may have changed while the activity was stopped, so the banner is
        // re-evaluated here; layouts without view_network_error are skipped by the safe call.
        findViewById<View>(R.id.view_network_error)?.visibility = if (NetworkUtils.isAvailable()) View.GONE else View.VISIBLE
    }

    override fun onStart() {
        super.onStart()
        try {
            AppsConfig.initAppsConfig()
            AppsConfig.versionCheck(this)
            when (getLayoutResId()) {
                R.layout.activity_customer -> {

                }
                else -> {
                    // Every screen except the customer screen runs the maintenance check.
                    AppsConfig.maintenanceCheck(this)
                }
            }
            EventBus.getDefault().register(this)
        } catch (e: Exception) {
        }
    }

    override fun onStop() {
        super.onStop()
        try {
            // Paired with registration in onStart, so onBaseEvent fires only between start and
            // stop.
            EventBus.getDefault().unregister(this)
        } catch (e: Exception) {
        }
    }

    /**eventBus 事件想收*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBaseEvent(state: String) {
        // Receives every String posted on the default bus, on the main thread.
        LogUtils.println("EventBus onEvent $state")
        when (state) {
            "onMessageBadgeChanged" -> {
                // Uses the same badge flag that initNavBarStatus reads.
                inboxRedDot(App.getInstance().enableMessageBadge())
            }
            "onApiFailure" -> {
                // The banner shows on failure and hides 3000 ms later, even if the network is
                // still down.
                findViewById<View>(R.id.view_network_error)?.visibility = View.VISIBLE

                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // The task cancels its own Timer so its thread ends after one run.
                        timer.cancel()
                        // TimerTask runs on the timer's thread, and views may only be changed on
                        // the UI thread.
                        runOnUiThread {
                            findViewById<View>(R.id.view_network_error)?.visibility = View.GONE
                        }
                    }
                }, 3000)
            }
            "onInternetStateChanged" -> {
                // Driven only by the current NetworkUtils.isAvailable result, not by the event
                // contents.
                findViewById<View>(R.id.view_network_error)?.visibility = if (NetworkUtils.isAvailable()) View.GONE else View.VISIBLE
            }
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TransitionUtils.animateSlideLeft(this)
        App.getInstance().addActivity(this)
        // Must run before setContentView, because the overridden setContentView inflates into
        // layout_content, which exists only after layout_base is inflated.
        initContentView()
        // A null layout id means initContent builds its own views inside the frame.
        if (getLayoutResId() == null) {
            initContent(savedInstanceState)
        } else {
            setContentView(getLayoutResId()!!)
            initContent(savedInstanceState)
        }
    }

    /** 初始化跟布局 */
    private fun initContentView() {
        (findViewById<View>(android.R.id.content) as ViewGroup)
            .apply {
                // Clears android.R.id.content so the LinearLayout built below is its only child.
                this.removeAllViews()
                val layout = LinearLayout(this@BaseActivity).apply {
                    orientation = LinearLayout.VERTICAL

                    // Login and password-reset screens get bg_login, the photo upload screen gets
                    // white, and all others get color_normal_bg.
                    when (getLayoutResId()) {
                        //登入相關設置背景
                        R.layout.activity_splash,
                        R.layout.activity_login,
                        R.layout.activity_repwd_verify_1,
                        R.layout.activity_repwd_verify_2,
                        R.layout.activity_repwd_channel,
                        R.layout.activity_repwd_2,
                        R.layout.activity_repwd_3 -> {
                            background = ContextCompat.getDrawable(this@BaseActivity, R.drawable.bg_login)
                        }
                        //注册照片上传設置背景為白色
                        R.layout.activity_profile_pic -> {
                            setBackgroundColor(ContextCompat.getColor(this@BaseActivity, android.R.color.white))
                        }
                        else -> {
                            setBackgroundColor(ContextCompat.getColor(this@BaseActivity, R.color.color_normal_bg))
                        }
                    }
                }
                addView(layout)
                // With attachToRoot set to true, layout_base becomes a child of the LinearLayout.
                LayoutInflater.from(this@BaseActivity).inflate(R.layout.layout_base, layout, true)

                // Nav bar listeners are bound as soon as layout_base exists, before any subclass
                // content.
                initNavBarItem()
            }
    }

    override fun setContentView(layoutResID: Int) {
        // Subclass layouts are added inside layout_content instead of replacing the root, so the
        // nav bar stays in place.
        LayoutInflater.from(this@BaseActivity).inflate(layoutResID, findViewById<LinearLayout>(R.id.layout_content), true)
    }

    override fun onBackPressed() {
        // The keyboard is hidden before finish, and the slide-right exit animation follows.
        hideKeyboard()
        finish()
        TransitionUtils.animateSlideRight(this)
    }

    /** 重置標題 */
    fun setAppTitle(title: String) {
        // A text title needs both tv_app_title and a non-empty string; for example,
        // setAppTitle("") shows the image title iv_app_title instead.
        if (findViewById<TextView>(R.id.tv_app_title) != null && title.isNotEmpty()) {
            findViewById<AppCompatImageView>(R.id.iv_app_title)?.visibility = View.GONE
            findViewById<TextView>(R.id.tv_app_title)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_app_title)?.text = title
        } else {
            findViewById<AppCompatImageView>(R.id.iv_app_title)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_app_title)?.visibility = View.GONE
        }
    }

    /**
     * Read several times per lifecycle, so it should return the same value on each call.
     */
    abstract fun getLayoutResId(): Int?

    abstract fun initContent(savedInstanceState: Bundle?)

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // After onBackPressed finishes the activity, the item is still passed to super.
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /** 導航欄點擊事件 */
    private fun initNavBarItem() {
        //通知
        findViewById<AppCompatImageView>(R.id.iv_inbox)?.clickWithTrigger {
            // The analytics event name depends on whether the user is a guest.
            AnalyticsUtils.onEvent(if (UserDataUtils.isGuest()) "notice_page_visitor" else "notice_page_member")
            startNewActivity(InboxActivity::class.java)
        }
        //客服
        findViewById<AppCompatImageView>(R.id.iv_customer)?.clickWithTrigger {
            // The flag tells CustomerServiceUtils whether the current screen is login.
            CustomerServiceUtils.show(this, getLayoutResId() == R.layout.activity_login)
        }
        //上一頁
        findViewById<AppCompatImageView>(R.id.iv_back)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.iv_back)?.clickWithTrigger {
            onBackPressed()
        }
    }

    /** 導航欄初始狀態 */
    fun initNavBarStatus(backIsShow: Boolean = false,
                         inboxIsShow: Boolean = false,
                         customerIsShow: Boolean = false) {

        // Uses non-null lookups, so these four views must exist in layout_base. With no arguments,
        // all buttons are hidden.
        findViewById<AppCompatImageView>(R.id.iv_back).visibility = if (backIsShow) View.VISIBLE else View.GONE
        findViewById<AppCompatImageView>(R.id.iv_inbox).visibility = if (inboxIsShow) View.VISIBLE else View.GONE
        findViewById<AppCompatImageView>(R.id.iv_customer).visibility = if (customerIsShow) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.iv_text).visibility = View.GONE

        // Inbox visibility is set above first, because inboxRedDot checks it.
        if (inboxIsShow) {
            inboxRedDot(App.getInstance().enableMessageBadge())
        } else {
            inboxRedDot(false)
        }
    }

    fun startNewActivity(cls: Class<out AppCompatActivity?>, bundle: Bundle? = null) {
        startActivity(Intent().apply {
            setClass(this@BaseActivity, cls)
            // The bundle, which may be null, goes under "intent_data", the key getIntentBundle
            // reads.
            putExtra("intent_data", bundle)
        })
    }

    /** 获取传入参数 */
    protected fun getIntentBundle(): Bundle {
        // Returns an empty Bundle when the extra is absent, never null.
        return intent.getBundleExtra("intent_data") ?: Bundle()
    }

    /**
     * Re-reads the intent on each access.
     */
    protected val intentBundle: Bundle @JvmName("intentBundle") get() = getIntentBundle()

    /** 禁止自动呼叫鍵盤 */
    protected fun hideKeyboard() {
        try {
            // The window's soft input mode stays always-hidden after this call.
            this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            val inputManager: InputMethodManager = applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Only a focused view's window token can hide the keyboard.
            if (currentFocus != null) {
                inputManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
            }
        } catch (e: Exception) {
        }
    }

    /** 通知紅點 */
    private fun inboxRedDot(isEnable: Boolean) {
        // The dot shows only when the badge is enabled and iv_inbox is visible, and the animation
        // restarts on each call.
        if (isEnable && findViewById<AppCompatImageView>(R.id.iv_inbox).visibility == View.VISIBLE) {
            findViewById<AppCompatImageView>(R.id.iv_inbox_red_dot)?.visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.iv_inbox_red_dot)?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.inbox_red_dot_animation))
        } else {
            findViewById<AppCompatImageView>(R.id.iv_inbox_red_dot)?.visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.iv_inbox_red_dot)?.clearAnimation()
        }
    }
}
