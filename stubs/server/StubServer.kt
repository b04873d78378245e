// Stub server (stubs/server): the replacement of the app's backend, run on this machine by the tests
// (StubServer.start()/stop(), state in StubServer.store) and by the start command (main). One
// dispatcher answers on ports 8443 and 443 over HTTPS/WSS with the self-signed certificate that
// android-build.sh makes (<build dir>/stub-tls/keystore.p12, alias "stub", password "changeit"):
// POST /api/… (Api.kt), GET /site/… and /cms/… (Cms.kt), /terminal/json and linked pages,
// POST /verify and the Pusher socket at /app/<key> (PusherSocket.kt). State: Store.kt, seed.json.
package stub.server

import java.io.File
import java.net.BindException
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object StubServer {
    /** The server's state: clients, sessions, applications, messages, deposits, withdrawals, outbox … */
    lateinit var store: Store
        private set
    lateinit var socket: PusherSocket
        private set
    private val servers = mutableListOf<MockWebServer>()

    /** The keystore android-build.sh made next to the trust store the JVM was given, else target/stub-tls. */
    fun defaultKeystore() = File(System.getProperty("stub.keystore")
        ?: System.getProperty("javax.net.ssl.trustStore")?.let { File(File(it).parentFile, "keystore.p12").path }
        ?: "target/stub-tls/keystore.p12")

    /**
     * Starts the server with fresh state from the seed. Paths are relative to the project directory
     * (the working directory of the tests and of the start command).
     */
    @Synchronized
    fun start(ports: List<Int> = (System.getProperty("stub.ports") ?: "8443,443").split(",").map { it.trim().toInt() },
              keystore: File = defaultKeystore(),
              seed: File = File(System.getProperty("stub.seed") ?: "stubs/server/seed.json"),
              staticDir: File = File(System.getProperty("stub.staticData") ?: "src/main/res/raw")): StubServer {
        stop()
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        store = Store(seed, staticDir)
        socket = PusherSocket(store)
        val routes = Routes(Api(store), Cms(store), socket)
        val tls = SSLContext.getInstance("TLS").apply {
            val ks = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, "changeit".toCharArray()) } }
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "changeit".toCharArray()) }.keyManagers, null, null)
        }
        for (port in ports) {
            val server = MockWebServer()
            server.dispatcher = routes
            server.protocols = listOf(Protocol.HTTP_1_1)
            server.useHttps(tls.socketFactory, false)
            try {
                server.start(port)
                servers += server
            } catch (e: BindException) {
                System.err.println("stub server: port $port is taken ($e)")
                if (port == ports.first()) throw e
            }
        }
        // MockWebServer keeps every request it served: drop them as we go.
        socket.startTicker((store.settings.s("price_interval_ms") ?: "1000").toLong()) {
            servers.toList().forEach { while (it.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit }
        }
        return this
    }

    @Synchronized
    fun stop() {
        if (servers.isEmpty()) return
        socket.stop()
        servers.forEach { runCatching { it.shutdown() } }
        servers.clear()
    }

    /** Sends a Pusher event to the subscribers of a channel, e.g. ("private-appEvent.<secret>", "ClientMessageM", map). */
    fun pushEvent(channel: String, event: String, data: Any) = socket.push(channel, event, data)

    private class Routes(val api: Api, val cms: Cms, val socket: PusherSocket) : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
            val segs = url.pathSegments.let { if (it.lastOrNull() == "") it.dropLast(1) else it }
            val host = request.getHeader("Host") ?: "localhost:8443"
            return try {
                when {
                    request.getHeader("Upgrade").equals("websocket", true) -> socket.upgrade(request)
                    request.method == "POST" && segs.firstOrNull() == "api" -> {
                        val cookie = request.getHeader("Cookie")?.split(";")?.map { it.trim() }
                            ?.firstOrNull { it.startsWith("stub_session=") }?.substringAfter("=")
                        val (body, session) = api.handle(segs.drop(1).joinToString("/"), request.body.readUtf8(), host, cookie)
                        MockResponse().setHeader("Content-Type", "application/json").setBody(body).apply {
                            if (session != null) addHeader("Set-Cookie", "stub_session=$session; Path=/; Secure; HttpOnly")
                        }
                    }
                    request.method == "POST" && segs == listOf("verify") -> socket.verify(request)
                    else -> cms.handle(request.method ?: "GET", segs, { url.queryParameter(it) }, host)?.let {
                        MockResponse().setResponseCode(it.code).setHeader("Content-Type", it.type).setBody(Buffer().write(it.body))
                    } ?: MockResponse().setResponseCode(404).setBody("not found")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                MockResponse().setResponseCode(500).setBody(e.toString())
            }
        }
    }
}

/** Standalone: stub.server.StubServerKt [keystore.p12] (ports 8443 and 443; -Dstub.ports=… to change). */
fun main(args: Array<String>) {
    StubServer.start(keystore = args.getOrNull(0)?.let(::File) ?: StubServer.defaultKeystore())
    println("stub server: listening on ${System.getProperty("stub.ports") ?: "8443,443"}; clients: " +
            StubServer.store.clients.keys.joinToString())
    Thread.currentThread().join()
}
