/*
 * Robolectric tests of the app's start: the splash with its video and first-run language choice,
 * remembered login, the intro slides after a first login, and the update and maintenance dialogs
 * the server's apps config calls for. Each test first sets the stub server's state or the stored
 * user data. It then launches SplashActivity, ends the video with AppDriver.finishSplashVideo, and
 * follows each started screen with AppDriver.next. StubServer.store outlives each test, so the
 * @After puts back the version, maintenance flag and password that tests change. The helpers log
 * 800001 in, and they start a remembered member after the server's config has reached the app.
 */
package com.jaltanor.android.controller.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.jaltanor.android.R
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.BackendTest
import com.jaltanor.android.utils.AppsConfig
import com.jaltanor.android.utils.SocketUtils
import com.jaltanor.android.utils.UserDataUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowDialog
import stub.server.StubServer

class SplashActivityTest : BackendTest() {

    /**
     * This runs after every test, passed or failed, because the tests below change these three
     * values in the shared store.
     */
    @After fun restoreServer() {
        StubServer.store.setAppVersion("1.6.7", "1.0.0")
        StubServer.store.maintenance = false
        StubServer.store.clients["800001"]!!.password = "Test1234"
    }

    @Test
    fun firstRunAsksForTheLanguageThenShowsTheLoginScreen() {
        // No user data is stored, so this is a first run with no language chosen yet.
        val splash = AppDriver.launch(SplashActivity::class.java)
        AppDriver.finishSplashVideo(splash)
        // The language picker shows only after the video has ended.
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.layout_lang).visibility)

        splash.findViewById<Button>(R.id.btn_sc).performClick()

        // Picking sc stores the language, and the next screen is login with the guest-mode label.
        val login = AppDriver.next(splash)
        assertTrue(login is LoginActivity)
        assertEquals("sc", UserDataUtils.model().lang)
        assertTrue(AppDriver.visibleTexts(login).contains(login.getString(R.string.lbl_guest_mode)))
    }

    @Test
    fun traditionalChineseChosenOnTheFirstRunShowsTheLoginScreenAndTheQuotesInIt() {
        val splash = AppDriver.launch(SplashActivity::class.java)
        // The test waits for the symbols fetched at start before the video ends. The main screen
        // must later show them in Traditional Chinese.
        AppDriver.waitUntil("the symbols the app fetched at start") { SocketUtils.symbolStatus != null }
        AppDriver.finishSplashVideo(splash)
        splash.findViewById<Button>(R.id.btn_tc).performClick()

        val login = AppDriver.next(splash)
        assertTrue(login is LoginActivity)
        assertTrue(AppDriver.visibleTexts(login).containsAll(listOf("登入", "遊客模式")))
        login.findViewById<View>(R.id.btn_guest_mode).performClick()
        val main = AppDriver.next(login)
        // The symbol names are polled because they arrive asynchronously over the app's
        // connection.
        AppDriver.waitUntil("the symbols in Traditional Chinese") { AppDriver.visibleTexts(main).containsAll(listOf("外匯", "歐元/美元")) }
    }

    @Test
    fun laterRunWithARememberedLoginGoesStraightToTheMainScreen() {
        val main = AppDriver.startSignedIn()
        assertTrue(main is MainActivity)
        // A session for 800001 on the server shows that the remembered login was sent to it.
        assertTrue(StubServer.store.sessions.containsKey("800001"))
    }

    @Test
    fun autoLoginNeedsARememberedPasswordTheServerStillAccepts() {
        // The language, intro and policy flags are preset with no login stored, so the launcher
        // leads to the login screen.
        AppDriver.storeUserData { lang = "sc"; introShow = true; showPrivatePolicy = true }
        // After a login that is not remembered, the next launch shows login again.
        logIn(fromLauncher(), remember = false)
        val login = fromLauncher()
        assertTrue(login is LoginActivity)

        logIn(login, remember = true)
        // The server's password changes after a remembered login. The launcher lands on login, and
        // the stored client falls back to guest with no password.
        StubServer.store.clients["800001"]!!.password = "Changed99"
        assertTrue(fromLauncher() is LoginActivity)
        assertEquals("guest", UserDataUtils.model().client_id)
        assertNull(UserDataUtils.model().client_password)
    }

    @Test
    fun introSlidesShowAfterTheFirstLoginAndNotAgainOnceClosed() {
        // introShow is left unset, so the first login leads on to the intro.
        AppDriver.storeUserData { lang = "sc"; showPrivatePolicy = true }
        val main = logIn(fromLauncher(), remember = true)
        val intro = AppDriver.next(main) as IntroActivity
        val pager = intro.findViewById<ViewPager>(R.id.viewPager)
        // Four next taps go from page 0 to page 4, and on page 4 the arrow hides. settle(650)
        // follows each tap before the next one.
        repeat(4) {
            intro.findViewById<View>(R.id.iv_arrow_next).performClick()
            AppDriver.settle(650)
        }
        assertEquals(4, pager.currentItem)
        assertEquals(View.GONE, intro.findViewById<View>(R.id.iv_arrow_next).visibility)
        // Back does not close the intro, and the screen is still not finishing.
        intro.onBackPressed()
        assertFalse(intro.isFinishing)

        (0 until pager.childCount).map { pager.getChildAt(it).findViewById<View>(R.id.bn_close) }
            .single { it.visibility == View.VISIBLE }.performClick()
        // The pager keeps pages beside the current one as children too. The close button tapped is
        // taken from the one child whose button shows, and single fails if none or several show.
        assertTrue(intro.isFinishing)

        // A later launch goes straight to main, and once settled main starts nothing, so the intro
        // is not shown again.
        val later = fromLauncher()
        assertTrue(later is MainActivity)
        AppDriver.settle()
        assertNull(shadowOf(later).nextStartedActivity)
    }

    /**
     * With LazyLoad.ON the application is created only when first asked for. returningMemberStarts
     * does that after the test has set the server's state.
     */
    @Test
    @LazyApplication(LazyLoad.ON)
    fun aNewerVersionIsOfferedAndCanBePutOff() {
        // setAppVersion takes the offered version and then the minimum. With a minimum of 1.0.0
        // the update is offered but not forced.
        StubServer.store.setAppVersion("1.6.10", "1.0.0")
        val splash = returningMemberStarts()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog text is the update string followed by the offered version.
        assertTrue(AppDriver.visibleTexts(splash).contains(splash.getString(R.string.txt_app_update) + "1.6.10"))
        // The neutral button puts the update off, and the splash then moves on to main.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertTrue(AppDriver.next(splash) is MainActivity)
    }

    @Test
    @LazyApplication(LazyLoad.ON)
    fun belowTheMinimumVersionTheUpdateIsForced() {
        // The minimum rises to 1.7.0, so the update is forced.
        StubServer.store.setAppVersion("1.8.0", "1.7.0")
        val splash = returningMemberStarts()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(AppDriver.visibleTexts(splash).contains(splash.getString(R.string.txt_app_force_update) + "1.8.0"))
        // There is no put-off button, and the dialog cannot be cancelled.
        assertNotEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).visibility)
        assertFalse(shadowOf(dialog).isCancelable)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var browser: Intent? = null
        // The browser start may come only after the click returns, so the test polls the
        // started-activity queue.
        AppDriver.waitUntil("the browser") { browser = shadowOf(splash).nextStartedActivity; browser != null }
        assertEquals(Intent.ACTION_VIEW, browser!!.action)
        // The intent opens the server's Android download page with ACTION_VIEW.
        assertEquals("https://localhost:8443/download/android", browser!!.dataString)
        // After sending the user to the download, the splash finishes.
        assertTrue(splash.isFinishing)
    }

    @Test
    @LazyApplication(LazyLoad.ON)
    fun inMaintenanceTheSplashShowsTheMaintenanceDialogAndGoesNowhere() {
        StubServer.store.maintenance = true
        val splash = returningMemberStarts()

        // The maintenance dialog's text begins with this string. The splash starts nothing and
        // stays open.
        assertTrue(AppDriver.visibleTexts(splash).any { it.startsWith("系统维护中，请稍后再试") })
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(splash.isFinishing)
    }

    @Test
    @LazyApplication(LazyLoad.ON)
    fun anUpdatePutOffInMaintenanceLeadsToTheMaintenanceDialog() {
        // Both an update and maintenance are set. The update dialog comes first, and putting it
        // off brings the maintenance dialog instead of main.
        StubServer.store.setAppVersion("1.6.10", "1.0.0")
        StubServer.store.maintenance = true
        val splash = returningMemberStarts()

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        AppDriver.settle()
        assertTrue(AppDriver.visibleTexts(splash).any { it.startsWith("系统维护中，请稍后再试") })
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    /** The launcher, its video played to the end: the screen it leads to. */
    private fun fromLauncher(): Activity {
        val splash = AppDriver.launch(SplashActivity::class.java)
        AppDriver.finishSplashVideo(splash)
        return AppDriver.next(splash)
    }

    /** Logs 800001 in on the login screen; the main screen it opens. */
    private fun logIn(login: Activity, remember: Boolean): Activity {
        login.findViewById<EditText>(R.id.et_no).setText("800001")
        login.findViewById<EditText>(R.id.et_pwd).setText("Test1234")
        // The login checkbox is clicked only when remember is false. Left alone, the login is
        // remembered.
        if (!remember) login.findViewById<View>(R.id.cb_xy).performClick()
        login.findViewById<View>(R.id.bn_login).performClick()
        // The login reaches the server, so the next screen is awaited under the label "the main
        // screen".
        return AppDriver.next(login, "the main screen")
    }

    /**
     * The app starts (after the test set the server's state) for a member remembered from an earlier
     * run; the server's apps config arrives while the splash video plays. The splash when the video
     * ended and the app has shown what the server's state calls for.
     */
    private fun returningMemberStarts(): Activity {
        // Under LazyLoad.ON this first access creates the application now, after the test has
        // changed the server.
        RuntimeEnvironment.getApplication()
        // A stored id, password and save_password make this a member remembered from an earlier
        // run.
        AppDriver.storeUserData {
            lang = "sc"; introShow = true; showPrivatePolicy = true
            client_id = "800001"; client_password = "Test1234"; save_password = true
        }
        val splash = AppDriver.launch(SplashActivity::class.java)
        // The test waits until both the version and the maintenance flag in AppsConfig match the
        // store. The app then acts on the config this test set.
        AppDriver.waitUntil("the server's apps config") {
            AppsConfig.get()?.android?.current_version == StubServer.store.appsConfig.getAsJsonObject("android")["current_version"].asString &&
                AppsConfig.get()?.maintenance_mode == StubServer.store.maintenance
        }
        AppDriver.finishSplashVideo(splash)
        // The video ends only once the config is in. The test then waits for the splash's update
        // or maintenance dialog to show.
        AppDriver.waitUntil("the splash's dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return splash
    }
}
