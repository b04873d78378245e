// Stub server (stubs/server), part of the replacement of the app's backend: the POST endpoints
// under /api/ (client/*, apply/*, message/*, deposit/*, withdrawal/*). A request body is
// {"data": <AES ciphertext of the request model's JSON>}; a reply is {status, data (ciphertext of
// the reply JSON), message, icon, error, field}. Status 0 is success, 99 maintenance, 1 a refusal
// (message/error/field say why), 2 a member call without a login.
package stub.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar

class Reply(val status: Int, val data: Any? = null, val message: List<String> = listOf(), val icon: Int? = null,
            val error: List<String> = listOf(), val field: List<String> = listOf())

private class Refusal(val reply: Reply) : Exception()

class Api(private val store: Store) {

    /**
     * Answers one call; returns the reply body and, after a login, the session cookie to set. The
     * caller is the client_id (or GetLiveStreamUrl's clientId) the request carries; a request
     * without one is the client whose session cookie it sends, if any.
     */
    fun handle(path: String, body: String, host: String, cookie: String?): Pair<String, String?> {
        var setCookie: String? = null
        val reply = try {
            val q = JsonParser.parseString(store.crypto.decrypt(JsonParser.parseString(body).asJsonObject.s("data")!!)).asJsonObject
            synchronized(store) {
                Call(q, host, cookie).run {
                    if (store.maintenance) Reply(99, message = listOf(text("maintenance")), icon = 4)
                    else route(path).also { setCookie = newSession?.apiSecret }
                }
            }
        } catch (e: Refusal) {
            e.reply
        } catch (e: Exception) {
            Reply(1, message = listOf(e.toString()), icon = 3)
        }
        return gson.toJson(json("status" to reply.status, "data" to reply.data?.let { store.crypto.encrypt(gson.toJson(it)) },
            "message" to reply.message, "icon" to reply.icon, "error" to reply.error, "field" to reply.field)) to setCookie
    }

