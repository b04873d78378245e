/*
 * Tests the trading tab: the terms screen with its countdown, the terminal URL the WebView loads
 * for members and guests, the choice of terminal host from the apps config, and the maintenance
 * and error states. Host tests write both host lists into StubServer.store before signing in, then
 * use awaitHosts to wait until the app holds that config. acceptTerms opens the tab, advances the
 * main looper by five seconds and accepts. terminalUrl waits for the WebView's last loaded URL.
 * The @After hook turns maintenance off and puts both host lists back to localhost:8443.
 */
package com.jaltanor.android.controller.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Html
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.jaltanor.android.R
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.BackendTest
import com.jaltanor.android.utils.AppsConfig
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer
import stub.server.gson

class TradingFragmentTest : BackendTest() {

    @After fun restoreServer() {
        // Undoes the store changes that tests make, so each test starts with maintenance off and
        // the default hosts.
        StubServer.store.maintenance = false
        setHosts(listOf("localhost:8443"), listOf("localhost:8443"))
    }

    @Test
    fun memberAcceptsTheTermsAfterTheCountdownAndTradesInTheLiveTerminal() {
        val main = AppDriver.startSignedIn()
        val accept = openTradingTab(main)
        // Members get no hint, since it leads to the demo account form.
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_hint).visibility)
        assertEquals(main.getString(R.string.txt_agree_and_accept_timing, 5), accept.text.toString())
        // false means no click was handled: the button does nothing while the countdown runs.
        assertFalse(accept.performClick())
        // idleFor advances the main looper's clock by 4 s and runs what falls due, so the label
        // goes from 5 to 1.
        countDown(4)
        assertEquals(main.getString(R.string.txt_agree_and_accept_timing, 1), accept.text.toString())

        countDown(1)
        assertEquals(main.getString(R.string.txt_agree_and_accept), accept.text.toString())
        accept.performClick()

        // A member gets the live terminal with the account id and a 24-character session token.
        assertTrue(terminalUrl(main).matches(Regex("https://localhost:8443/terminal/\\?mode=live&account=800001&token=\\w{24}&lang=sc")))
        assertEquals(View.GONE, main.findViewById<View>(R.id.view_tac).visibility)
    }

    @Test
    fun guestOpensTheDemoAccountFormFromTheHint() {
        val main = AppDriver.startSignedIn(null)
        openTradingTab(main)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_hint).visibility)
        main.findViewById<View>(R.id.tv_hint).performClick()

        var intent: Intent? = null
        // nextStartedActivity removes each intent it returns, so the loop keeps reading until it
        // gets the ACTION_VIEW intent.
        AppDriver.waitUntil("the browser") { intent = shadowOf(main).nextStartedActivity; intent?.action == Intent.ACTION_VIEW }
        assertEquals("https://localhost:8443/page/demo/0?lang=sc", intent!!.dataString)
    }

    @Test
    fun guestTradesInTheDemoTerminalOfTheDemoHosts() {
        // A guest uses only the demo list. The live list holds only a host that is expected not to
        // answer, so a wrong choice would show up in the URL.
        setHosts(live = listOf("localhost:1"), demo = listOf("localhost:443"))
        val main = AppDriver.startSignedIn(null)
        // The config comes from the server after sign-in, so the terms are accepted only once the
        // app holds the demo list set here.
        awaitHosts(demo = listOf("localhost:443"))

        acceptTerms(main)
        assertEquals("https://localhost:443/terminal/?mode=demo&lang=sc", terminalUrl(main))
    }

    @Test
    fun theFirstHostThatAnswersIsTheTerminalsHost() {
        // The hosts are tried in list order, and the first one that answers (localhost:443) is
        // used.
        setHosts(live = listOf("localhost:1", "localhost:443"), demo = listOf("localhost:1"))
        val main = AppDriver.startSignedIn()
        awaitHosts(live = listOf("localhost:1", "localhost:443"))

        acceptTerms(main)
        assertTrue(terminalUrl(main).startsWith("https://localhost:443/terminal/?mode=live&account=800001&"))
    }

    @Test
    fun withEveryHostDownTheServerChoosesTheHost() {
        // No live host answers, so the URL falls back to the server's own host, 8443.
        setHosts(live = listOf("localhost:1"), demo = listOf("localhost:443"))
        val main = AppDriver.startSignedIn()
        awaitHosts(live = listOf("localhost:1"))

        acceptTerms(main)
        assertTrue(terminalUrl(main).startsWith("https://localhost:8443/terminal/?mode=live&account=800001&"))
    }

    @Test
    fun maintenanceShowsTheMaintenanceDialog() {
        val main = AppDriver.startSignedIn()
        // Maintenance is switched on after sign-in, so it is only seen when the terms are
        // accepted.
        StubServer.store.maintenance = true
        acceptTerms(main)

        AppDriver.waitUntil("the maintenance dialog") {
            // The dialog text comes from an HTML string, so it is compared as the plain text
            // Html.fromHtml produces.
            AppDriver.visibleTexts(main).contains(Html.fromHtml(main.getString(R.string.txt_maintenance_content)).toString())
        }
        assertEquals(View.GONE, main.findViewById<View>(R.id.webView).visibility)
    }

    @Test
    fun aRefusedTradeUrlShowsTheServersMessageInTheErrorPanel() {
        val main = AppDriver.startSignedIn()
        // The session ended on the server (e.g. a login elsewhere).
        synchronized(StubServer.store) { StubServer.store.sessions.remove("800001") }
        acceptTerms(main)

        AppDriver.waitUntil("the error panel") { main.findViewById<View>(R.id.view_error).visibility == View.VISIBLE }
        // The panel shows the server's message, looked up in the store's texts by key and
        // language.
        assertEquals(StubServer.store.text("not_logged_in", "sc"), main.findViewById<TextView>(R.id.tv_error_content).text.toString())
        assertEquals(R.drawable.ic_alert, shadowOf(main.findViewById<ImageView>(R.id.iv_error_icon).drawable).createdFromResId)
        assertEquals(View.GONE, main.findViewById<View>(R.id.view_tac).visibility)
    }

    @Test
    fun aPageThatRedirectsToItselfIsHandedBackToTheWebView() {
        // A local server on a free port (0) whose /loop answers 302 with a redirect to itself.
        val loop = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/loop") { it.responseHeaders.add("Location", "/loop"); it.sendResponseHeaders(302, -1); it.close() }
            start()
        }
        try {
            val main = AppDriver.startSignedIn()
            acceptTerms(main)
            // Waits until the terminal has loaded, so the WebView's client is in place before it
            // is called directly.
            terminalUrl(main)
            val webView = main.findViewById<WebView>(R.id.webView)
            val request = object : WebResourceRequest {
                override fun getUrl() = Uri.parse("http://localhost:${loop.address.port}/loop")
                override fun isForMainFrame() = false
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = mapOf<String, String>()
            }
            // null tells the WebView to load the request itself instead of using an intercepted
            // response.
            assertNull(shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request))
        } finally {
            loop.stop(0)
        }
    }

    /** Taps the trading tab of the main screen; returns the terms' accept button. */
    private fun openTradingTab(main: Activity): Button {
        main.findViewById<View>(R.id.navigation_jy).performClick()
        AppDriver.settle(100)
        return main.findViewById(R.id.btn_accept)
    }

    /**
     * Runs the main looper's tasks that fall due within the given number of seconds.
     */
    private fun countDown(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Opens the tab, waits out the countdown and accepts the terms. */
    private fun acceptTerms(main: Activity) {
        // Five seconds covers the full countdown.
        val accept = openTradingTab(main)
        countDown(5)
        accept.performClick()
    }

    /** The URL the terminal's WebView loads. */
    private fun terminalUrl(main: Activity): String {
        val webView = main.findViewById<WebView>(R.id.webView)
        AppDriver.waitUntil("the terminal") { shadowOf(webView).lastLoadedUrl != null }
        assertEquals(View.VISIBLE, webView.visibility)
        return shadowOf(webView).lastLoadedUrl
    }

    /** The terminal hosts the server's apps config names (live for members, demo for guests). */
    private fun setHosts(live: List<String>, demo: List<String>) = synchronized(StubServer.store) {
        // add replaces any earlier value under the same key, so later calls override the seed
        // hosts.
        StubServer.store.appsConfig.add("web_terminal_live_url", gson.toJsonTree(live))
        StubServer.store.appsConfig.add("web_terminal_demo_url", gson.toJsonTree(demo))
    }

    /** Waits until the app holds the apps config the server gave it. */
    private fun awaitHosts(live: List<String>? = null, demo: List<String>? = null) = AppDriver.waitUntil("the apps config") {
        // A null list is not checked; == true also covers AppsConfig.get() returning null.
        AppsConfig.get()?.run { (live == null || web_terminal_live_url == live) && (demo == null || web_terminal_demo_url == demo) } == true
    }
}
