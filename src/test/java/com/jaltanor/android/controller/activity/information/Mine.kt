package com.jaltanor.android.controller.activity.information

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jaltanor.android.R
import com.jaltanor.android.controller.fragment.MineFragment
import com.jaltanor.android.support.AppDriver
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stub.server.Client
import stub.server.StubServer
import stub.server.arr
import stub.server.s

/** What the Mine tests do as the user: the Mine tab, taps, pickers, dialogs and the device's answers. */
internal object Mine {

    /** The seeded members as they were: the stub server lives as long as a test class. */
    fun freshMembers() {
        val store = StubServer.store
        store.seed.arr("clients").forEach { store.clients[it.s("client_id")!!] = Client(it.s("client_id")!!, it) }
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
            AppDriver.waitUntil("the dialog") { popupText() == text }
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

    /** The labels of the list dialog that shows. */
    fun items(): List<String> = (dialog() as AlertDialog).listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    /** A field opens its picker (or its edit screen) when it gains focus. */
    fun focus(field: EditText) {
        field.clearFocus()
        field.requestFocus()
        pass(100)
    }

    /** Main screen → the Mine tab, once its menu shows: the tab's view. */
    fun open(main: Activity): View {
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_wd
        var view: View? = null
        AppDriver.waitUntil("the Mine tab") {
            view = (main as AppCompatActivity).supportFragmentManager.fragments.firstOrNull { it is MineFragment }?.view
            view?.isShown == true && view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount > 0
        }
        return view!!
    }

    fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        pass(50)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The titles of the Mine menu. */
    fun rows(mine: View): List<String> = mine.findViewById<RecyclerView>(R.id.recyclerView).let { list ->
        (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.tv_title).text.toString() }
    }

    fun rowTitled(list: RecyclerView, title: String): View =
        (0 until list.adapter!!.itemCount).map { row(list, it) }.first { it.findViewById<TextView>(R.id.tv_title).text == title }

    /** Main screen → Mine → the row titled [title] tapped. */
    fun tapRow(main: Activity, title: String) = tap(rowTitled(open(main).findViewById(R.id.recyclerView), title))

    /** Main screen → Mine → the row [title]: the screen it opens. */
    fun screen(main: Activity, title: String): Activity {
        tapRow(main, title)
        return AppDriver.next(main, title)
    }

    /** The activity [from] started next, launched with its intent; its controller, to leave and return. */
    fun nextController(from: Activity): ActivityController<Activity> {
        var intent: Intent? = null
        AppDriver.waitUntil("the next screen") { intent = shadowOf(from).nextStartedActivity; intent != null }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent!!.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** The view of [host]'s fragment [T], once its list [listId] has rows. */
    inline fun <reified T : Fragment> page(host: Activity, listId: Int = R.id.recyclerView): View {
        var view: View? = null
        AppDriver.waitUntil("the page") {
            view = (host as AppCompatActivity).supportFragmentManager.fragments.firstOrNull { it is T }?.view
            (view?.findViewById<RecyclerView>(listId)?.adapter?.itemCount ?: 0) > 0
        }
        return view!!
    }

    private val fields = intArrayOf(R.id.et_content_1, R.id.et_content_2, R.id.et_content_3, R.id.et_content_4)

    /** Field [n] (1-4) of row [position] of an information list. */
    fun field(list: RecyclerView, position: Int, n: Int = 1): EditText = row(list, position).findViewById(fields[n - 1])

    /** What field [n] of row [position] shows. */
    fun value(list: RecyclerView, position: Int, n: Int = 1) = field(list, position, n).text.toString()

    /** A small PNG as a photo the user has on the device. */
    fun photo(activity: Activity, name: String = "photo.png"): File = File(activity.cacheDir, name).also { f ->
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Answers the image chooser [activity] opened, as the system does, with [file] picked. */
    fun answerPicker(activity: Activity, file: File) {
        var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        AppDriver.waitUntil("the image chooser") { request = shadowOf(activity).nextStartedActivityForResult; request != null }
        assertEquals(Intent.ACTION_CHOOSER, request!!.intent.action)
        shadowOf(activity).nextStartedActivity
        shadowOf(activity).receiveResult(request!!.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** The browser [from] opened: its URL. */
    fun browsed(from: Activity): String {
        var intent: Intent? = null
        AppDriver.waitUntil("the browser") { intent = shadowOf(from).nextStartedActivity; intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        return intent!!.dataString!!
    }
}