    private inner class Call(val q: JsonObject, val host: String, val cookie: String?) {
        val session = q.s("client_id", "clientId")?.let { store.sessions[it] }
            ?: if (q.has("client_id")) null else store.sessions.values.firstOrNull { it.apiSecret == cookie }
        var newSession: Session? = null
        val lang = (q.s("lang") ?: session?.lang ?: "sc").also { l -> if (q.s("lang") != null) session?.lang = l }
        val now = System.currentTimeMillis()

        fun text(key: String, vararg args: Any?) = store.text(key, lang, *args)
        fun ok(data: Any? = null, msg: String? = null, icon: Int? = null) = Reply(0, data, listOfNotNull(msg?.let { text(it) }), icon)
        fun fail(msg: String, error: String? = null, icon: Int = 2, data: Any? = null, args: List<Any?> = listOf()): Nothing =
            throw Refusal(Reply(1, data, listOf(text(msg, *args.toTypedArray())), icon, listOfNotNull(error)))
        fun fields(errors: Map<String, String>) {
            if (errors.isNotEmpty()) throw Refusal(Reply(1, null, errors.values.map { text(it) }, 2, listOf(), errors.keys.toList()))
        }
        fun member(): Client = session?.let { store.clients[it.clientId] }
            ?: throw Refusal(Reply(2, message = listOf(text("not_logged_in")), icon = 2))
        fun str(vararg keys: String) = q.s(*keys).orEmpty().trim()
        fun amount(key: String) = str(key).replace(",", "").toDoubleOrNull()?.takeIf { it > 0 } ?: fail("amount_invalid")
        fun url(path: String) = "https://$host$path"
        fun popup(title: String, content: String, vararg args: Any?) =
            json("title" to text(title), "content" to text(content, *args), "button" to text("ok"))

        fun route(path: String): Reply = when (path) {
            "client/login" -> login()
            "client/logout" -> ok().also { store.sessions.values.removeAll { it === session || it.apiSecret == cookie } }
            "client/get_client_information" -> member().let { c ->
                ok(json("personal" to c.personal, "bank" to c.bank, "info_update" to json("client_address" to store.inReview(c, "address"))))
            }
            "client/forget_password" -> (store.clients[str("client_id")] ?: fail("no_account")).let { it.resetStage = 1; ok() }
            "client/check_client_gov_id_number" -> checkGovId()
            "apply/client_forget_password" -> resetPassword()
            "client/get_static_data_list" -> staticData()
            "client/client_get_trade_url" -> tradeUrl()
            "client/send_verification_code" -> sendCode()
            "client/check_verification_code" -> checkCode()
            "client/transaction_record" -> records()
            "client/update_client_notice" -> member().let { c ->
                if (str("id") !in store.noticeIds()) fail("no_notice")
                store.watchBadge(c) { c.readNotices += str("id") }
                ok()
            }
            "client/get_client_notice_status" -> member().let { c -> ok(json("unread_notice_list" to store.noticeIds().filter { it !in c.readNotices })) }
            "client/check_bg_exp_information" -> member().let { c ->
                if (!c.bgExpMenu) fail("no_questionnaire")
                ok(json("url" to url("/questionnaire/?client=${c.id}&lang=$lang")))
            }
            "client/update_bank_information" -> updateBank()
            "client/check_bank_info_update_log" -> bankReviewLog()
            "client/change_password" -> changePassword(false)
            "client/change_mt_password" -> changePassword(true)
            "client/check_password_for_apps" -> member().let { c ->
                if (str("password") != c.password) fail("wrong_password", "msg_client.wrong_password_alert", 3)
                session!!.passwordCheckedAt = now
                ok()
            }
            "client/check_usdt_enable" -> member().let { c ->
                if (!c.usdtEnabled) fail("usdt_disabled")
                ok(json("usdt_network_list" to store.seed.list("usdt_networks")))
            }
            "client/get_live_stream_url" -> liveStreamUrl()
            "client/upload_client_live_stream_icon" -> uploadIcon()
            "client/get_client_live_stream_icon" -> member().let { c ->
                ok(json("client_live_stream_icon_url" to if (c.icon == null) "" else url("/icon/${c.id}?v=${c.iconVersion}")))
            }
            "client/update_personal_information" -> updatePersonal()
            "client/socket_token" -> {
                if (str("csrf_token").isEmpty()) fail("socket_refused")
                val token = randomString(40)
                store.socketTokens[token] = SocketToken(str("csrf_token"), session?.clientId ?: "guest")
                ok(json("token" to token))
            }
            "client/update_device_id" -> {
                // A client_id binds the device to that (logged-in) client; none unbinds it.
                store.clients.values.filter { it.deviceId == str("device_id") }.forEach { it.deviceId = null }
                if (str("device_id").isNotEmpty()) session?.let { store.clients[it.clientId] }?.takeIf { it.id == q.s("client_id") }?.deviceId = str("device_id")
                ok()
            }
            "message/get_client_message" -> member().let { c ->
                val list = store.messages.filter { it.clientId == c.id && !it.deleted }.sortedByDescending { it.time }
                ok(json("messages" to page(list, str("start").toIntOrNull() ?: 0, str("length").toIntOrNull() ?: 10).map {
                    json("message_id" to it.id, "message_title" to it.title.tr(lang), "message_content" to plain(it.content.tr(lang)),
                        "message_push_datetime" to time(it.time), "read" to if (it.read) 1 else 0, "bookmark" to if (it.bookmark) 1 else 0)
                }))
            }
            "message/view_client_message" -> member().let { c ->
                val m = store.messages.firstOrNull { it.clientId == c.id && !it.deleted && it.id == str("messageId") } ?: fail("no_message")
                ok(json("result" to "<h3>${m.title.tr(lang)}</h3>\n${m.content.tr(lang)}"))
            }
            // A toggle sets the selection as one (the mailbox's button offers "read" while any is unread):
            // all read if any is unread, else all unread; the same for bookmarks.
            "message/toggle_read_client_message" -> messageAction { l -> l.any { !it.read }.let { r -> l.forEach { it.read = r } } }
            "message/toggle_bookmark_client_message" -> messageAction { l -> l.any { !it.bookmark }.let { b -> l.forEach { it.bookmark = b } } }
            "message/delete_client_message" -> messageAction { l -> l.forEach { it.deleted = true } }
            "message/get_client_message_status" -> member().let { c -> ok(json("enable_client_message_badge" to store.unread(c))) }
            "deposit/get_available_currency" -> member().let {
                ok(json("available_currency" to store.seed.arr("currencies").map {
                    json("currency" to it.s("currency"), "lang" to it.get("lang").tr(lang), "symbol" to it.s("symbol"))
                }, "default_currency" to store.seed.s("default_currency")))
            }
            "deposit/get_deposit_gateway" -> member().let {
                val currency = currency(str("amount_type"), amount("amount"))
                val gateways = store.seed.arr("gateways").filter { g -> gatewayFits(g, currency, str("amount")) }
                if (gateways.isEmpty()) fail("no_gateway")
                ok(json("deposit_gateways" to gateways.map { gatewayJson(it) }))
            }
            "deposit/verify_deposit_gateway" -> member().let { checkGateway(); ok() }
            "deposit/get_terms_and_conditions" -> member().let {
                val gs = store.seed.arr("gateways")
                ok(json("data" to json("terms" to JsonObject().apply { gs.forEach { add(it.s("id"), terms(it.obj("terms"))) } },
                    "confirm_message" to JsonObject().apply { gs.forEach { g -> if (g.has("confirm")) add(g.s("id"), terms(g.obj("confirm"))) } })))
            }
            "deposit/pay" -> pay()
            "withdrawal/check_allow_withdrawal" -> member().let { c ->
                if (!c.withdrawalEnabled) fail("withdrawal_disabled", icon = 3)
                if (c.balance <= 0) fail("no_balance")
                ok()
            }
            "withdrawal/get_terms_and_conditions" -> member().let {
                val t = store.seed.obj("withdrawal_terms")
                ok(json("data" to json("bank" to terms(t.obj("bank")), "usdt" to terms(t.obj("usdt")))))
            }
            "withdrawal/get_withdrawal_option" -> member().let { c ->
                ok(json("options" to withdrawalMethods(c).map { json("method" to it, "lang" to text("method_$it")) }))
            }
            "withdrawal/verify_withdrawal" -> member().let { c ->
                checkWithdrawal(c, str("method"), amount("amount"))
                if (str("term") != "true") fail("accept_terms")
                ok()
            }
            "withdrawal/offline" -> withdraw()
            "apply/verify_registration_token" -> {
                val t = store.seed.arr("registration_tokens").firstOrNull { it.s("token") == str("registration_token") } ?: fail("qr_invalid", icon = 3)
                ok(json("broker_id" to t.s("broker_id"), "registration_token" to t.s("token")))
            }
            "apply/register_client" -> register()
            "apply/get_apply_status" -> applyStatus()
            "apply/update_apply_information" -> updateApplication()
            "apply/get_register_client_terms_and_conditions" -> registerTerms()
            else -> throw Refusal(Reply(404, message = listOf("no endpoint $path")))
        }

        // client ----------------------------------------------------------------------------------

        fun login(): Reply {
            val c = store.clients[str("client_id")]
            if (str("client_id").isEmpty() || str("client_password").isEmpty()) fail("login_empty")
            if (c == null || c.password != str("client_password")) fail("wrong_login", "msg_client.wrong_password_alert", 3)
            val s = store.openSession(c).also { it.lang = lang; newSession = it }
            return ok(json("client_full_name" to c.personal.s("client_full_name"), "client_api_secret" to s.apiSecret, "bg_exp_menu" to c.bgExpMenu))
        }

        fun checkGovId(): Reply {
            val c = store.clients[str("client_id")] ?: fail("no_account")
            if (c.resetStage < 1) fail("reset_start_over")
            if (!str("api_value").equals(c.govId, ignoreCase = true)) fail("wrong_gov_id", icon = 3)
            c.resetStage = 2
            return ok()
        }

        fun resetPassword(): Reply {
            val c = store.clients[str("client_id")] ?: fail("no_account")
            if (c.resetStage < 2) fail("reset_start_over")
            val channel = str("verify_code")
            val to = (if (channel == "email") c.personal.s("client_email") else c.personal.s("client_mobile_tel"))
            if (channel !in listOf("sms", "email") || to.isNullOrEmpty()) fail("reset_no_channel")
            c.password = randomString(8, "abcdefghjkmnpqrstuvwxyz23456789")
            c.resetStage = 0
            store.sessions.remove(c.id)
            store.send(to, channel, text("reset_text", c.id, c.password))
            return ok(msg = "reset_sent", icon = 1)
        }

        fun staticData(): Reply {
            val all = store.staticData[if (lang == "tc") "tc" else "sc"]!!
            val out = JsonObject()
            str("data_list").split(",").map { it.trim() }.forEach { k -> all.get(k)?.let { out.add(k, it) } }
            if ("usdt_network_list" in str("data_list")) out.add("usdt_network_list", gson.toJsonTree(store.seed.list("usdt_networks")))
            return ok(out)
        }

        fun tradeUrl(): Reply {
            val terminalHost = str("specified_url").ifEmpty { host }
            if (str("client_id").isEmpty()) return ok(json("url" to "https://$terminalHost/terminal/?mode=demo&lang=$lang"))
            val c = member()
            return ok(json("url" to "https://$terminalHost/terminal/?mode=live&account=${c.id}&token=${randomString(24)}&lang=$lang"))
        }

        fun sendCode(): Reply {
            val c = member()
            val field = str("field")
            val receiver = str("receiver")
            if (field !in listOf("client_mobile_tel", "client_reserve_tel", "client_email")) fail("bad_field")
            val value = if (field == "client_email") {
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(receiver)) fail("bad_email")
                receiver
            } else {
                if (!Regex("\\d{6,15}").matches(receiver) || str("tel_code").isEmpty()) fail("bad_mobile")
                "+" + str("tel_code") + receiver
            }
            if (value == c.personal.s(field)) fail("same_value")
            val code = randomString(6, "0123456789")
            val token = randomString(32)
            store.verifications[token] = Verification(c.id, field, value, code, now + 300000)
            store.send(value, str("channel").ifEmpty { if (field == "client_email") "email" else "sms" }, text("code_text", code))
            return ok(json("token" to token, "field" to field), "code_sent", 1)
        }

