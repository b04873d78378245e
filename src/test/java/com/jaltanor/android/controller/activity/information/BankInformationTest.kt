/*
 * Drives the bank tab of 个人资料 against the stub server: each test reads the shown rows, enters edit
 * mode, types into fields or answers pickers, commits, and then checks both the popup and what
 * reached the store. Rows are addressed by position through Mine.row, field and value, using the
 * map above Tab. The save button is USDT row 3, or bank row 8 when a member has no USDT list.
 */
package com.jaltanor.android.controller.activity.information

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.information.Mine.field
import com.jaltanor.android.controller.activity.information.Mine.items
import com.jaltanor.android.controller.activity.information.Mine.row
import com.jaltanor.android.controller.activity.information.Mine.value
import com.jaltanor.android.controller.fragment.information.InformationBankFragment
import com.jaltanor.android.controller.fragment.information.InformationPersonalFragment
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.AppDriver.awaitPopup
import com.jaltanor.android.support.AppDriver.confirmPopup
import com.jaltanor.android.support.AppDriver.focus
import com.jaltanor.android.support.AppDriver.pickItem
import com.jaltanor.android.support.AppDriver.popupText
import com.jaltanor.android.support.AppDriver.tap
import com.jaltanor.android.support.BackendTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import stub.server.StubServer
import stub.server.s

