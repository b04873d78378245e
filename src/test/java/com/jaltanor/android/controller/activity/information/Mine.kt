package com.jaltanor.android.controller.activity.information

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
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
import com.jaltanor.android.support.AppDriver.dialog
import com.jaltanor.android.support.AppDriver.pass
import com.jaltanor.android.support.AppDriver.tap
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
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

    /** The labels of the list dialog that shows. */
    fun items(): List<String> = (dialog() as AlertDialog).listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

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
