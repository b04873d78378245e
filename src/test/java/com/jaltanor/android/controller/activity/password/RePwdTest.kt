/*
 * Walks the forgotten-password screens from the login screen's link: RePwdVerifyOneActivity
 * (account number), RePwdVerifyTwoActivity (ID number), RePwdChannelActivity and
 * RePwdSuccessActivity, against the stub server. The happy path checks that the server changed
 * account 800002's password and put the new one in the e-mail it queued. It also checks that the
 * success screen closes itself on the main looper's clock. The failure path checks that a server
 * error stops each step in place and leaves account 800001's password unchanged. submit types into
 * et_content and presses btn_commit, which both verify screens use.
 */
package com.jaltanor.android.controller.activity.password

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.SplashActivity
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.BackendTest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.server.StubServer

class RePwdTest : BackendTest() {

    @Test
    fun forgottenPasswordIsResetByEmailAndTheSuccessScreenCountsDownBack() {
        val one = forgotPassword()
        submit(one, "800002")
        val two = AppDriver.next(one)
        assertTrue(two is RePwdVerifyTwoActivity)
        // Each verify step finishes its own screen, so Back cannot return to an earlier step.
        assertTrue(one.isFinishing)
        submit(two, "440301198512150021")
        val channel = AppDriver.next(two)
        assertTrue(channel is RePwdChannelActivity)
        channel.findViewById<View>(R.id.btn_mail).performClick()
        val success = AppDriver.next(channel)
        assertTrue(success is RePwdSuccessActivity)

        val client = StubServer.store.clients["800002"]!!
        // Comparing against the old password proves the reset really replaced it.
        assertNotEquals("Abc12345", client.password)
        val mail = StubServer.store.outbox.last()
        assertEquals("meiling@example.com", mail.to)
        assertEquals("email", mail.channel)
        // The mail must contain the server's new password itself, which ties the e-mail channel to
        // the reset.
        assertTrue(mail.text.contains(client.password))

        // The label counts down, so any value from 1 to 5 seconds is accepted. The five seconds of
        // idle time that follow are enough for it to reach zero and finish the screen.
        assertTrue(success.findViewById<TextView>(R.id.tv_back_home).text.matches(Regex("密码重置成功，[1-5]秒后自动返回")))
        assertFalse(success.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(success.isFinishing)
    }

    @Test
    fun anUnknownAccountOrAWrongIdNumberShowsTheServersErrorAndGoesNoFurther() {
        val one = forgotPassword()
        submit(one, "999999")
        AppDriver.waitUntil("the error dialog") { AppDriver.visibleTexts(one).contains("账号不存在") }
        assertNull(shadowOf(one).nextStartedActivity)
        ShadowDialog.getLatestDialog().cancel()
        // Waits 650 ms on the test clock after dismissing the dialog, the same gap
        // RegisterDriver.click leaves between taps, before submitting again.
        AppDriver.settle(650)

        submit(one, "800001")
        val two = AppDriver.next(one)
        submit(two, "110101199003070000")
        AppDriver.waitUntil("the error dialog") { AppDriver.visibleTexts(two).contains("证件号码不正确") }
        assertNull(shadowOf(two).nextStartedActivity)
        assertFalse(two.isFinishing)
        // The failed ID check must leave the stored password exactly as it was.
        assertEquals("Test1234", StubServer.store.clients["800001"]!!.password)
    }

    /** The first reset screen, reached from the login screen's "forgot password" link. */
    private fun forgotPassword(): Activity {
        // Only the language and the seen flags are stored, with no saved login, so the screen
        // after the splash is the login screen.
        AppDriver.storeUserData { lang = "sc"; introShow = true; showPrivatePolicy = true }
        val splash = AppDriver.launch(SplashActivity::class.java)
        AppDriver.finishSplashVideo(splash)
        val login = AppDriver.next(splash)
        login.findViewById<View>(R.id.tv_wjpwd).performClick()
        return AppDriver.next(login).also { assertTrue(it is RePwdVerifyOneActivity) }
    }

    private fun submit(screen: Activity, text: String) {
        screen.findViewById<EditText>(R.id.et_content).setText(text)
        screen.findViewById<View>(R.id.btn_commit).performClick()
    }
}