/** Bank and USDT information (Mine → 个人资料, second tab). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BankInformationTest : BackendTest() {

    /**
     * The store outlives a single test, so reseeding keeps a review started in one test from
     * locking fields in the next.
     */
    @Before fun freshMembers() = Mine.freshMembers()

    private val store get() = StubServer.store

    // Bank rows: 0 country, 1 bank, 2 other bank's name, 3 province/city, 4 branch, 5 account number,
    // 6 remittance code, 7 passbook image (8 the save button when there is no USDT list).
    // USDT rows: 0 network, 1 address, 2 the deletion hint, 3 the save button.
    private class Tab(val page: View) {
        val bank: RecyclerView = page.findViewById(R.id.recyclerView)
        val usdt: RecyclerView = page.findViewById(R.id.recyclerView_2)
        fun shown(id: Int) = page.findViewById<View>(id).isShown
        fun text(id: Int) = page.findViewById<TextView>(id).text.toString()
    }

    /**
     * Waits for the personal tab's list before selecting tab 1, then for the bank fragment's list;
     * the activity is returned too because the image chooser is answered on it.
     */
    private fun bankTab(main: Activity): Pair<Activity, Tab> {
        val info = Mine.screen(main, "个人资料")
        Mine.page<InformationPersonalFragment>(info)
        info.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        return info to Tab(Mine.page<InformationBankFragment>(info))
    }

    @Test
    fun bankAndUsdtDetailsAreEditedConfirmedAndHandedInForReview() {
        val main = AppDriver.startSignedIn()
        val (info, tab) = bankTab(main)
        val bank = tab.bank
        val usdt = tab.usdt
        // Province and city share row 3 as fields 1 and 2, so value(bank, 3, 2) reads the city.
        assertEquals(listOf("中国", "中国工商银行", "北京市", "北京市", "建国路支行", "6222020200112233445", "TRC20", "TXv0kA1e7lB9cS5lY8bI5dT4zZ7qQ4sN8l"),
            listOf(value(bank, 0), value(bank, 1), value(bank, 3), value(bank, 3, 2), value(bank, 4), value(bank, 5), value(usdt, 0), value(usdt, 1)))
        assertFalse(row(bank, 2).isShown || row(bank, 6).isShown)

        tap(tab.page.findViewById(R.id.btn_edit))
        AppDriver.waitUntil("edit mode") { row(usdt, 3).findViewById<View>(R.id.btn_commit).isShown }
        // In edit mode the account number field shows empty, so the new number replaces the stored
        // one rather than extending it.
        assertEquals("", value(bank, 5))
        field(bank, 5).setText("6222020200998877665")
        tap(row(bank, 7).findViewById(R.id.btn_image_picker))
        // The chooser was started by the information activity, so its result must be delivered
        // there; the PNG is generated in that activity's cache directory.
        Mine.answerPicker(info, Mine.photo(info))
        AppDriver.waitUntil("the picked passbook") { row(bank, 7).findViewById<View>(R.id.iv_picked).isShown }
        field(usdt, 1).setText("TNewWallet00000000000000000000001")
        tap(row(usdt, 3).findViewById(R.id.btn_commit))

        // Committing first shows a confirmation quoting the network and the address; the store is
        // only checked after it is accepted.
        AppDriver.waitUntil("the confirmation") { popupText()?.startsWith("请确认 USDT 网络及钱包地址无误") == true }
        assertTrue(popupText()!!.contains("TRC20") && popupText()!!.contains("TNewWallet00000000000000000000001"))
        confirmPopup()
        awaitPopup("已提交，审核中")
        val c = store.clients["800001"]!!
        assertEquals(listOf("6222020200998877665", "TRC20", "TNewWallet00000000000000000000001"),
            listOf(c.bank.s("client_bank_account_number"), c.bank.s("client_usdt_type"), c.bank.s("client_usdt_address")))
        // Only the length of the stored passbook image is checked, enough to show that real
        // content arrived.
        assertTrue(c.photos["passbook_photo"]!!.length > 100)
        AppDriver.waitUntil("the saved details") { tab.shown(R.id.btn_edit) && value(bank, 5) == "6222020200998877665" }

        // Both parts are now under review: editing shows them locked.
        tap(tab.page.findViewById(R.id.btn_edit))
        // After the commit both parts are under review, so editing shows a lock over each list and
        // hides the save button.
        AppDriver.waitUntil("the locks") { tab.shown(R.id.view_in_progress) && tab.shown(R.id.view_in_progress_2) }
        assertEquals(listOf("银行资料审核中", "USDT 资料审核中"), listOf(tab.text(R.id.tv_in_progress_content), tab.text(R.id.tv_in_progress_content_2)))
        assertFalse(row(usdt, 3).findViewById<View>(R.id.btn_commit).isShown)
    }

    @Test
    fun aPendingUsdtReviewLocksOnlyTheUsdtPart() {
        // Flagging only the USDT review in the store before sign-in makes the tab load with that
        // part locked and the bank part editable.
        store.clients["800001"]!!.reviews["usdt"] = System.currentTimeMillis()
        val main = AppDriver.startSignedIn()
        val (_, tab) = bankTab(main)
        tap(tab.page.findViewById(R.id.btn_edit))

        AppDriver.waitUntil("the USDT lock") { tab.shown(R.id.view_in_progress_2) }
        assertEquals("USDT 资料审核中", tab.text(R.id.tv_in_progress_content_2))
        assertFalse(tab.shown(R.id.view_in_progress))
        assertFalse(field(tab.usdt, 1).isFocusable)
        // The save button under the locked list stays within reach.
        val save = row(tab.usdt, 3)
        assertTrue(save.findViewById<View>(R.id.btn_commit).isShown)
        // The overlay must end above the save row, or it would cover the button that still saves
        // the bank part.
        assertTrue(tab.page.findViewById<View>(R.id.view_in_progress_2).bottom <= save.top)
        field(tab.bank, 4).setText("新支行")
        field(tab.bank, 5).setText("6222020200998877665")
        tap(save.findViewById(R.id.btn_commit))

        awaitPopup("已提交，审核中")
        val c = store.clients["800001"]!!
        // The USDT address stays the seeded one while the bank fields change.
        assertEquals(listOf("新支行", "6222020200998877665", "TXv0kA1e7lB9cS5lY8bI5dT4zZ7qQ4sN8l"),
            listOf(c.bank.s("client_bank_branch"), c.bank.s("client_bank_account_number"), c.bank.s("client_usdt_address")))
    }

    @Test
    fun theBanksCountryBankProvinceAndCityAreSavedByTheirIds() {
        // Member 800002 has no USDT entries, which moves the save button to bank row 8; row 3 is
        // not shown before editing.
        val main = AppDriver.startSignedIn("800002", "Abc12345")
        val (_, tab) = bankTab(main)
        val bank = tab.bank
        assertEquals(0, tab.usdt.adapter!!.itemCount)
        assertFalse(row(bank, 3).isShown)
        tap(tab.page.findViewById(R.id.btn_edit))
        AppDriver.waitUntil("edit mode") { row(bank, 8).findViewById<View>(R.id.btn_commit).isShown }

        focus(field(bank, 0))
        pickItem("中国")
        focus(field(bank, 1))
        assertEquals(listOf("中国工商银行", "中国建设银行", "中国银行", "招商银行", "其他银行"), items())
        pickItem("中国银行")
        focus(field(bank, 3))
        pickItem("广东省")
        focus(field(bank, 3, 2))
        pickItem("深圳市")
        field(bank, 4).setText("福田支行")
        field(bank, 5).setText("6217000012345678")
        tap(row(bank, 8).findViewById(R.id.btn_commit))

        awaitPopup("已提交，审核中")
        val saved = store.clients["800002"]!!.bank
        // Pickers save ids, not labels; after the save the screen turns the ids back into the
        // names asserted below.
        assertEquals(listOf("1", "3", "3", "4", "福田支行", "6217000012345678"), listOf("client_bank_country", "client_bank",
            "client_bank_province", "client_bank_city", "client_bank_branch", "client_bank_account_number").map { saved.s(it) })
        // Waiting for both the edit button and the new bank label means the saved record has been
        // shown again before labels are compared.
        AppDriver.waitUntil("the saved details") { tab.shown(R.id.btn_edit) && value(bank, 1) == "中国银行" }
        assertEquals(listOf("中国", "广东省", "深圳市"), listOf(value(bank, 0), value(bank, 3), value(bank, 3, 2)))
    }
}
