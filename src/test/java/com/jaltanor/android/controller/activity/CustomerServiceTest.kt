/*
 * Checks where the customer-service button leads, going by the key the stub CMS returns for
 * customer_service. With the key the store holds (reset to "custom" after each test), the button
 * opens CustomerServiceActivity showing the server's chat page. "crisp" opens the Crisp chat
 * activity, "zendesk" opens the Zendesk messaging activity, and an empty key opens the error page.
 * serverKey changes the stub store between taps on the same screen.
 */
package com.jaltanor.android.controller.activity

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.jaltanor.android.R
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.BackendTest
import im.crisp.client.ChatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer
import stub.server.obj
import zendesk.messaging.MessagingActivity

class CustomerServiceTest : BackendTest() {

    /**
     * Resets the key this class changes, so a later test does not see it.
     */
    @After fun restoreServer() = serverKey("custom")

    @Test
    fun customerServiceIconOpensTheServersChatPage() {
        val main = AppDriver.startSignedIn()
        main.findViewById<View>(R.id.iv_customer).performClick()

        val cs = AppDriver.next(main)
        assertTrue(cs is CustomerServiceActivity)
        // The WebView loads the stub server's /cs/ page, and no error view shows.
        assertEquals("https://localhost:8443/cs/", shadowOf(cs.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals(View.GONE, cs.findViewById<View>(R.id.view_error).visibility)
    }

    @Test
    fun theServersKeyChoosesCrispZendeskOrTheErrorPage() {
        // Stored data of a returning user, so the launcher's next screen has the same button to
        // tap three times.
        AppDriver.storeUserData { lang = "sc"; introShow = true; showPrivatePolicy = true }
        val splash = AppDriver.launch(SplashActivity::class.java)
        AppDriver.finishSplashVideo(splash)
        val login = AppDriver.next(splash)

        serverKey("crisp")
        tapCustomerService(login)
        assertTrue(AppDriver.next(login) is ChatActivity)

        serverKey("zendesk")
        tapCustomerService(login)
        assertTrue(AppDriver.next(login) is MessagingActivity)

        // An empty key still opens CustomerServiceActivity, but in its error state: the message
        // shows, and the WebView is hidden and is never given a URL.
        serverKey("")
        tapCustomerService(login)
        val cs = AppDriver.next(login)
        assertTrue(cs is CustomerServiceActivity)
        assertEquals(View.VISIBLE, cs.findViewById<View>(R.id.view_error).visibility)
        assertTrue(cs.findViewById<TextView>(R.id.tv_error).text.startsWith("暂时无法连接在线客服"))
        assertEquals(View.GONE, cs.findViewById<View>(R.id.webView).visibility)
        assertNull(shadowOf(cs.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    /**
     * Holds the store's lock while setting the key, so the edit cannot interleave with other code
     * that holds that lock.
     */
    private fun serverKey(key: String) = synchronized(StubServer.store) {
        StubServer.store.cms.obj("customer_service").addProperty("key", key)
    }

    private fun tapCustomerService(screen: Activity) {
        // Runs the looper for 650 ms before each tap, so taps on the same screen are spaced apart
        // in time.
        AppDriver.settle(650)
        screen.findViewById<View>(R.id.iv_customer).performClick()
    }
}