        fun checkCode(): Reply {
            val c = member()
            val v = store.verifications[str("token")]?.takeIf { it.clientId == c.id } ?: fail("code_expired", icon = 3)
            if (v.expires < now) fail("code_expired", icon = 3)
            if (str("code") != v.code) fail("wrong_code", "msg_client.wrong_verification_code", 3)
            v.verified = true
            return ok(json("token" to str("token"), "field" to v.field), "code_ok", 1)
        }

        fun records(): Reply {
            val c = member()
            val items = store.deposits.filter { it.clientId == c.id }.map {
                it.time to json("transaction_type" to "deposit", "transaction_id" to it.id, "create_datetime" to time(it.time),
                    "amount" to money(it.amount) + " " + it.currency, "transaction_method" to it.gateway.get("label").tr(lang),
                    "status" to text("status_${it.status}"), "receipt_src" to if (it.receipt == null) "" else url("/receipt/${it.id}"))
            } + store.withdrawals.filter { it.clientId == c.id }.map {
                it.time to json("transaction_type" to "withdrawal", "transaction_id" to it.id, "create_datetime" to time(it.time),
                    "amount" to money(it.amount), "transaction_method" to text("method_${it.method}"), "status" to text("status_${it.status}"))
            }
            val sorted = items.sortedByDescending { it.first }.map { it.second }
            return ok(json("count" to sorted.size, "data" to page(sorted, str("offset").toIntOrNull() ?: 0, str("limit").toIntOrNull() ?: 10)))
        }

