// Stub server (stubs/server), part of the replacement of the app's backend: the Pusher protocol
// on the WebSocket at /app/<key> (connection_established, subscribe, ping/pong), the channel
// authorisation at POST /verify (form socket_id & channel_name; headers refer, x-token = the
// csrf_token sent to client/socket_token, token = the token it returned), and the events:
// PricePushM on presence-priceHistoryM with moving prices, SymbolStatus when a symbol opens or
// closes, ClientMessageM on private-appEvent.<client_api_secret> when it is subscribed and when a
// client's unread state changes.
package stub.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLDecoder
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class PusherSocket(private val store: Store) {
    private class Conn(val socketId: String) {
        val channels: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    private val conns = ConcurrentHashMap<WebSocket, Conn>()
    private val key = store.settings.s("pusher_key")!!
    private val secret = store.settings.s("pusher_secret")!!
    private val random = Random()
    private var ticker: Thread? = null
    /** Prices at start, the base of quote_change. */
    private val open = HashMap(store.prices)

    val priceChannel = "presence-priceHistoryM"

    init {
        store.onBadgeChange = { c -> store.sessions[c.id]?.let { push("private-appEvent.${it.apiSecret}", "ClientMessageM", json("enable_client_message_badge" to store.unread(c))) } }
        store.onSymbolStatusChange = { push(priceChannel, "SymbolStatus", json("symbols" to store.symbolStatus)) }
    }

    fun upgrade(request: RecordedRequest): MockResponse {
        if (request.requestUrl?.pathSegments?.getOrNull(1) != key) return MockResponse().setResponseCode(404)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val conn = Conn("${random.nextInt(999999)}.${random.nextInt(999999)}")
                conns[webSocket] = conn
                webSocket.send(event("pusher:connection_established", json("socket_id" to conn.socketId, "activity_timeout" to 120)))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val conn = conns[webSocket] ?: return
                val msg = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
                val data = msg.get("data")?.let { if (it.isJsonPrimitive) JsonParser.parseString(it.asString) else it }
                    ?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
                when (msg.s("event")) {
                    "pusher:ping" -> webSocket.send(event("pusher:pong", JsonObject()))
                    "pusher:subscribe" -> subscribe(webSocket, conn, data)
                    "pusher:unsubscribe" -> conn.channels.remove(data.s("channel"))
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                conns.remove(webSocket)
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                conns.remove(webSocket)
            }
        })
    }

    private fun subscribe(ws: WebSocket, conn: Conn, data: JsonObject) {
        val channel = data.s("channel") ?: return
        if (channel.startsWith("private-") || channel.startsWith("presence-")) {
            val expected = sign(conn.socketId, channel, data.s("channel_data"))
            if (data.s("auth") != expected) {
                ws.send(event("pusher:error", json("message" to "Invalid signature for $channel", "code" to 4009)))
                return
            }
        }
        conn.channels += channel
        val reply = if (channel.startsWith("presence-")) {
            val me = JsonParser.parseString(data.s("channel_data")).asJsonObject
            json("presence" to json("count" to 1, "ids" to listOf(me.s("user_id")), "hash" to json(me.s("user_id")!! to me.get("user_info"))))
        } else JsonObject()
        ws.send(event("pusher_internal:subscription_succeeded", reply, channel))
        // A client's own channel starts with its current unread state, as a change would push it.
        if (channel.startsWith("private-appEvent.")) synchronized(store) {
            store.sessions.values.firstOrNull { "private-appEvent.${it.apiSecret}" == channel }?.let { store.clients[it.clientId] }?.let(store::unread)
        }?.let { ws.send(event("ClientMessageM", json("enable_client_message_badge" to it), channel)) }
    }

    private fun sign(socketId: String, channel: String, channelData: String?): String =
        "$key:" + Crypto.hex(Crypto.hmac("HmacSHA256", secret.toByteArray(),
            (listOfNotNull(socketId, channel, channelData).joinToString(":")).toByteArray()))

    /** POST /verify: the channel authorisation the app's HttpAuthorizer asks for. */
    fun verify(request: RecordedRequest): MockResponse = synchronized(store) {
        val form = request.body.readUtf8().split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val socketId = form["socket_id"].orEmpty()
        val channel = form["channel_name"].orEmpty()
        val token = store.socketTokens[request.getHeader("token").orEmpty()]
        fun refuse(why: String) = MockResponse().setResponseCode(403).setBody(gson.toJson(json("error" to why)))
        when {
            request.getHeader("refer") != "client" -> return refuse("refer")
            token == null || token.csrf != request.getHeader("x-token") -> return refuse("token")
            conns.values.none { it.socketId == socketId } -> return refuse("socket_id")
        }
        val channelData = when {
            channel.startsWith("private-appEvent.") -> {
                val session = store.sessions.values.firstOrNull { "private-appEvent.${it.apiSecret}" == channel }
                // The secret names the client; a token asked for with a client identity must be that client's.
                if (session == null || token!!.clientId != "guest" && session.clientId != token.clientId) return refuse("channel")
                null
            }
            channel == priceChannel -> gson.toJson(json("user_id" to if (token!!.clientId == "guest") "guest-$socketId" else token.clientId,
                "user_info" to json("guest" to (token.clientId == "guest"))))
            else -> return refuse("channel")
        }
        return MockResponse().setHeader("Content-Type", "application/json")
            .setBody(gson.toJson(json("auth" to sign(socketId, channel, channelData), "channel_data" to channelData)))
    }

    /** Sends an event to every connection subscribed to the channel (data: any JSON-able value). */
    fun push(channel: String, eventName: String, data: Any) {
        val text = event(eventName, data, channel)
        conns.forEach { (ws, conn) -> if (channel in conn.channels) ws.send(text) }
    }

    /** Whether a connection has subscribed to the channel (tests wait for it before pushing). */
    fun subscribed(channel: String) = conns.values.any { channel in it.channels }

    private fun event(name: String, data: Any, channel: String? = null) = gson.toJson(
        json("event" to name, "data" to if (data is String) data else gson.toJson(data)).apply { if (channel != null) addProperty("channel", channel) })

    /** Moves every open symbol's price a little and pushes all categories (the app skips a push that lacks one). */
    fun tick() {
        val payload = synchronized(store) {
            JsonObject().apply {
                store.cms.obj("symbols").entrySet().forEach { (cat, v) ->
                    add(cat, gson.toJsonTree(v.asJsonObject.arr("symbols").map {
                        val code = it.s("symbol_code")!!
                        val digits = it.s("digits")!!.toInt()
                        val spread = it.s("spread")!!.toDouble()
                        if (store.symbolStatus[code] == 1) store.prices[code] = store.prices[code]!! * (1 + random.nextGaussian() * 0.0004)
                        val bid = store.prices[code]!!
                        json("symbol" to code, "bid" to "%.${digits}f".format(bid), "ask" to "%.${digits}f".format(bid + spread),
                            "digits" to digits, "quote_change" to "%.${digits}f".format(bid - open[code]!!))
                    }))
                }
            }
        }
        push(priceChannel, "PricePushM", payload)
    }

    fun startTicker(intervalMillis: Long, onTick: () -> Unit) {
        ticker = Thread {
            try {
                while (true) { Thread.sleep(intervalMillis); tick(); onTick() }
            } catch (e: InterruptedException) {
            }
        }.apply { isDaemon = true; name = "stub-server-prices"; start() }
    }

    fun stop() {
        ticker?.interrupt()
        conns.keys.forEach { it.close(1001, null) }
        conns.clear()
    }
}
