/*
 * Changes the login, trading and read-only passwords from the settings list and checks each
 * against the stub server's stored member. Wrong old passwords and mismatched repeats are refused
 * with popups and leave the store unchanged. After three refusals a fourth attempt is refused even
 * with the right password, and only the login screen then opens the reset flow. Members are
 * reseeded before each test so changed passwords start from the seed.
 */
package com.jaltanor.android.controller.activity.information

import android.app.Activity
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.password.RePwdVerifyOneActivity
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.AppDriver.awaitPopup
import com.jaltanor.android.support.AppDriver.confirmPopup
import com.jaltanor.android.support.AppDriver.popupText
import com.jaltanor.android.support.AppDriver.tap
import com.jaltanor.android.support.BackendTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

/** Mine → 设置 → the login, trading and investor passwords. */
class PasswordChangeActivityTest : BackendTest() {

    @Before fun freshMembers() = Mine.freshMembers()

    /**
     * Read on each use to see the stored passwords after the latest change.
     */
    private val client get() = StubServer.store.clients["800001"]!!

    /** Main screen → Mine → 设置 → the settings row [title]: the screen it opens. */
    private fun setting(main: Activity, title: String): Activity {
        val settings = Mine.screen(main, "设置")
        tap(Mine.rowTitled(settings.findViewById(R.id.recyclerView), title).findViewById(R.id.view_title))
        return AppDriver.next(settings, title)
    }

    /**
     * Fills the old, new and repeat fields and commits; the repeat defaults to the new password.
     */
    private fun enter(screen: Activity, old: String, new: String, again: String = new) {
        screen.findViewById<EditText>(R.id.et_content_1).setText(old)
        screen.findViewById<EditText>(R.id.et_content_2).setText(new)
        screen.findViewById<EditText>(R.id.et_content_3).setText(again)
        tap(screen.findViewById(R.id.btn_commit))
    }

    @Test
    fun theLoginPasswordIsChangedAfterTheServerChecksTheOldOne() {
        val main = AppDriver.startSignedIn()
        val screen = setting(main, "修改登录密码")
        assertTrue(AppDriver.visibleTexts(screen).contains("修改登录密码"))
        enter(screen, "Wrong999", "Newpass88")
        awaitPopup("密码错误")
        confirmPopup()
        assertEquals("Test1234", client.password)

        enter(screen, "Test1234", "Newpass88")
        AppDriver.waitUntil("the success") { popupText() == "登录密码修改成功" }
        assertEquals("Newpass88", client.password)
        // The success popup is left alone; once 5.1 s have passed the screen is expected to be
        // finishing.
        AppDriver.pass(5100)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theTradingAndInvestorPasswordsAreChangedEachInItsOwnPlace() {
        val main = AppDriver.startSignedIn()
        val trading = setting(main, "修改交易密码")
        enter(trading, "Trade1234", "Trade9999")
        AppDriver.waitUntil("the success") { popupText() == "交易密码修改成功" }

        val investor = setting(main, "修改只读密码")
        // A repeat that differs from the new password is refused, and the matching retry that
        // follows still succeeds.
        enter(investor, "Invest1234", "Invest9999", "Invest9998")
        awaitPopup("两次输入的密码不一致")
        confirmPopup()
        enter(investor, "Invest1234", "Invest9999")
        AppDriver.waitUntil("the success") { popupText() == "只读密码修改成功" }
        // Only the targeted passwords change: the login password stays as seeded.
        assertEquals(listOf("Test1234", "Trade9999", "Invest9999"), listOf(client.password, client.mtPassword, client.investorPassword))
    }

    @Test
    fun threeWrongOldPasswordsLockTheScreenAndLeadToThePasswordReset() {
        val main = AppDriver.startSignedIn()
        val screen = setting(main, "修改登录密码")
        repeat(3) {
            enter(screen, "Wrong999", "Newpass88")
            awaitPopup("密码错误")
            confirmPopup()
        }
        // After three wrong entries on this screen the correct old password is refused as well,
        // with a different popup.
        enter(screen, "Test1234", "Newpass88")
        awaitPopup("密码错误。如忘记密码，请点击下一步重置。")
        assertEquals("Test1234", client.password)
        confirmPopup()
        // Confirming this popup starts the first screen of the password reset, read from
        // Robolectric's record of started activities.
        assertEquals(RePwdVerifyOneActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // The trading password has no reset here: its lockout only points to customer service.
        val trading = setting(main, "修改交易密码")
        repeat(3) {
            enter(trading, "Wrong999", "Trade9999")
            awaitPopup("密码错误")
            confirmPopup()
        }
        enter(trading, "Trade1234", "Trade9999")
        awaitPopup("密码错误，如需帮助请联系客服。")
        assertEquals("Trade1234", client.mtPassword)
        assertNull(shadowOf(trading).nextStartedActivity)
    }

    @Test
    fun guestsGetTheGuestDialogInsteadOfAPasswordScreen() {
        // Started with null in place of a member id, the app runs as a guest here.
        val main = AppDriver.startSignedIn(null)
        val settings = Mine.screen(main, "设置")
        val list = settings.findViewById<RecyclerView>(R.id.recyclerView)
        tap(Mine.rowTitled(list, "修改登录密码").findViewById(R.id.view_title))
        awaitPopup("此功能仅限会员使用，请先登录。")
        // For a guest no password screen is started; only the popup appears.
        assertNull(shadowOf(settings).nextStartedActivity)
    }
}
