/*
 * Checks the transaction records screen reached through fund management. Deposits and withdrawals
 * are merged into one list, newest first, ten rows to a page. Paging is driven through
 * SmartRefreshLayout: load-more appends the next page, and refresh reloads from the first page.
 * New deposits and withdrawals are appended to the store while holding its lock, before or between
 * loads. record() reads the seven fields of a row and gives "-" for each one that is hidden.
 */
package com.jaltanor.android.controller.activity.transaction

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.transaction.Funds.view
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.AppDriver.pass
import com.jaltanor.android.support.AppDriver.tap
import com.jaltanor.android.support.BackendTest
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stub.server.Deposit
import stub.server.StubServer
import stub.server.Withdrawal

class TransactionRecordTest : BackendTest() {

    private val store get() = StubServer.store

    @Test
    fun theRecordsListTheMembersDepositsAndWithdrawalsNewestFirst() {
        val records = Funds.fundManagement(AppDriver.startSignedIn(), "交易记录")
        assertTrue(records is TransactionRecordActivity)
        val list = records.view<RecyclerView>(R.id.recyclerView)
        // The seed holds three records for this member.
        AppDriver.waitUntil("the records") { list.adapter!!.itemCount == 3 }

        assertFalse(records.view<View>(R.id.view_loading).isShown)
        // Withdrawal rows show the amount without a currency code and no method. Completed records
        // show no receipt link.
        assertEquals(listOf(
            listOf("入金", "D202401150002", "金额（美元）", "1,000.00 USD", "银行转账", "已完成", "-"),
            listOf("出金", "W202401100001", "金额（美元）", "500.00", "-", "已完成", "-"),
            listOf("入金", "D202401050001", "金额（美元）", "7,000.00 CNY", "快捷支付", "已完成", "-")
        ), (0..2).map { record(list, it) })
    }

    @Test
    fun recordsComeTenAtATimeAndRefreshWithTheNewest() {
        val now = System.currentTimeMillis()
        val gateway = store.gateway("2")!!
        // Twelve new deposits, each one minute older than the one before. added[0] is the newest,
        // amounts run from 100 to 1200, and all are processing.
        val added = (1..12).map { Deposit(store.nextId("D"), "800001", gateway, "USD", 100.0 * it, byteArrayOf(1, 2, 3), now - it * 60000L, "processing") }
        synchronized(store) { store.deposits += added }
        val records = Funds.fundManagement(AppDriver.startSignedIn(), "交易记录")
        val list = records.view<RecyclerView>(R.id.recyclerView)
        val layout = records.view<SmartRefreshLayout>(R.id.refreshLayout)
        // The first page holds ten of the fifteen records, starting with the newest new deposit.
        // Its receipt link shows because it is processing.
        AppDriver.waitUntil("the first page") { list.adapter!!.itemCount == 10 }
        assertEquals(listOf("入金", added[0].id, "金额（美元）", "100.00 USD", "银行转账", "处理中", "查看凭证"), record(list, 0))
        assertEquals(added[9].id, record(list, 9)[1])

        assertTrue(layout.autoLoadMore())
        pass(1000)
        AppDriver.waitUntil("the next page") { list.adapter!!.itemCount == 15 }
        // Loading more appends the last five: the two oldest new deposits, then the three seeded
        // records in date order.
        assertEquals(listOf(added[10].id, added[11].id, "D202401150002", "W202401100001", "D202401050001"), (10..14).map { record(list, it)[1] })

        // A withdrawal made now becomes the newest record.
        val w = Withdrawal(store.nextId("W"), "800001", "usdt", 250.0, System.currentTimeMillis(), "processing")
        synchronized(store) { store.withdrawals += w }
        list.scrollToPosition(0)
        pass(1000)
        assertTrue(layout.autoRefresh())
        pass(1000)
        // Refreshing reloads only the first page, so the count drops back to ten and the new
        // withdrawal is on top.
        AppDriver.waitUntil("the refreshed list") { list.adapter!!.itemCount == 10 && record(list, 0)[1] == w.id }
        assertEquals(listOf("出金", w.id, "金额（美元）", "250.00", "-", "处理中", "-"), record(list, 0))

        // After the refresh, row 1 is added[0]. Its receipt link opens the receipt URL built from
        // the deposit id.
        tap(Funds.row(list, 1).findViewById(R.id.tv_receipt_src))
        assertEquals("https://localhost:8443/receipt/${added[0].id}", Funds.browsed(records))
    }

    /** Type, id, amount title and amount, method, status and receipt link of row [position] ("-" where hidden). */
    private fun record(list: RecyclerView, position: Int): List<String> {
        // Funds.row scrolls to the position first, so the row's view holder is laid out before its
        // texts are read.
        val row = Funds.row(list, position)
        return listOf(R.id.tv_transaction_type, R.id.tv_transaction_id, R.id.tv_amt_title, R.id.tv_amt, R.id.tv_transaction_method,
            R.id.tv_transaction_status, R.id.tv_receipt_src).map { id ->
            row.findViewById<TextView>(id).let { if (it.isShown) it.text.toString() else "-" }
        }
    }
}