        fun updateBank(): Reply {
            val c = member()
            val bank = mapOf("client_bank_country" to str("client_bank_country"), "client_bank" to str("client_bank"),
                "client_bank_province" to str("client_bank_province"), "client_bank_city" to str("client_bank_city"),
                "client_bank_branch" to str("client_bank_branch"), "client_bank_name" to str("client_bank_name"),
                "client_bank_rem_code" to str("rem_code"), "client_bank_account_number" to str("bank_num"))
            val usdt = mapOf("client_usdt_type" to str("client_usdt_type"), "client_usdt_address" to str("client_usdt_address"))
            // A part under review is locked: what the app sends for it is left aside.
            val bankChanged = !store.inReview(c, "bank") && (bank.any { (k, v) -> v != c.bank.s(k).orEmpty() } || str("passbook_photo").isNotEmpty())
            val usdtChanged = !store.inReview(c, "usdt") && usdt.any { (k, v) -> v != c.bank.s(k).orEmpty() }
            if (!bankChanged && !usdtChanged) fail("no_info_update", "msg_client.no_info_update", 2)
            if (bankChanged) fields(bankErrors(JsonObject().apply { bank.forEach { (k, v) -> addProperty(k, v) } }))
            if (usdtChanged) {
                val (type, address) = usdt.values.toList()
                if (type.isEmpty() != address.isEmpty() || (type.isNotEmpty() && type !in store.seed.list("usdt_networks"))) fail("usdt_incomplete")
                if (str("status") != "2") fail("confirm_usdt", "msg_client.please_confirm_usdt_info", 2)
            }
            if (bankChanged) { bank.forEach { (k, v) -> c.bank.addProperty(k, v) }; c.reviews["bank"] = now; str("passbook_photo").takeIf { it.isNotEmpty() }?.let { c.photos["passbook_photo"] = it } }
            if (usdtChanged) { usdt.forEach { (k, v) -> c.bank.addProperty(k, v) }; c.reviews["usdt"] = now }
            return ok(msg = "submitted_for_review", icon = 1)
        }

        fun bankReviewLog(): Reply {
            val c = member()
            val log = json("bank" to if (store.inReview(c, "bank")) json("icon" to 4, "message" to listOf(text("bank_in_review"))) else null,
                "usdt" to if (store.inReview(c, "usdt")) json("icon" to 4, "message" to listOf(text("usdt_in_review"))) else null)
            val pending = listOf("bank", "usdt").filter { store.inReview(c, it) }
            if (pending.isNotEmpty()) throw Refusal(Reply(1, log, pending.map { text("${it}_in_review") }, 4))
            return ok(log)
        }

        fun changePassword(mt: Boolean): Reply {
            val c = member()
            val investor = str("is_investor") == "true"
            val old = if (!mt) c.password else if (investor) c.investorPassword else c.mtPassword
            if (str("old_password") != old) fail("wrong_password", "msg_client.wrong_password_alert", 3)
            val new = str("new_password")
            if (!Regex("(?=.*[A-Za-z])(?=.*\\d).{6,16}").matches(new)) fail("password_rule")
            if (new != str("confirm_password")) fail("password_mismatch")
            if (new == old) fail("password_same")
            if (!mt) c.password = new else if (investor) c.investorPassword = new else c.mtPassword = new
            return ok(msg = "password_changed", icon = 1)
        }

        fun liveStreamUrl(): Reply {
            val id = q.s("clientId", "client_id")
            if (!id.isNullOrEmpty() && id != "guest") {
                val c = member()
                if (c.personal.s("client_live_stream_nickname").isNullOrEmpty()) fail("need_nickname")
            }
            return ok(json("client_live_stream_token_url" to url("/live/?viewer=${id ?: "guest"}&token=${randomString(24)}&lang=$lang")))
        }

