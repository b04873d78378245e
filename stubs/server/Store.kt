// Stub server (stubs/server), part of the replacement of the app's backend: the state it keeps in
// memory (clients, sessions, verification codes and tokens, applications, messages and notice read
// state, deposits, withdrawals, socket tokens, symbol status and prices), seeded from seed.json.
// The static data lists are the ones the app bundles (src/main/res/raw/static_data_list_*.json).
// Tests read and change this state through StubServer.store.
package stub.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date

val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

/** The first of the keys present, as text (numbers and booleans too); null when none is. */
fun JsonObject.s(vararg keys: String): String? {
    for (k in keys) get(k)?.takeIf { !it.isJsonNull }?.let { return if (it.isJsonPrimitive) it.asString else it.toString() }
    return null
}

fun JsonObject.list(vararg keys: String): List<String> {
    for (k in keys) get(k)?.takeIf { it.isJsonArray }?.let { a -> return a.asJsonArray.map { it.asString } }
    return listOf()
}

fun JsonObject.obj(key: String): JsonObject = get(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
fun JsonObject.arr(key: String): List<JsonObject> = get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject } ?: listOf()

/** Seed texts are either one string or [simplified, traditional]. */
fun JsonElement?.tr(lang: String): String = when {
    this == null || isJsonNull -> ""
    isJsonArray -> asJsonArray.let { it[if (lang == "tc" && it.size() > 1) 1 else 0].asString }
    else -> asString
}

fun json(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
    pairs.forEach { (k, v) -> add(k, if (v is JsonElement) v else gson.toJsonTree(v) ?: JsonNull.INSTANCE) }
}

/** Map-typed replies are JSON objects keyed "0", "1", … */
fun indexed(items: List<Any>): JsonObject = JsonObject().apply { items.forEachIndexed { i, v -> add("$i", gson.toJsonTree(v)) } }

fun time(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(millis))
fun money(v: Double): String = "%,.2f".format(v)
private val random = SecureRandom()
fun randomString(n: Int, pool: String = "abcdefghijklmnopqrstuvwxyz0123456789") = (1..n).map { pool[random.nextInt(pool.length)] }.joinToString("")

class Client(val id: String, seed: JsonObject) {
    var password = seed.s("password").orEmpty()
    var mtPassword = seed.s("mt_password").orEmpty()
    var investorPassword = seed.s("investor_password").orEmpty()
    val govId = seed.s("gov_id_number").orEmpty()
    val personal: JsonObject = seed.obj("personal").deepCopy()
    val bank: JsonObject = seed.obj("bank").deepCopy()
    var balance = seed.s("balance")?.toDouble() ?: 0.0
    var usdtEnabled = seed.s("usdt_enabled") == "true"
    var bgExpMenu = seed.s("bg_exp_menu") == "true"
    var withdrawalEnabled = seed.s("withdrawal_enabled") != "false"
    var icon: ByteArray? = null
    var iconVersion = 0
    var deviceId: String? = null
    val readNotices = mutableSetOf<String>()
    /** "bank", "usdt" or "address" -> when the change was handed in for review. */
    val reviews = mutableMapOf<String, Long>()
    /** The last address proof ("client_photo") and passbook ("passbook_photo") images handed in (Base64). */
    val photos = mutableMapOf<String, String>()
    /** Forgotten-password flow: 1 after the account check, 2 after the ID-number check. */
    var resetStage = 0
}

class Session(val clientId: String, val apiSecret: String) {
    var lang = "sc"
    var passwordCheckedAt = 0L
}

class Message(val id: String, val clientId: String, val title: JsonElement, val content: JsonElement, val time: Long,
              var read: Boolean, var bookmark: Boolean, var deleted: Boolean = false)

class Verification(val clientId: String, val field: String, val value: String, val code: String, val expires: Long) {
    var verified = false
}

class SocketToken(val csrf: String, val clientId: String)

class Application(val id: String, val info: JsonObject, var status: Int, var applyTime: Long) {
    var resultTime: Long? = null
    var remark: JsonElement? = null
    var requiredFields = ""
    var stepList = listOf<String>()
}

class Deposit(val id: String, val clientId: String, val gateway: JsonObject, val currency: String, val amount: Double,
              val receipt: ByteArray?, val time: Long, var status: String)

class Withdrawal(val id: String, val clientId: String, val method: String, val amount: Double, val time: Long, var status: String)

/** What the server "sent" by SMS or e-mail (verification codes, reset passwords, application numbers). */
data class Sent(val to: String, val channel: String, val text: String)

class Store(seedFile: File, staticDir: File) {
    val seed: JsonObject = JsonParser.parseString(seedFile.readText()).asJsonObject
    val settings = seed.obj("settings")
    val crypto = Crypto(settings.s("aes_key")!!, settings.s("aes_iv")!!)
    val cms = seed.obj("cms")
    val appsConfig: JsonObject = seed.obj("apps_config").deepCopy()
    /** Every API call answers status 99 while this is on; apps_config reports it too. */
    var maintenance: Boolean
        get() = appsConfig.s("maintenance_mode") == "true"
        set(v) = appsConfig.addProperty("maintenance_mode", v)
    /** The Android versions apps_config reports (the app asks for an update below them). */
    @Synchronized
    fun setAppVersion(current: String, min: String) = appsConfig.obj("android").run {
        addProperty("current_version", current)
        addProperty("min_version", min)
    }
    /** How long a bank/USDT/address change stays "under review". */
    var reviewMillis = (settings.s("review_seconds") ?: "300").toLong() * 1000

