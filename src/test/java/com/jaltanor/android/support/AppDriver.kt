package com.jaltanor.android.support

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.SplashActivity
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.UserDataUtils
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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

    /** Lets the main looper's clock run on (timers, posted work). */
    fun pass(ms: Long = 650) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private val tapped = java.util.WeakHashMap<View, Long>()

    /** Taps [v]; a view taken again waits out the app's guard against double taps (600 ms, real time). */
    fun tap(v: View) {
        pass()
        tapped[v]?.let { Thread.sleep((it + 650 - System.currentTimeMillis()).coerceAtLeast(0)) }
        tapped[v] = System.currentTimeMillis()
        v.performClick()
    }

    /** The latest dialog, when it shows. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The message of the PopupDialog that shows. */
    fun popupText(): String? = dialog()?.findViewById<TextView>(R.id.tv_content)?.text?.toString()

    fun awaitPopup(text: String) {
        try {
            waitUntil("the dialog") { popupText() == text }
        } catch (e: AssertionError) {
            throw AssertionError("expected the dialog \"$text\", shown: \"${popupText()}\"")
        }
    }

    /** Presses the PopupDialog's button. */
    fun confirmPopup() = tap(dialog()!!.findViewById<Button>(R.id.btn_ok))

    /** Picks [label] in the list dialog that shows. */
    fun pickItem(label: String) {
        val list = (dialog() as AlertDialog).listView
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        list.performItemClick(null, i, i.toLong())
        pass(100)
    }

    /** A field takes the focus: a picker field opens its list (an information row, its edit screen). */
    fun focus(field: EditText) {
        field.clearFocus()
        field.requestFocus()
        pass(100)
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        (if (intent == null) Robolectric.buildActivity(cls) else Robolectric.buildActivity(cls, intent)).setup().get()

    /** The activity [from] started next, launched with its intent. */
    fun next(from: Activity, what: String = "the next screen"): Activity = cover(from, what = what).get()

    /** The screen [from] started, shown as Android does: [below] (from's controller, if any) pauses and stops behind it. */
    fun cover(from: Activity, below: ActivityController<*>? = null, what: String = "the next screen"): ActivityController<Activity> {
        var intent: Intent? = null
        try {
            waitUntil(what) { intent = shadowOf(from).nextStartedActivity; intent != null }
        } catch (e: AssertionError) {
            throw AssertionError("${e.message}; the screen shows ${visibleTexts(from)}")
        }
        below?.pause()
        @Suppress("UNCHECKED_CAST")
        val next = Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<Activity>, intent).setup()
        below?.stop()
        return next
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
