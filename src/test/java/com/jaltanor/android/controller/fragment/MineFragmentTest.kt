/*
 * Tests the Mine tab of the main screen for members and guests. The rows it shows depend on the
 * stored questionnaire flag and on the server's answer for that client, and the tests follow where
 * the rows lead. The Mine helper opens the tab, lists its row titles and taps rows; AppDriver
 * signs in and stores user data before the app starts.
 */
package com.jaltanor.android.controller.fragment

import android.view.View
import android.widget.TextView
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.LoginActivity
import com.jaltanor.android.controller.activity.information.InformationActivity
import com.jaltanor.android.controller.activity.information.Mine
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.BackendTest
import com.jaltanor.android.utils.UserDataUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The Mine tab of the main screen. */
class MineFragmentTest : BackendTest() {

    @Test
    fun mineShowsTheMembersNameIdAndMenuAndTheQuestionnaireOpensTheServersPage() {
        // The member's earlier login (on the login screen) left the questionnaire flag on.
        AppDriver.storeUserData { bg_exp_menu = true }
        // Signs in as the default member, whose name and account show in the header.
        val main = AppDriver.startSignedIn()
        val mine = Mine.open(main)
        assertEquals("张伟", mine.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("账号：800001", mine.findViewById<TextView>(R.id.tv_id).text.toString())
        assertEquals(listOf("资金管理", "个人资料", "投资经验问卷", "设置", "常见问题", "关于我们", "退出登录"), Mine.rows(mine))

        Mine.tapRow(main, "个人资料")
        assertTrue(AppDriver.next(main) is InformationActivity)
        Mine.tapRow(main, "投资经验问卷")
        // The questionnaire opens the server's page in a browser, with the client id and the
        // lang=sc parameter in the URL.
        assertEquals("https://localhost:8443/questionnaire/?client=800001&lang=sc", Mine.browsed(main))
    }

    @Test
    fun aQuestionnaireTheServerRefusesIsHiddenFromNowOn() {
        AppDriver.storeUserData { bg_exp_menu = true }
        val main = AppDriver.startSignedIn("800002", "Abc12345")
        val mine = Mine.open(main)
        // For this client the server refuses the questionnaire. The app then clears bg_exp_menu in
        // the stored user data, and the row disappears from the list.
        AppDriver.waitUntil("the refusal") { UserDataUtils.model().bg_exp_menu == false }
        assertEquals(listOf("资金管理", "个人资料", "设置", "常见问题", "关于我们", "退出登录"), Mine.rows(mine))
    }

    @Test
    fun guestsSeeTheGuestMenuAndGetTheGuestDialog() {
        // null signs in as a guest.
        val main = AppDriver.startSignedIn(null)
        val mine = Mine.open(main)
        assertEquals("访客", mine.findViewById<TextView>(R.id.tv_name).text.toString())
        // Guests see no account id and no camera badge on the profile picture.
        assertFalse(mine.findViewById<View>(R.id.tv_id).isShown || mine.findViewById<View>(R.id.iv_profile_camera).isShown)
        assertEquals(listOf("资金管理", "个人资料", "设置", "常见问题", "关于我们", "登录"), Mine.rows(mine))

        AppDriver.tap(mine.findViewById(R.id.bn_profile_pic))
        Mine.tapRow(main, "个人资料")
        AppDriver.awaitPopup("此功能仅限会员使用，请先登录。")
        // The guest dialog blocks the profile screen, so nothing is started.
        assertNull(shadowOf(main).nextStartedActivity)
        // The dialog is dismissed rather than confirmed, so its button starts nothing before the
        // login row is tested.
        AppDriver.dialog()!!.dismiss()
        Mine.tapRow(main, "登录")
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