        fun uploadIcon(): Reply {
            val c = member()
            val data = q.s("icon").orEmpty().substringAfter("base64,")
            val bytes = runCatching { Base64.getMimeDecoder().decode(data) }.getOrNull()?.takeIf { it.size > 8 } ?: fail("bad_image")
            c.icon = bytes
            c.iconVersion++
            return ok(msg = "icon_updated", icon = 1)
        }

        fun updatePersonal(): Reply {
            val c = member()
            val editable = listOf("client_nationality", "client_residence", "client_province", "client_city", "client_address",
                "client_mail_country", "client_mail_province", "client_mail_city", "client_mail_address",
                "client_wechat", "client_qq", "client_live_stream_nickname")
            val changes = editable.filter { q.has(it) && str(it) != c.personal.s(it).orEmpty() }.associateWith { str(it) }.toMutableMap()
            val used = mutableListOf<String>()
            for (field in listOf("client_mobile_tel", "client_reserve_tel", "client_email")) {
                val token = str("${field}_token")
                if (token.isEmpty()) continue
                val v = store.verifications[token]
                if (v == null || !v.verified || v.clientId != c.id || v.field != field) fail("code_expired", icon = 3)
                if (v.value != c.personal.s(field)) changes[field] = v.value
                used += token
            }
            if (changes.isEmpty() && str("client_photo").isEmpty()) fail("no_info_update", "msg_client.no_info_update", 2)
            val address = listOf("client_residence", "client_province", "client_city", "client_address")
            if (changes.keys.any { it in address }) {
                if (store.inReview(c, "address")) fail("address_in_review")
                if (str("client_residence").isEmpty() || str("client_address").isEmpty()) fail("address_incomplete")
                c.reviews["address"] = now
            }
            changes.forEach { (k, v) -> c.personal.addProperty(k, v) }
            if (str("client_photo").isNotEmpty()) c.photos["client_photo"] = str("client_photo")
            used.forEach { store.verifications.remove(it) }
            return ok(msg = "info_updated", icon = 1)
        }

        // messages, deposits, withdrawals ---------------------------------------------------------

        fun messageAction(action: (List<Message>) -> Unit): Reply {
            val c = member()
            val ids = q.list("message_id_list")
            if (ids.isEmpty()) fail("select_message")
            store.watchBadge(c) { action(store.messages.filter { it.clientId == c.id && !it.deleted && it.id in ids }) }
            return ok()
        }

        fun currency(code: String, amount: Double): JsonObject {
            val cur = store.seed.arr("currencies").firstOrNull { it.s("currency") == code } ?: fail("currency_invalid")
            if (amount < cur.s("min")!!.toDouble() || amount > cur.s("max")!!.toDouble())
                fail("amount_range", args = listOf(cur.s("min"), cur.s("max"), cur.get("lang").tr(lang)))
            return cur
        }

        fun gatewayFits(g: JsonObject, currency: JsonObject, amount: String): Boolean {
            val a = amount.replace(",", "").toDouble()
            return currency.s("currency") in g.list("currencies") && a >= g.s("min")!!.toDouble() && a <= g.s("max")!!.toDouble()
        }

        fun gatewayJson(g: JsonObject) = json("deposit_gateway_id" to g.s("id")!!.toInt(), "deposit_gateway_label" to g.get("label").tr(lang),
            "deposit_gateway_icon" to url("/img/gateway_${g.s("id")}.png"), "deposit_gateway_type" to g.s("type"),
            "request_url" to url("/pay/"),
            "deposit_gateway_offline_account" to g.get("accounts")?.asJsonArray?.map { acc ->
                json("title" to acc.asJsonObject.get("title").tr(lang), "content" to acc.asJsonObject.arr("content").map { json("title" to it.get("title").tr(lang), "value" to it.s("value")) })
            },
            "deposit_gateway_offline_url" to g.get("guide")?.let { json("login_url" to it.asJsonObject.s("login_url"), "tutorial_url" to url("/page/guide/${g.s("id")}?lang=$lang")) })

        /** The gateway named by the request, checked against its currency and amount. */
        fun checkGateway(): JsonObject {
            val amount = amount("deposit_request_amount")
            val currency = currency(str("deposit_currency"), amount)
            val g = store.gateway(str("setting_id", "deposit_gateway_id")) ?: fail("no_gateway")
            if (!gatewayFits(g, currency, str("deposit_request_amount"))) fail("gateway_not_allowed")
            return g
        }

        fun terms(t: JsonObject) = json("title" to t.get("title").tr(lang), "content" to t.arr("sections").map { s ->
            json("title" to s.get("title").tr(lang), "content" to s.get("lines").asJsonArray.map { it.tr(lang) })
        })

