package com.jaltanor.android.support

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.SplashActivity
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.UserDataUtils
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Drives the app under Robolectric as a user would: runs the main looper while the stub server answers. */
object AppDriver {

    /** Runs the main looper until [done] holds (the server answers on other threads), or fails after [timeoutMs]. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Lets pending replies and posted work run for [ms]. */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        (if (intent == null) Robolectric.buildActivity(cls) else Robolectric.buildActivity(cls, intent)).setup().get()

    /** The activity [from] started next, launched with its intent. */
    fun next(from: Activity, what: String = "the next screen"): Activity {
        var intent: Intent? = null
        try {
            waitUntil(what) { intent = shadowOf(from).nextStartedActivity; intent != null }
        } catch (e: AssertionError) {
            throw AssertionError("${e.message}; the screen shows ${visibleTexts(from)}")
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent!!.component!!.className) as Class<Activity>
        return launch(cls, intent)
    }

    /** The splash video is played by the device: report it finished. */
    fun finishSplashVideo(splash: Activity) {
        shadowOf(splash.findViewById<VideoView>(R.id.videoBG)).onCompletionListener.onCompletion(null)
        settle(100)
    }

    /** Texts of the views the user sees on [activity], and of its dialog if one shows. */
    fun visibleTexts(activity: Activity): List<String> {
        val texts = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && !v.text.isNullOrBlank()) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { walk(it) }
        return texts
    }

    /**
     * A returning user: [clientId] with its password remembered from an earlier run (or a guest when null), the
     * language chosen and the intro and privacy notice seen. The launcher logs in against the stub server as the
     * app does on every start and shows the main screen, which is returned.
     */
    fun startSignedIn(clientId: String? = "800001", password: String = "Test1234", lang: String = "sc"): Activity {
        storeUserData {
            this.lang = lang
            introShow = true
            showPrivatePolicy = true
            if (clientId != null) {
                client_id = clientId
                client_password = password
                save_password = true
            }
        }
        val splash = launch(SplashActivity::class.java)
        finishSplashVideo(splash)
        var next = next(splash)
        if (clientId == null) {
            next.findViewById<View>(R.id.btn_guest_mode).performClick()
            next = next(next)
        }
        settle()
        return next
    }

    /** Forgets the user data an earlier test of this JVM left in memory (each test has fresh files). */
    fun forgetUserData() {
        UserDataUtils::class.java.getDeclaredField("cachedModel").apply { isAccessible = true }.set(UserDataUtils, null)
    }

    /** Stores [edit]'s changes to the user data, as an earlier run of the app would have left them. */
    fun storeUserData(edit: JsonModel.UserDefaults.() -> Unit) {
        UserDataUtils.commit(UserDataUtils.model().apply(edit))
    }
}
