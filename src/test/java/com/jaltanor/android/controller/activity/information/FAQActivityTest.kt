/*
 * Opens the FAQ list from the Mine tab and checks its accordion behaviour. A row's answer view
 * shows only after its title is tapped, opening another row closes the first, and tapping an open
 * row closes it.
 */
package com.jaltanor.android.controller.activity.information

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.information.Mine.row
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.AppDriver.tap
import com.jaltanor.android.support.BackendTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Mine → 常见问题: the questions open one at a time. */
class FAQActivityTest : BackendTest() {

    @Test
    fun aTappedQuestionShowsItsAnswerAndClosesTheOneOpenBefore() {
        val main = AppDriver.startSignedIn()
        val list = Mine.screen(main, "常见问题").findViewById<RecyclerView>(R.id.recyclerView)
        // These helpers fetch the row afresh through Mine.row, which scrolls to it and lets 50 ms
        // pass, so each call sees the row as it is after the latest tap.
        fun open(position: Int) = row(list, position).findViewById<View>(R.id.view_content).isShown
        fun answer(position: Int) = row(list, position).findViewById<TextView>(R.id.tv_content).text.toString()
        assertEquals(16, list.adapter!!.itemCount)
        assertEquals("如何开立交易账户？", row(list, 0).findViewById<TextView>(R.id.tv_title).text.toString())
        assertFalse(open(0))

        tap(row(list, 0).findViewById(R.id.view_title))
        assertTrue(open(0))
        assertEquals("在登录页点击开户，按步骤填写个人资料、银行资料并上传证件，提交后等待审核即可。", answer(0))
        tap(row(list, 1).findViewById(R.id.view_title))
        assertEquals(listOf(false, true), listOf(open(0), open(1)))
        assertEquals("资料齐全时，一般在一至两个工作日内完成审核，结果会以短信或邮件通知。", answer(1))
        // A second tap on the open row closes it, leaving no row open.
        tap(row(list, 1).findViewById(R.id.view_title))
        assertFalse(open(1))
    }
}