        fun pay(): Reply {
            val c = member()
            val g = checkGateway()
            if (str("deposit_gateway_type").let { it.isNotEmpty() && it != g.s("type") }) fail("gateway_not_allowed")
            val image = q.s("offline_receipt").orEmpty().substringAfter("base64,")
            val receipt = image.takeIf { it.isNotEmpty() }?.let { runCatching { Base64.getMimeDecoder().decode(it) }.getOrNull() ?: fail("bad_image") }
            if (g.s("type") == "offline" && receipt == null) fail("receipt_required")
            val amount = amount("deposit_request_amount")
            val d = Deposit(store.nextId("D"), c.id, g, str("deposit_currency"), amount, receipt, now,
                if (g.s("type") == "online") "unpaid" else "processing")
            store.deposits += d
            val cur = store.seed.arr("currencies").first { it.s("currency") == d.currency }
            return ok(json("deposit_id" to d.id, "deposit_create_datetime" to time(d.time), "deposit_currency" to d.currency,
                "deposit_currency_lang" to cur.get("lang").tr(lang), "deposit_request_amount" to money(amount),
                "deposit_method" to g.get("label").tr(lang), "deposit_client_fullname" to c.personal.s("client_full_name"),
                "deposit_status" to text("status_${d.status}"), "url" to if (g.s("type") == "online") url("/pay/${d.id}?lang=$lang") else ""))
        }

        fun withdrawalMethods(c: Client) = if (c.usdtEnabled) listOf("bank", "usdt") else listOf("bank")

        fun checkWithdrawal(c: Client, method: String, amount: Double) {
            if (now - session!!.passwordCheckedAt > 600000) fail("withdrawal_time_out", "msg_withdrawal.time_out", 4)
            if (method !in withdrawalMethods(c)) fail("choose_method")
            if (amount < (store.seed.s("withdrawal_min") ?: "0").toDouble()) fail("withdrawal_min", args = listOf(store.seed.s("withdrawal_min")))
            if (amount > c.balance) fail("insufficient_balance", args = listOf(money(c.balance)))
            if (method == "bank") {
                if (bankErrors(c.bank).isNotEmpty()) fail("bank_incomplete", "msg_withdrawal.bank_info_is_not_complete")
                if (store.inReview(c, "bank")) fail("bank_in_review", "msg_withdrawal.bank_information_update_in_progress_withdrawal", 4)
            } else {
                if (c.bank.s("client_usdt_type").isNullOrEmpty() || c.bank.s("client_usdt_address").isNullOrEmpty())
                    fail("usdt_incomplete", "msg_withdrawal.usdt_info_is_not_complete")
                if (store.inReview(c, "usdt")) fail("usdt_in_review", "msg_withdrawal.bank_info_edit_is_pending", 4)
            }
        }

        fun withdraw(): Reply {
            val c = member()
            val amount = amount("withdrawal_cash")
            checkWithdrawal(c, str("withdrawal_method"), amount)
            if (str("client_password") != c.password) fail("wrong_password", "msg_client.wrong_password_alert", 3)
            val w = Withdrawal(store.nextId("W"), c.id, str("withdrawal_method"), amount, now, "processing")
            store.withdrawals += w
            c.balance -= amount
            session!!.passwordCheckedAt = 0
            return ok(json("transaction_id" to w.id, "create_datetime" to time(w.time)))
        }

        // account opening -------------------------------------------------------------------------

        fun statics() = store.staticData[if (lang == "tc") "tc" else "sc"]!!
        fun countryIds() = statics().arr("country_info").map { it.s("country_id") }