    val staticData: Map<String, JsonObject> = listOf("sc", "tc").associateWith { lang ->
        val file = File(staticDir, "static_data_list_$lang.json")
        if (file.isFile) JsonParser.parseString(file.readText()).asJsonObject
        else JsonObject().also { System.err.println("stub server: no ${file.path}") }
    }

    val clients = linkedMapOf<String, Client>()
    val sessions = mutableMapOf<String, Session>()
    val messages = mutableListOf<Message>()
    val verifications = mutableMapOf<String, Verification>()
    val socketTokens = object : LinkedHashMap<String, SocketToken>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, SocketToken>?) = size > 500
    }
    val applications = linkedMapOf<String, Application>()
    /** Sign-up in progress, by the client_device_os code its first request carried. */
    val drafts = mutableMapOf<String, JsonObject>()
    val deposits = mutableListOf<Deposit>()
    val withdrawals = mutableListOf<Withdrawal>()
    val outbox = mutableListOf<Sent>()
    /** symbol code -> status (1 open, 0 closed), and the moving prices. */
    val symbolStatus = linkedMapOf<String, Int>()
    val prices = mutableMapOf<String, Double>()

    /** Called with a client whose unread state changed (the socket sends ClientMessageM). */
    var onBadgeChange: (Client) -> Unit = {}
    /** Called when a symbol's status changed (the socket sends SymbolStatus). */
    var onSymbolStatusChange: () -> Unit = {}
    private var seq = 0

    init {
        val now = System.currentTimeMillis()
        seed.arr("clients").forEach { clients[it.s("client_id")!!] = Client(it.s("client_id")!!, it) }
        seed.arr("messages").forEachIndexed { i, m ->
            messages += Message("${1001 + i}", m.s("client_id")!!, m.get("title"), m.get("content"),
                now - m.s("minutes_ago")!!.toLong() * 60000, m.s("read") == "true", m.s("bookmark") == "true")
        }
        seed.arr("applications").forEach { a ->
            applications[a.s("id")!!] = Application(a.s("id")!!, a.obj("client_info").deepCopy(), a.s("status")!!.toInt(),
                now - a.s("days_ago")!!.toLong() * 86400000).apply {
                if (status != 0) resultTime = applyTime + 86400000
                remark = a.get("remark")
                requiredFields = a.s("update_required_field").orEmpty()
                stepList = a.list("step_list")
            }
        }
        seed.arr("deposits").forEach { d ->
            deposits += Deposit(d.s("id")!!, d.s("client_id")!!, gateway(d.s("gateway_id")!!)!!, d.s("currency")!!,
                d.s("amount")!!.toDouble(), null, now - d.s("days_ago")!!.toLong() * 86400000, d.s("status")!!)
        }
        seed.arr("withdrawals").forEach { w ->
            withdrawals += Withdrawal(w.s("id")!!, w.s("client_id")!!, w.s("method")!!, w.s("amount")!!.toDouble(),
                now - w.s("days_ago")!!.toLong() * 86400000, w.s("status")!!)
        }
        cms.obj("symbols").entrySet().forEach { (_, cat) ->
            cat.asJsonObject.arr("symbols").forEach {
                symbolStatus[it.s("symbol_code")!!] = it.s("symbol_status")!!.toInt()
                prices[it.s("symbol_code")!!] = it.s("price")!!.toDouble()
            }
        }
    }

    fun text(key: String, lang: String, vararg args: Any?): String =
        seed.obj("texts").get(key)?.tr(lang)?.let { if (args.isEmpty()) it else it.format(*args) } ?: key

    fun nextId(prefix: String) = prefix + SimpleDateFormat("yyyyMMdd").format(Date()) + "%04d".format(++seq)

    fun gateway(id: String?) = seed.arr("gateways").firstOrNull { it.s("id") == id }

    fun openSession(c: Client) = Session(c.id, randomString(32)).also { sessions[c.id] = it }

    fun inReview(c: Client, key: String) = c.reviews[key]?.let { System.currentTimeMillis() - it < reviewMillis } ?: false

    /** Ends every review at once (a back office approving the changes). */
    @Synchronized
    fun approveReviews(clientId: String) { clients[clientId]?.reviews?.clear() }

    fun noticeIds(): List<String> = cms.arr("notice").map { it.s("id")!! }

    fun unread(c: Client) = messages.any { it.clientId == c.id && !it.deleted && !it.read } ||
            noticeIds().any { it !in c.readNotices }

    /** Runs a change and tells the socket when the client's unread state flipped. */
    fun <T> watchBadge(c: Client, change: () -> T): T {
        val before = unread(c)
        return change().also { if (unread(c) != before) onBadgeChange(c) }
    }

    /** A new message in a client's mailbox (as the back office would send it). */
    @Synchronized
    fun sendMessage(clientId: String, title: String, content: String): Message = watchBadge(clients[clientId]!!) {
        Message("${1001 + messages.size}", clientId, gson.toJsonTree(title), gson.toJsonTree(content),
            System.currentTimeMillis(), read = false, bookmark = false).also { messages += it }
    }

    /** Opens or closes a symbol (1 open, 0 closed); the socket sends SymbolStatus. */
    @Synchronized
    fun setSymbolStatus(code: String, status: Int) {
        if (symbolStatus.put(code, status) != status) onSymbolStatusChange()
    }

    fun send(to: String, channel: String, text: String) {
        outbox += Sent(to, channel, text)
        println("stub server: $channel to $to: $text")
    }
}
