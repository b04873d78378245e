package com.jaltanor.android.support

import com.jaltanor.android.App
import com.jaltanor.android.controller.fragment.analysis.AnalysisCalendarFragment
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AppsConfig
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.SocketUtils
import com.jaltanor.android.utils.api.RetrofitUtils
import com.pusher.client.Pusher
import com.pusher.client.connection.ConnectionState
import java.util.TimerTask
import okhttp3.OkHttpClient
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.server.StubServer

/** A test of the app against the stub server, which starts fresh for each test class. */
@RunWith(RobolectricTestRunner::class)
abstract class BackendTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() { StubServer.start() }
        @AfterClass @JvmStatic fun stopServer() { StubServer.stop() }

        private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

        /** Waits (without running the main looper, whose queue Robolectric clears after the test) until [done] holds. */
        private fun awaitQuietly(timeoutMs: Long = 5000, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!done() && System.currentTimeMillis() < end) Thread.sleep(10)
        }
    }

    /**
     * What a test leaves in flight does not reach the next one, and the app's static state is as a new process has
     * it: the socket and its pending reconnect, the HTTP calls (a late reply would land in the next test), the loader,
     * the user data in memory, the event bus (the old one keeps the finished screens subscribed), the badge, the
     * update check, the symbols and the calendar's choices.
     */
    @After fun freshProcess() {
        SocketUtils.disconnect()
        (field(SocketUtils::class.java, "reconnectTimerTask").get(SocketUtils) as TimerTask?)?.cancel()
        (field(SocketUtils::class.java, "pusher").get(SocketUtils) as Pusher?)?.let { awaitQuietly { it.connection.state == ConnectionState.DISCONNECTED } }
        SocketUtils.reconnectTimerTaskState = false
        SocketUtils.symbolStatus = null
        SocketUtils.symbolData = LinkedHashMap()
        (field(RetrofitUtils::class.java, "client\$delegate").get(RetrofitUtils) as Lazy<*>).takeIf { it.isInitialized() }
            ?.let { it.value as OkHttpClient }?.run {
                dispatcher.cancelAll()
                awaitQuietly { dispatcher.runningCallsCount() == 0 }
                connectionPool.evictAll()
            }
        LoadingUtils.hide()
        AppDriver.forgetUserData()
        field(EventBus::class.java, "defaultInstance").set(null, null)
        App.isCheckUpdate = true
        App.Message.enableBadge = false
        App.Message.guestSize = 0
        App.Message.guestReadList = ArrayList()
        AppsConfig.bannerModel = null
        AnalysisCalendarFragment.reqCalendar = JsonModel.ReqCalendar()
        AnalysisCalendarFragment.deleteEventList.clear()
        AnalysisCalendarFragment.countryIndex = 0
        AnalysisCalendarFragment.refresh = false
    }
}