        fun personalErrors(m: JsonObject, self: String? = null): Map<String, String> {
            val e = linkedMapOf<String, String>()
            fun need(k: String) { if (m.s(k).isNullOrBlank()) e[k] = "required" }
            if (m.s("client_gender") !in listOf("M", "F")) e["client_gender"] = "required"
            need("client_full_name")
            val dob = runCatching { SimpleDateFormat("yyyy-MM-dd").apply { isLenient = false }.parse(m.s("client_dob")) }.getOrNull()
            if (dob == null) e["client_dob"] = "required" else if (age(dob.time) < 18) e["client_dob"] = "under_age"
            need("client_gov_id_number")
            if (m.s("client_nationality") == "1" && !Regex("\\d{17}[\\dXx]").matches(m.s("client_gov_id_number").orEmpty())) e["client_gov_id_number"] = "bad_gov_id"
            if (!Regex("\\d{6,15}").matches(m.s("client_mobile_tel").orEmpty())) e["client_mobile_tel"] = "bad_mobile"
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(m.s("client_email").orEmpty())) e["client_email"] = "bad_email"
            if (m.s("client_nationality") == "1" && m.s("client_address_identity_same") !in listOf("0", "1")) e["client_address_identity_same"] = "required"
            if (m.s("client_residence") !in countryIds()) e["client_residence"] = "required"
            if (m.s("client_residence") == "1") { need("client_province"); need("client_city") }
            need("client_address")
            when (m.s("client_address_mail_address_same")) {
                "1" -> {}
                "0" -> {
                    if (m.s("client_mail_country") !in countryIds()) e["client_mail_country"] = "required"
                    if (m.s("client_mail_country") == "1") { need("client_mail_province"); need("client_mail_city") }
                    need("client_mail_address")
                }
                else -> e["client_address_mail_address_same"] = "required"
            }
            val taken = store.clients.values.any { it.govId.equals(m.s("client_gov_id_number"), true) } ||
                    store.applications.values.any { it.id != self && it.status != 2 && it.info.s("client_gov_id_number").equals(m.s("client_gov_id_number"), true) }
            if (taken && "client_gov_id_number" !in e) e["client_gov_id_number"] = "already_registered"
            return e
        }

        fun bankErrors(m: JsonObject): Map<String, String> {
            val e = linkedMapOf<String, String>()
            fun need(k: String) { if (m.s(k).isNullOrBlank()) e[k] = "required" }
            if (m.s("client_bank_country") !in countryIds()) e["client_bank_country"] = "required"
            if (m.s("client_bank_country") == "1") {
                if (m.s("client_bank").isNullOrEmpty()) e["client_bank"] = "required" else if (m.s("client_bank") == "999") need("client_bank_name")
                need("client_bank_province"); need("client_bank_city"); need("client_bank_branch")
            } else {
                need("client_bank_name"); need("client_bank_rem_code")
            }
            if (!Regex("\\d{8,30}").matches(m.s("client_bank_account_number").orEmpty().replace(" ", ""))) e["client_bank_account_number"] = "bad_account"
            return e
        }

        fun docErrors(m: JsonObject): Map<String, String> {
            val e = linkedMapOf<String, String>()
            fun image(k: String) { if (!m.s(k).orEmpty().startsWith("data:image/")) e[k] = "upload_required" }
            if (m.s("client_passport_copy_cover").isNullOrEmpty() || m.s("client_nationality") == "1") {
                image("client_gov_id_copy"); image("client_gov_id_copy_back")
            } else {
                image("client_passport_copy_cover"); image("client_passport_copy_content")
            }
            image("client_bank_atmcard_copy")
            if (!(m.s("client_nationality") == "1" && m.s("client_address_identity_same") != "0")) image("client_residence_proof")
            return e
        }

        fun investErrors(m: JsonObject): Map<String, String> {
            val e = linkedMapOf<String, String>()
            val keys = listOf("client_employment_status", "client_career_experience", "client_annual_income", "client_net_current_assets",
                "client_expected_inv_amount", "client_inv_knowledge") + listOf("exchange", "option", "securities", "futures", "fund", "bonds", "commodity", "other").map { "client_inv_exp_$it" }
            keys.forEach { if (m.s(it).isNullOrBlank()) e[it] = "required" }
            if (m.s("client_employment_status") in listOf("employed", "self-employed"))
                listOf("client_job_nature", "client_employer_name", "client_employer_address", "client_employer_tel").forEach { if (m.s(it).isNullOrBlank()) e[it] = "required" }
            return e
        }

        fun age(dob: Long): Int {
            val b = Calendar.getInstance().apply { timeInMillis = dob }
            val n = Calendar.getInstance()
            return n.get(Calendar.YEAR) - b.get(Calendar.YEAR) - if (n.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR)) 1 else 0
        }

        fun passcode(required: Boolean) {
            val code = q.s("request_passcode")
            if ((required || !code.isNullOrEmpty()) && !Crypto.totpValid(code, store.settings.list("totp_request_passcode"))) fail("passcode_invalid")
        }

        fun register(): Reply {
            val step = str("step")
            val draft = store.drafts[str("client_device_os")]
            when (step) {
                "" -> {
                    if (!Crypto.totpValid(q.s("client_device_os"), store.settings.list("totp_client_device_os"))) fail("passcode_invalid")
                    if (store.seed.arr("registration_tokens").none { it.s("token") == str("client_apply_referral_token") }) fail("qr_invalid", icon = 3)
                    if (str("client_nationality") !in countryIds()) fields(mapOf("client_nationality" to "required"))
                    store.drafts[str("client_device_os")] = q.deepCopy()
                    return ok()
                }
                "1" -> { passcode(true); fields(personalErrors(q)) }
                "2" -> { passcode(true); fields(bankErrors(q)) }
                "3" -> { passcode(false); fields(docErrors(q)); return ok() }
                "4" -> { passcode(true); fields(investErrors(q)) }
                "5" -> {
                    passcode(true)
                    if (!str("client_signature").startsWith("data:image/")) fields(mapOf("client_signature" to "sign_required"))
                    fields(personalErrors(q) + bankErrors(q) + investErrors(q) + docErrors(q))
                    val a = Application("%06d".format(700001 + store.applications.size), q.deepCopy(), 0, now)
                    listOf("step", "request_passcode", "client_device_os").forEach { a.info.remove(it) }
                    store.applications[a.id] = a
                    store.drafts.remove(str("client_device_os"))
                    store.send(str("client_email"), "email", text("apply_text", a.id))
                    return ok(json("popup_info" to popup("apply_done_title", "apply_done_content", a.id)))
                }
                else -> fail("bad_step")
            }
            draft?.let { d -> q.entrySet().forEach { (k, v) -> d.add(k, v) } }
            return ok()
        }

        fun applyStatusJson(a: Application) = json("client_id" to a.id, "client_full_name" to a.info.s("client_full_name"),
            "client_apply_status" to a.status, "client_apply_datetime" to time(a.applyTime),
            "client_apply_result_datetime" to a.resultTime?.let { time(it) }, "apply_remark" to a.remark.tr(lang),
            "update_required_field" to a.requiredFields, "step_list" to a.stepList, "client_info" to a.info,
            "popup_info" to popup("apply_status_title", "apply_status_${a.status}", a.id))

        fun applyStatus(): Reply {
            val a = store.applications[str("id")]?.takeIf {
                it.info.s("client_mobile_tel") == str("tel_num") &&
                    it.info.s("client_mobile_tel_code").orEmpty().removePrefix("+").let { code -> code.isEmpty() || code == str("tel_code").removePrefix("+") }
            } ?: fail("apply_not_found", icon = 3)
            return ok(applyStatusJson(a))
        }

        fun updateApplication(): Reply {
            val a = store.applications[str("client_id")] ?: fail("apply_not_found", icon = 3)
            if (a.status != 3) fail("apply_not_editable")
            passcode(true)
            val step = str("step")
            val stepFields = mapOf("1" to listOf("client_full_name", "client_gender", "client_dob", "client_gov_id_number", "client_mobile_tel",
                "client_mobile_tel_code", "client_email", "client_residence", "client_province", "client_city", "client_address",
                "client_mail_country", "client_mail_province", "client_mail_city", "client_mail_address", "client_address_identity_same",
                "client_address_mail_address_same"),
                "2" to listOf("client_bank_country", "client_bank", "client_bank_name", "client_bank_province", "client_bank_city",
                    "client_bank_branch", "client_bank_account_number", "client_bank_rem_code"),
                "3" to listOf("client_gov_id_copy", "client_gov_id_copy_back", "client_passport_copy_cover", "client_passport_copy_content",
                    "client_bank_atmcard_copy", "client_residence_proof"))
            if (step != "1.5") {
                val names = stepFields[step] ?: fail("bad_step")
                val required = a.requiredFields.split(",").map { it.trim() }.filter { it in names }.ifEmpty { names }
                // The app sends "" for each picture not picked again: the one handed in before stays.
                val sent = names.filter { k -> q.has(k) && !(step == "3" && str(k).isEmpty()) }
                if (required.none { it in sent && str(it) != a.info.s(it).orEmpty() })
                    fail("apply_not_modified", "msg_apply.info_not_yet_been_modified", data = json("popup_info" to popup("apply_not_modified_title", "apply_not_modified")))
                val merged = a.info.deepCopy().apply { sent.forEach { k -> add(k, q.get(k)) } }
                fields(when (step) { "1" -> personalErrors(merged, a.id); "2" -> bankErrors(merged); else -> docErrors(merged) })
                sent.forEach { k -> a.info.add(k, q.get(k)) }
            }
            val next = if (step == "1") "1.5" else a.stepList.firstOrNull { (it.toDoubleOrNull() ?: 0.0) > (step.toDoubleOrNull() ?: 0.0) && it != "1.5" }
            if (next != null) return ok(json("step" to next))
            a.status = 4
            a.applyTime = now
            a.resultTime = null
            return ok(json("finish" to "1", "step" to step, "popup_info" to popup("apply_resubmitted_title", "apply_resubmitted", a.id)))
        }

        fun registerTerms(): Reply {
            val t = store.seed.obj("register_terms")
            val dob = runCatching { SimpleDateFormat("yyyy-MM-dd").parse(str("client_dob")).time }.getOrNull()
            val lines = t.get("lines").asJsonArray.map { it.tr(lang) } +
                    if (dob != null && age(dob) >= 60) t.get("senior_lines").asJsonArray.map { it.tr(lang) } else listOf()
            val out = json("title" to t.get("title").tr(lang), "content" to lines.mapIndexed { i, l -> json("index" to "${i + 1}", "content" to l) })
            if (str("pdf") == "true") out.add("pdf", json(*t.obj("pdfs").entrySet().map { (id, title) ->
                id to Base64.getEncoder().encodeToString(Crypto.pdf(title.tr("sc")))
            }.toTypedArray()))
            return ok(out)
        }
    }

    companion object {
        fun <T> page(list: List<T>, offset: Int, limit: Int): List<T> = list.drop(offset.coerceAtLeast(0)).take(limit.coerceAtLeast(0))
        fun plain(html: String) = html.replace(Regex("<[^>]*>"), "").trim()
    }
}
