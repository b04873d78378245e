/*
 * Drives the login screen and the main screen against the stub server. The tests cover a member's
 * login, refused logins, the privacy notice, guest mode, logout and the double back press. Each
 * test checks what the user sees (visible texts, dialogs, the activity started next) together with
 * the server's session store. Results that arrive over the network are awaited with waitUntil and
 * not read right away. The helpers reach the login screen through the launcher, fill in the form,
 * and find Mine's last menu row.
 */
package com.jaltanor.android.controller.activity

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jaltanor.android.R
import com.jaltanor.android.controller.fragment.MineFragment
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.BackendTest
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.widget.PopupPrivacyPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.server.StubServer

class LoginActivityTest : BackendTest() {

    @Test
    fun memberLogsInAndMineShowsTheirName() {
        val login = loginScreen()
        // Valid member credentials: the login screen finishes, MainActivity follows, and the
        // server holds a session for this account.
        logIn(login, "800001", "Test1234")

        val main = AppDriver.next(login)
        assertTrue(main is MainActivity)
        assertTrue(login.isFinishing)
        assertTrue(StubServer.store.sessions.containsKey("800001"))
        main.findViewById<View>(R.id.navigation_wd).performClick()
        // The member's name comes in over the network, so the test polls for it and does not
        // assert at once.
        AppDriver.waitUntil("the member's name on Mine") { AppDriver.visibleTexts(main).contains("张伟") }
    }

    @Test
    fun refusedLoginsShowTheServersMessage() {
        val login = loginScreen()
        // A wrong password must show the server's error text in a dialog. The dialog is closed
        // with its OK button before the next try.
        logIn(login, "800001", "Wrong999")
        AppDriver.waitUntil("the error dialog") { AppDriver.visibleTexts(login).contains("账号或密码错误") }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        AppDriver.settle(650)

        // Empty fields give a different message. After both tries no activity has started and no
        // session exists.
        logIn(login, "", "")
        AppDriver.waitUntil("the error dialog") { AppDriver.visibleTexts(login).contains("请输入账号及密码") }
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(StubServer.store.sessions.containsKey("800001"))
    }

    @Test
    fun privacyNoticeShowsUntilAcceptedThenNotAgain() {
        // Only the language is stored, so the launcher shows the privacy notice.
        AppDriver.storeUserData { lang = "sc" }
        fromLauncher()
        val notice = ShadowDialog.getLatestDialog() as PopupPrivacyPolicy
        assertTrue(notice.isShowing)
        // Neither rejecting nor pressing back closes the notice; it stays until it is accepted.
        notice.findViewById<View>(R.id.bn_reject).performClick()
        notice.onBackPressed()
        AppDriver.settle()
        assertTrue(notice.isShowing)

        notice.findViewById<View>(R.id.bn_accept).performClick()
        assertFalse(notice.isShowing)

        // A second launch after accepting goes straight to LoginActivity, and no privacy notice is
        // showing.
        assertTrue(fromLauncher() is LoginActivity)
        assertFalse(ShadowDialog.getLatestDialog() is PopupPrivacyPolicy && ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun guestEntersTheMainScreenWhereMembersOnlyTabsAskToLogIn() {
        // No client id signs in as a guest, whose stored client_id is "guest".
        val main = AppDriver.startSignedIn(clientId = null)
        assertTrue(main is MainActivity)
        assertEquals("guest", UserDataUtils.model().client_id)

        // A members-only tab opens the login-required dialog instead, and the bottom navigation
        // stays on navigation_hq.
        main.findViewById<View>(R.id.navigation_ck).performClick()
        assertTrue(AppDriver.visibleTexts(main).contains("此功能仅限会员使用，请先登录。"))
        assertEquals(R.id.navigation_hq, main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)

        ShadowDialog.getLatestDialog().dismiss()
        main.findViewById<View>(R.id.navigation_wd).performClick()
        AppDriver.settle()
        assertTrue(AppDriver.visibleTexts(main).contains("访客"))
        // For a guest, Mine shows the guest label, and its last row offers login instead of
        // logout.
        assertEquals("登录", lastMineRow(main).findViewById<TextView>(R.id.tv_title).text.toString())
    }

    @Test
    fun logoutFromMineReturnsToLoginClearsTheLoginAndEndsTheSession() {
        val main = AppDriver.startSignedIn()
        assertTrue(StubServer.store.sessions.containsKey("800001"))
        main.findViewById<View>(R.id.navigation_wd).performClick()
        AppDriver.settle()

        // The last row asks for confirmation; OK returns to LoginActivity and resets the stored
        // login to guest with no password.
        lastMineRow(main).performClick()
        assertTrue(AppDriver.visibleTexts(main).contains("确定要退出登录吗？"))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_ok).performClick()

        val login = AppDriver.next(main)
        assertTrue(login is LoginActivity)
        assertTrue(main.isFinishing)
        assertEquals("guest", UserDataUtils.model().client_id)
        assertNull(UserDataUtils.model().client_password)
        // The server ends the session asynchronously, so the test polls until the session is gone.
        AppDriver.waitUntil("the server to end the session") { !StubServer.store.sessions.containsKey("800001") }
    }

    @Test
    fun doubleBackPressExitsFromTheLoginAndTheMainScreen() {
        val login = loginScreen()
        // The first back press only shows the press-again toast; the second one finishes the
        // activity. The main screen is checked the same way, without reading its toast.
        login.onBackPressed()
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
        login.onBackPressed()
        assertTrue(login.isFinishing)

        val main = AppDriver.startSignedIn()
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    /**
     * Starts from the launcher, ends the splash video and returns whichever activity the splash
     * screen starts next.
     */
    private fun fromLauncher(): Activity {
        val splash = AppDriver.launch(SplashActivity::class.java)
        AppDriver.finishSplashVideo(splash)
        return AppDriver.next(splash)
    }

    /** The login screen a returning user (language chosen, privacy notice accepted) reaches from the launcher. */
    private fun loginScreen(): Activity {
        AppDriver.storeUserData { lang = "sc"; introShow = true; showPrivatePolicy = true }
        // Fails at once if the launcher leads anywhere else.
        return fromLauncher().also { assertTrue(it is LoginActivity) }
    }

    private fun logIn(login: Activity, id: String, password: String) {
        // Sets the field texts directly, then taps the login button.
        login.findViewById<EditText>(R.id.et_no).setText(id)
        login.findViewById<EditText>(R.id.et_pwd).setText(password)
        login.findViewById<View>(R.id.bn_login).performClick()
    }

    /** Mine's menu scrolled to its end, and its last row (log out / log in). */
    private fun lastMineRow(main: Activity): View {
        val mine = (main as MainActivity).supportFragmentManager.fragments.first { it is MineFragment }
        val list = mine.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // A row is given a view holder only after it is laid out, so the test scrolls and settles
        // first. Otherwise findViewHolderForAdapterPosition could return null.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        AppDriver.settle()
        return list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView
    }
}
