package com.jaltanor.android.controller.activity.transaction

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jaltanor.android.R
import com.jaltanor.android.controller.fragment.DepositFragment
import com.jaltanor.android.controller.fragment.MineFragment
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.AppDriver.focus
import com.jaltanor.android.support.AppDriver.pass
import com.jaltanor.android.support.AppDriver.pickItem
import com.jaltanor.android.support.AppDriver.tap
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/** What the fund-management tests do as the user: taps, pickers, dialogs, and the device's answers. */
internal object Funds {

    fun <T : View> Activity.view(id: Int): T = findViewById(id)
    fun Activity.text(id: Int) = view<TextView>(id).text.toString()

    /** The view of the tab's fragment [T] once it shows. */
    inline fun <reified T : Fragment> shown(main: Activity): View {
        var view: View? = null
        AppDriver.waitUntil("the tab") {
            view = (main as AppCompatActivity).supportFragmentManager.fragments.firstOrNull { it is T }?.view
            view?.isShown == true
        }
        return view!!
    }

    /** Main screen → deposit tab, once the server's currencies are in its form. */
    fun depositTab(main: Activity): View {
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_ck
        return depositForm(main)
    }

    /** The deposit form [host] shows, once the server's currencies are in it. */
    fun depositForm(host: Activity): View {
        val view = shown<DepositFragment>(host)
        AppDriver.waitUntil("the currencies") { view.findViewById<EditText>(R.id.et_ccy).text.isNotEmpty() }
        return view
    }

    /** Deposit step 1 on [host]'s form [tab]: currency [ccy] (its label), amount [amount] as typed, then next. */
    fun requestGateways(host: Activity, ccy: String, amount: String, tab: View = depositTab(host)): Activity {
        if (tab.findViewById<EditText>(R.id.et_ccy).text.toString() != ccy) {
            focus(tab.findViewById(R.id.et_ccy))
            pickItem(ccy)
        }
        tab.findViewById<EditText>(R.id.et_amount).setText(amount)
        tap(tab.findViewById(R.id.btn_commit))
        return AppDriver.next(host, "the gateways")
    }

    /** Labels of the gateway rows, once the terms have come. */
    fun gatewayLabels(select: Activity): List<String> {
        AppDriver.waitUntil("the terms") { (select as DepositSelectActivity).tac != null }
        val list = select.view<RecyclerView>(R.id.recyclerView)
        return (1 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.tv_title).text.toString() }
    }

    fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        pass(50)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Deposit step 2: chooses the gateway [label], ticks the terms box when [accept], and presses next. */
    fun chooseGateway(select: Activity, label: String, accept: Boolean = true) {
        val list = select.view<RecyclerView>(R.id.recyclerView)
        val rows = gatewayLabels(select)
        tap(row(list, rows.indexOf(label) + 1).findViewById(R.id.view_content))
        val last = row(list, rows.size)
        if (accept) last.findViewById<CheckBox>(R.id.cb_xy).isChecked = true
        tap(last.findViewById(R.id.btn_commit))
    }

    /** A small PNG as a photo the user has on the device. */
    fun photo(activity: Activity, name: String = "receipt.png"): File = File(activity.cacheDir, name).also { f ->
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

    /** Main screen → Mine tab → the row titled [title] tapped. */
    fun mineRow(main: Activity, title: String) {
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_wd
        val list = shown<MineFragment>(main).findViewById<RecyclerView>(R.id.recyclerView)
        AppDriver.waitUntil("the menu") { list.adapter!!.itemCount > 0 }
        tap(rowTitled(list, title))
    }

    fun rowTitled(list: RecyclerView, title: String): View =
        (0 until list.adapter!!.itemCount).map { row(list, it) }.first { it.findViewById<TextView>(R.id.tv_title).text == title }

    /** Main screen → Mine → fund management → its row [title]: the screen it opens. */
    fun fundManagement(main: Activity, title: String): Activity {
        mineRow(main, main.getString(R.string.fund_management))
        val funds = AppDriver.next(main, "fund management")
        tap(rowTitled(funds.view(R.id.recyclerView), title).findViewById(R.id.view_title))
        return AppDriver.next(funds, title)
    }

    /** The texts the user sees in row [position] of the records, once it is laid out. */
    fun recordRow(records: Activity, position: Int): List<String>? =
        records.view<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)?.itemView?.let { texts(it) }

    fun texts(v: View): List<String> = when {
        !v.isShown -> listOf()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> listOf()
    }
}
