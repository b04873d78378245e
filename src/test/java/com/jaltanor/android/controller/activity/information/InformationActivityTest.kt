/*
 * Runs the personal tab of 个人资料 against the stub server: the tests read seeded values, edit
 * through typing, pickers and the image chooser, commit, and compare the store with the screen.
 * Reseeding before each test stops saved edits and pending reviews from carrying over. The contact
 * rows open separate screens that verify a new number or address by a code read from the store's
 * outbox.
 */
package com.jaltanor.android.controller.activity.information

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.information.Mine.field
import com.jaltanor.android.controller.activity.information.Mine.items
import com.jaltanor.android.controller.activity.information.Mine.row
import com.jaltanor.android.controller.activity.information.Mine.value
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

/** Personal information (Mine → 个人资料, first tab) and the contact changes it leads to. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InformationActivityTest : BackendTest() {

    @Before fun freshMembers() = Mine.freshMembers()

    private val store get() = StubServer.store
    /**
     * Read on each use, so it reflects the app's latest save.
     */
    private val personal get() = store.clients["800001"]!!.personal

    // Rows: 0 name, 1 gender/birth date, 2 nationality, 3 residence/province/city/address, 4 address proof,
    // 5 mail address, 6 mobile, 7 backup mobile, 8 e-mail, 9 WeChat, 10 QQ, 11 nickname, 12 the save button.
    private fun rows(info: android.app.Activity): Pair<View, RecyclerView> =
        Mine.page<InformationPersonalFragment>(info).let { it to it.findViewById(R.id.recyclerView) }

    @Test
    fun personalInformationIsShownEditedAndSavedWithTheAddressProof() {
        val main = AppDriver.startSignedIn()
        val info = Mine.screen(main, "个人资料")
        val (page, list) = rows(info)
        // Row 3 holds residence, province, city and address as fields 1 to 4.
        assertEquals(listOf("张伟", "男", "1990-03-07", "中国", "中国", "北京市", "北京市", "朝阳区建国路88号", "+8613800138000", "zhangwei90"),
            listOf(value(list, 0), value(list, 1), value(list, 1, 2), value(list, 2), value(list, 3), value(list, 3, 2),
                value(list, 3, 3), value(list, 3, 4), value(list, 6), value(list, 9)))

        tap(page.findViewById(R.id.btn_edit))
        // The province picked first narrows the city picker, as the items check shows.
        focus(field(list, 3, 2))
        pickItem("广东省")
        focus(field(list, 3, 3))
        assertEquals(listOf("广州市", "深圳市"), items())
        pickItem("深圳市")
        field(list, 3, 4).setText("天河路1号")
        field(list, 9).setText("wx_new")
        // The help popup is read and dismissed before the image picker is tapped.
        tap(row(list, 4).findViewById(R.id.iv_question_mark))
        assertTrue(popupText()!!.startsWith("请上传近三个月内的住址证明"))
        confirmPopup()
        tap(row(list, 4).findViewById(R.id.btn_image_picker))
        Mine.answerPicker(info, Mine.photo(info))
        AppDriver.waitUntil("the picked proof") { row(list, 4).findViewById<View>(R.id.iv_picked).isShown }
        tap(row(list, 12).findViewById(R.id.btn_commit))

        awaitPopup("资料已更新")
        // Picked places reach the store as ids, and typed text arrives as it was typed.
        assertEquals(listOf("1", "3", "4", "天河路1号", "wx_new"), listOf("client_residence", "client_province", "client_city",
            "client_address", "client_wechat").map { personal.s(it) })
        // The address proof is stored under client_photo; only its length is checked.
        assertTrue(store.clients["800001"]!!.photos["client_photo"]!!.length > 100)
        AppDriver.waitUntil("the saved values") { page.findViewById<View>(R.id.btn_edit).isShown && value(list, 3, 2) == "广东省" }
        assertEquals(listOf("深圳市", "天河路1号", "wx_new"), listOf(value(list, 3, 3), value(list, 3, 4), value(list, 9)))
        // The new address is under review: its rows say so and stay read-only.
        assertTrue(row(list, 3).findViewById<View>(R.id.inProgressView).isShown)
        // Editing again shows the pending review's lock: the address field is no longer focusable,
        // while WeChat still is.
        tap(page.findViewById(R.id.btn_edit))
        assertFalse(field(list, 3, 4).isFocusable)
        assertTrue(field(list, 9).isFocusable)
    }

    @Test
    fun pickedCountriesAreSavedByTheirIdsAndTheNationalityStaysFixed() {
        val main = AppDriver.startSignedIn()
        val info = Mine.screen(main, "个人资料")
        val (page, list) = rows(info)
        tap(page.findViewById(R.id.btn_edit))
        // Nationality is not focusable in edit mode, so no picker can open for it.
        assertFalse(field(list, 2).isFocusable)
        focus(field(list, 3))
        assertEquals(listOf("中国", "中国香港", "马来西亚", "新加坡"), items())
        pickItem("马来西亚")
        // This residence turns the province and city part INVISIBLE, which hides it but keeps its
        // space.
        assertEquals(View.INVISIBLE, row(list, 3).findViewById<View>(R.id.subView_2).visibility)
        focus(field(list, 5))
        pickItem("中国香港")
        tap(row(list, 12).findViewById(R.id.btn_commit))

        awaitPopup("资料已更新")
        // Unpicked province and city keys are saved empty, for the residence and the mail address
        // alike.
        assertEquals(listOf("1", "3", "", "", "2", "", ""), listOf("client_nationality", "client_residence", "client_province",
            "client_city", "client_mail_country", "client_mail_province", "client_mail_city").map { personal.s(it) })
        AppDriver.waitUntil("the saved values") { page.findViewById<View>(R.id.btn_edit).isShown && value(list, 3) == "马来西亚" }
        assertEquals(listOf("中国", "中国香港"), listOf(value(list, 2), value(list, 5)))
    }

    @Test
    fun editingLocksTheTabsAndLeavingItDropsTheChanges() {
        val main = AppDriver.startSignedIn()
        val info = Mine.screen(main, "个人资料")
        val (page, list) = rows(info)
        // Outside edit mode the contact rows open nothing.
        assertFalse(field(list, 6).isFocusable)

        tap(page.findViewById(R.id.btn_edit))
        // Laid out again, the overlay covers the tabs alone: the form below keeps its place.
        AppDriver.pass(50)
        // The overlay matches the tab bar's height and the pager still starts right under the tab
        // bar, so the form has not moved.
        assertEquals(info.findViewById<View>(R.id.tabLayout).height, info.findViewById<View>(R.id.tabLayout_disable_2).height)
        assertEquals(info.findViewById<View>(R.id.tabLayout).bottom, info.findViewById<View>(R.id.viewPager).top)
        field(list, 9).setText("wx_dropped")
        assertTrue(info.findViewById<View>(R.id.tabLayout_disable_2).isShown)
        // While editing, the tabs are reached through this overlay, which asks before the changes
        // are dropped.
        tap(info.findViewById(R.id.tabLayout_disable_2))
        awaitPopup("确定放弃修改并离开吗？")
        confirmPopup()

        AppDriver.waitUntil("the bank tab") { info.findViewById<ViewPager>(R.id.viewPager).currentItem == 1 }
        AppDriver.settle()
        // Out of edit mode the rows show their stored choices again.
        assertEquals(listOf("中国", "中国"), listOf(value(list, 2), value(list, 3)))
        info.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.select()
        // Back on the first tab the stored WeChat id shows again, and the store never received the
        // dropped one.
        AppDriver.waitUntil("the stored WeChat id") { value(list, 9) == "zhangwei90" }
        assertTrue(page.findViewById<View>(R.id.btn_edit).isShown)
        assertEquals("zhangwei90", personal.s("client_wechat"))
    }

    @Test
    fun aNewMobileNumberIsVerifiedByCodeShownBackAndSaved() {
        val main = AppDriver.startSignedIn()
        Mine.tapRow(main, "个人资料")
        // AppDriver.cover gives a handle on the covering screen, whose lifecycle this test steps
        // by hand.
        val infoScreen = AppDriver.cover(main)
        val info = infoScreen.get()
        val (page, list) = rows(info)
        tap(page.findViewById(R.id.btn_edit))
        focus(field(list, 6))
        val edit = AppDriver.next(info, "the mobile number screen")
        // The information screen is paused and stopped while the mobile screen is in front and
        // restarted below, so the new number must survive that return.
        infoScreen.pause().stop()

        focus(edit.findViewById(R.id.et_tel_code))
        pickItem("+86 中国")
        edit.findViewById<EditText>(R.id.et_content).setText("13912345678")
        // btn_2 is pressed twice: first it requests the code, then, once btn_1 shows, it submits
        // the typed code.
        tap(edit.findViewById(R.id.btn_2))
        AppDriver.waitUntil("the code") { edit.findViewById<View>(R.id.btn_1).isShown }
        assertTrue(store.outbox.last().to == "+8613912345678" && store.outbox.last().channel == "sms")
        // The six-digit code comes from the outbox's last message, whose recipient and channel
        // were just checked.
        val code = Regex("\\d{6}").find(store.outbox.last().text)!!.value
        edit.findViewById<EditText>(R.id.et_content).setText(code)
        tap(edit.findViewById(R.id.btn_2))
        awaitPopup("验证成功")
        confirmPopup()
        assertTrue(edit.isFinishing)

        // Resuming shows the new number in row 6, but only the form's own save sends it to the
        // store.
        infoScreen.restart().start().resume()
        AppDriver.waitUntil("the new number") { value(list, 6) == "+8613912345678" }
        tap(row(list, 12).findViewById(R.id.btn_commit))
        awaitPopup("资料已更新")
        assertEquals("+8613912345678", personal.s("client_mobile_tel"))
    }

    @Test
    fun aWrongCodeIsRefusedWithTheServersMessageAndChangesNothing() {
        val main = AppDriver.startSignedIn()
        val info = Mine.screen(main, "个人资料")
        val (page, list) = rows(info)
        tap(page.findViewById(R.id.btn_edit))
        focus(field(list, 8))
        val edit = AppDriver.next(info, "the e-mail screen")
        edit.findViewById<EditText>(R.id.et_content).setText("new@example.com")
        tap(edit.findViewById(R.id.btn_2))
        AppDriver.waitUntil("the code") { edit.findViewById<View>(R.id.btn_1).isShown }
        assertTrue(store.outbox.last().to == "new@example.com" && store.outbox.last().channel == "email")
        val code = Regex("\\d{6}").find(store.outbox.last().text)!!.value
        // Chooses a six-digit code that is sure to differ from the one sent.
        edit.findViewById<EditText>(R.id.et_content).setText(if (code == "000000") "111111" else "000000")
        tap(edit.findViewById(R.id.btn_2))

        awaitPopup("验证码错误")
        confirmPopup()
        // A wrong code also closes the screen, and neither the store nor row 8 takes the new
        // e-mail.
        assertTrue(edit.isFinishing)
        assertEquals("zhangwei@example.com", personal.s("client_email"))
        assertEquals("zhangwei@example.com", value(list, 8))
    }
}
