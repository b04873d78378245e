package com.jaltanor.android.support

import com.jaltanor.android.utils.SocketUtils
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
    }

    @After fun forgetApp() {
        SocketUtils.disconnect()
        AppDriver.forgetUserData()
    }
}
