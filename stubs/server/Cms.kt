// Stub server (stubs/server), part of the replacement of the app's backend: the CMS GET endpoints
// under /site/ and /cms/ (plain JSON, map-typed lists keyed "0", "1", …), /terminal/json, and the
// pages, pictures and files the replies link to (articles, notices, the web terminal, the live
// stream, the payment page, receipts, avatars, flags). Dates in the seed are offsets from now.
package stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class Out(val code: Int, val type: String, val body: ByteArray) {
    constructor(json: Any) : this(200, "application/json; charset=utf-8", gson.toJson(json).toByteArray())
}

class Cms(private val store: Store) {

    fun handle(method: String, segs: List<String>, param: (String) -> String?, host: String): Out? = synchronized(store) {
        val url = { path: String -> "https://$host$path" }
        val p = segs + List(8) { "" }
        val now = System.currentTimeMillis()
        fun lang(s: String) = if (s == "tc") "tc" else "sc"
        fun page(kind: String, id: String?, l: String) = url("/page/$kind/$id?lang=$l")
        fun img(name: String) = url("/img/$name.png")
        fun country(code: String?, l: String) = store.cms.arr("countries").firstOrNull { it.s("code") == code }?.get("name").tr(l)
        fun at(item: JsonObject): Long = Calendar.getInstance().run {
            add(Calendar.DAY_OF_MONTH, item.s("day")!!.toInt())
            val (h, m) = (item.s("time") ?: "00:00").split(":").map { it.toInt() }
            set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            timeInMillis
        }
        fun ymd(t: Long) = SimpleDateFormat("yyyyMMdd").format(Date(t))
        fun articles(kind: String, offset: String, limit: String, l: String) = indexed(Api.page(
            store.cms.arr(kind).sortedBy { it.s("hours_ago")!!.toDouble() }, offset.toInt(), limit.toInt()).map {
            val link = page(kind, it.s("id"), l)
            json("id" to it.s("id"), "title" to it.get("title").tr(l), "subtitle" to it.get("subtitle").tr(l), "content" to link,
                "author" to it.get("author").tr(l), "author_pic" to img("author_${it.s("author_pic") ?: "cms"}"),
                "author_title" to it.get("author_title").tr(l), "thumbnail_image" to img("thumb_${it.s("id")}"),
                "publish_datetime" to time(now - (it.s("hours_ago")!!.toDouble() * 3600000).toLong()),
                "share_title" to it.get("title").tr(l), "share_url" to link)
        })
        fun calendar(item: JsonObject, l: String): JsonObject {
            val t = at(item)
            return json("calendar_title" to country(item.s("country"), l) + item.get("title").tr(l), "calendar_publish_datetime" to time(t),
                "calendar_flag" to img("flag_${item.s("country")}"), "calendar_idx_relevance" to item.s("relevance")!!.toInt(),
                "calendar_previous_price" to item.s("previous"), "calendar_survey_price" to item.s("forecast"),
                "calendar_actual_price" to if (t > now) "" else item.s("actual"), "calendar_res" to if (t > now) "" else item.get("res").tr(l),
                "calendar_content" to page("calendar", item.s("id"), l), "calendar_idx_desc_cn" to item.get("title").tr(l))
        }
        fun event(item: JsonObject, l: String) = json("forecast_publish_datetime" to time(at(item)), "forecast_desc" to item.get("desc").tr(l),
            "forecast_flag" to img("flag_${item.s("country")}"), "forecast_country" to country(item.s("country"), l),
            "forecast_area" to item.get("area").tr(l).ifEmpty { country(item.s("country"), l) },
            "forecast_importance" to (item.s("importance") ?: "1").toInt(), "forecast_time_flag" to if (item.has("time")) "1" else "0")

        when {
            method == "POST" && p[0] == "pay" -> store.deposits.firstOrNull { it.id == p[1] && it.status == "unpaid" }?.let { d ->
                d.status = "completed"
                store.clients[d.clientId]?.let { it.balance += d.amount * (store.seed.arr("currencies").first { c -> c.s("currency") == d.currency }.s("rate") ?: "1").toDouble() }
                html(store.text("paid", lang(param("lang") ?: "sc")), "<p>${d.id}</p>")
            }
            method != "GET" -> null
            p[0] == "site" || p[0] == "cms" -> when (p[1]) {
                "web_url" -> Out(json("privacy_url" to page("privacy", "0", lang(p[2])), "demo_form_url" to page("demo", "0", lang(p[2]))))
                "privacy_policy" -> store.cms.obj("pages").obj("privacy").let { html(it.get("title").tr(lang(p[2])), it.get("body").tr(lang(p[2]))) }
                "app_banner" -> Out(json("image" to img("banner"), "url" to page("banner", "0", lang(p[2]))))
                "article_topic", "article_strategy", "article_expert", "notice" -> Out(articles(p[1], p[2], p[3], lang(p[4])))
                "rapid_news" -> Out(indexed(Api.page(store.cms.arr("rapid_news").sortedBy { it.s("minutes_ago")!!.toInt() }, p[2].toInt(), p[3].toInt()).map {
                    val l = lang(p[4])
                    json("news_id" to it.s("id"), "news_publish_datetime" to time(now - it.s("minutes_ago")!!.toLong() * 60000),
                        "news_title" to it.get("title").tr(l), "news_important_level" to (it.s("level") ?: "1").toInt(),
                        "news_is_short" to if (it.has("body")) 0 else 1, "news_content" to if (it.has("body")) page("rapid_news", it.s("id"), l) else "",
                        "news_country" to it.s("country")?.let { c -> country(c, l) }, "news_flag" to it.s("country")?.let { c -> img("flag_$c") },
                        "news_previous_value" to it.s("previous"), "news_forecast_value" to it.s("forecast"), "news_current_value" to it.s("actual"),
                        "news_analysis" to it.get("analysis").tr(l), "share_title" to it.get("title").tr(l), "share_url" to page("rapid_news", it.s("id"), l))
                }))
                "aboutus_menu" -> Out(indexed(store.cms.arr("about").map {
                    json("page_name" to it.get("name").tr(lang(p[2])), "page_url" to page("about", it.s("id"), lang(p[2])),
                        "page_event_client" to "about_${it.s("id")}_member", "page_event_guest" to "about_${it.s("id")}_visitor")
                }))
                "symbols" -> Out(JsonObject().apply {
                    store.cms.obj("symbols").entrySet().forEach { (key, v) ->
                        val cat = v.asJsonObject
                        add(key, json("category_name" to cat.get("name").tr(lang(p[2])), "category_event_guest" to "quotes_${key}_visitor",
                            "category_event_client" to "quotes_${key}_member", "symbols" to indexed(cat.arr("symbols").map {
                                json("symbol_code" to it.s("symbol_code"), "symbol_name" to it.get("name").tr(lang(p[2])),
                                    "symbol_status" to store.symbolStatus[it.s("symbol_code")])
                            })))
                    }
                })
                "country" -> Out(JsonArray().apply {
                    store.cms.arr("countries").filter { it.s("calendar") == "true" }.forEach {
                        add(json("flag" to img("flag_${it.s("code")}"), "country_cn" to it.get("name").tr(lang(p[2])), "country_code" to it.s("code")))
                    }
                })
                "event", "holiday" -> Out(indexed(store.cms.arr(if (p[1] == "event") "events" else "holidays")
                    .filter { ymd(at(it)) == p[2] }.sortedBy { at(it) }.map { event(it, lang(p[3])) }))
                "bankrate" -> Out(indexed(store.cms.arr("bankrates").map {
                    val l = lang(p[2])
                    json("bankrate_flag" to img("flag_${it.s("country")}"), "bankrate_country" to country(it.s("country"), l),
                        "bankrate_central_bank" to it.get("bank").tr(l), "bankrate_lilvname" to it.get("rate_name").tr(l),
                        "bankrate_publish_time" to time(at(it)), "bankrate_actual_price" to it.s("actual"), "bankrate_previous_price" to it.s("previous"),
                        "bankrate_chgpoint" to it.s("change"), "bankrate_next_survey_price" to it.s("next"),
                        "bankrate_next_publish_time" to time(at(json("day" to it.s("next_day")))), "bankrate_cpi" to it.s("cpi"))
                }))
                "calendar" -> {
                    val countries = p[4].split(",")
                    val items = store.cms.arr("calendar").filter { ymd(at(it)) == p[2] && ("all" in countries || it.s("country") in countries) &&
                            (p[5] != "1" || it.s("relevance") == "3") }.sortedBy { at(it) }
                    Out(indexed((if (p[3] == "desc") items.reversed() else items).map { calendar(it, lang(p[6])) }))
                }
                "country_calendar" -> Out(indexed(store.cms.arr("calendar").filter { it.s("country") == p[2] }
                    .sortedByDescending { at(it) }.map { calendar(it, lang(p[3])) }))
                "get_server_time" -> Out(json("server_time" to now / 1000))
                "apps_config" -> Out(store.appsConfig)
                "customer_service" -> Out(json("customer_service_key" to store.cms.obj("customer_service").s("key"), "url" to url("/cs/")))
                else -> null
            }
            p[0] == "terminal" && p[1] == "json" -> Out(store.cms.obj("terminal").deepCopy().apply {
                addProperty("signal_server", "wss://$host/terminal/signal")
                addProperty("token", randomString(24))
            })
            p[0] == "page" -> {
                val l = lang(param("lang") ?: "sc")
                val item = when (p[1]) {
                    "privacy", "demo", "banner" -> store.cms.obj("pages").obj(p[1])
                    "calendar", "rapid_news", "about", "notice", "article_topic", "article_strategy", "article_expert" ->
                        store.cms.arr(p[1]).firstOrNull { it.s("id") == p[2] }
                    "guide" -> store.gateway(p[2])?.obj("guide")
                    else -> null
                } ?: return@synchronized null
                html(item.get("title").tr(l).ifEmpty { item.get("name").tr(l) }, item.get("body").tr(l).ifEmpty { item.get("subtitle").tr(l) })
            }
            p[0] == "img" -> Out(200, "image/png", Crypto.png(p[1]))
            p[0] == "icon" -> store.clients[p[1]]?.icon?.let { Out(200, "image/jpeg", it) }
            p[0] == "receipt" -> store.deposits.firstOrNull { it.id == p[1] }?.receipt?.let { Out(200, "image/jpeg", it) }
            p[0] == "pay" -> store.deposits.firstOrNull { it.id == p[1] }?.let { d ->
                val l = lang(param("lang") ?: "sc")
                html(store.text("pay_title", l), "<p>${d.id}: ${money(d.amount)} ${d.currency}</p>" + if (d.status == "unpaid")
                    "<form method=\"post\" action=\"/pay/${d.id}?lang=$l\"><button>${store.text("pay_button", l)}</button></form>"
                else "<p>${store.text("status_${d.status}", l)}</p>")
            }
            p[0] == "download" -> html("Download", "<p>${p[1]} ${store.appsConfig.obj(p[1]).s("current_version")}</p>")
            p[0] == "terminal" -> html("Web Terminal", "<p>${param("mode")} ${param("account") ?: ""}</p>")
            p[0] == "live" -> html("Live", "<p>${param("viewer")}</p>")
            p[0] == "questionnaire" -> html("Questionnaire", "<p>${param("client")}</p>")
            p[0] == "cs" -> html("Customer service", "<p>${store.text("cs_hello", "sc")}</p>")
            else -> null
        }
    }

    private fun html(title: String, body: String) = Out(200, "text/html; charset=utf-8",
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>$title</title></head><body><h2>$title</h2>$body</body></html>".toByteArray())
}
