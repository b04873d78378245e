/*
 * Keeps two live price connections and the shared quote state they fill. connectState(true) opens
 * the quote socket on webSocketURL with webSocketListener. Each text message is parsed as a
 * Quotation and its forex, metals, product and index lists are merged into quotes. pusherConnect
 * builds a one-time csrfToken, fetches socketToken when it is missing, and joins
 * "presence-priceHistory" with token headers. Failures on either side move to the next of four
 * URLs and retry after 5 seconds, each side on its own Timer.
 */
package com.jaltanor.android.utils.api

import android.util.Log

import com.google.gson.Gson
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.KeyStore
import com.jaltanor.android.utils.encryption.EncryptUtil

import e.g.a.a.d_2
import e.g.a.a.h_2
import e.g.a.a.l_2
import e.g.a.b.b_2
import e.g.a.b.c_2

import g.H
import g.O
import g.U
import g.V

import h.m_2

import i.a.a.e_2

import j.f_2

import java.security.SecureRandom
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask

object WebSocketUtils {
    /**
     * Checked by onFailure, so only a socket that was asked to be connected gets reconnected after
     * an error.
     */
    private var connectState: Boolean = false
    private val webSocketClient: H = OkHttpClientUtils.client
    private var channel: d_2? = null

    var quotesSymbol: JsonModel.QuotesSymbol? = null
    /**
     * Outer key is the group name ("forex", "metals", "product", "index") and inner key is the
     * item symbol. Rewriting a symbol that is already present keeps its original position in the
     * LinkedHashMap.
     */
    var quotes = LinkedHashMap<String, LinkedHashMap<String, JsonModel.QuotationItem>>()

    /**
     * Rotation in onFailure reads indices 0 to 3, so webSocketURLs must hold at least four
     * entries.
     */
    private var webSocketURL: String = APIUtils.webSocketURLs[0]
    private var reConnectTimerTask: TimerTask? = null
    private var reConnectTimer: Timer? = null
    private var pusherReConnectTimerTask: TimerTask? = null
    private var pusherReConnectTimer: Timer? = null

    /**
     * Empty until initCsrfToken runs. The same value is sent in the token request and in the
     * x-token header.
     */
    private var csrfToken: String = ""
    /**
     * An empty value makes pusherConnect request a token. A response with a null token resets it
     * to "", so the next call requests again.
     */
    internal var socketToken: String = ""
    private var socketAuthURL: String = APIUtils.socketAuthURLs[0]
    /**
     * socketAuthURL and socketURL always move together, using the index found from socketURL.
     */
    private var socketURL: String = APIUtils.socketURLs[0]

    /**
     * Builds 39 characters, each drawn by SecureRandom from the 62-character alphabet.
     */
    private fun initCsrfToken() {
        val characters = "0123456789qwertyuiopasdfghjklzxcvbnmABCDEFGHIJKLMNOPQRSTUVWXYZ"
        val random = SecureRandom()
        val sb = StringBuilder(39)
        for (i in 0.until(39)) sb.append(characters[random.nextInt(characters.length)])
        csrfToken = sb.toString()
    }

    private val webSocketListener = object : V() {
        private fun output(s: String) {
            Log.v("WebSocket $webSocketURL ", s)
        }

        override fun onOpen(webSocket: U, response: O) {
            output("Open")
        }

        // init() is asynchronous, so every message that arrives before the symbol response also
        // triggers a request.
        override fun onMessage(webSocket: U, text: String) {
            if (quotesSymbol == null) init()

            val quotation = Gson().fromJson(text, JsonModel.Quotation::class.java)
            // A missing content or group leaves that group's existing quotes unchanged.
            initQuotesFormat("forex", quotation.content?.forex)
            initQuotesFormat("metals", quotation.content?.metals)
            initQuotesFormat("product", quotation.content?.product)
            initQuotesFormat("index", quotation.content?.index)

            e_2.a().a("success")
        }

        override fun onMessage(webSocket: U, bytes: m_2) {
            output("Receiving bytes : " + bytes.h())
        }

        override fun onClosing(webSocket: U, code: Int, reason: String) {
            output("Closing : $code / $reason")
            webSocket.a(1000, null)
        }

        override fun onClosed(webSocket: U, code: Int, reason: String) {
            output("Closed : $code / $reason")
        }

        // Failures after connectState(false) are only ignored, so closing on purpose does not
        // start a retry.
        override fun onFailure(webSocket: U, t: Throwable, response: O?) {
            if (connectState) {
                output("Error : " + t.message)

                // Move on to the next WebSocket URL and reconnect after 5 seconds
                val index = when (webSocketURL) {
                    // Wraps around, for example URL[3] maps to 0. A URL not in the list gives -1
                    // and the current one is kept.
                    APIUtils.webSocketURLs[0] -> 1
                    APIUtils.webSocketURLs[1] -> 2
                    APIUtils.webSocketURLs[2] -> 3
                    APIUtils.webSocketURLs[3] -> 0
                    else -> -1
                }
                if (index >= 0) {
                    webSocketURL = APIUtils.webSocketURLs[index]
                }

                // A new retry cancels the quote socket's retry still pending; the pusher's
                // retry keeps its own timer.
                reConnectTimerTask?.cancel()
                reConnectTimer?.cancel()
                // After 5000 ms, run calls connectState(true) on the Timer's thread, which reopens
                // with the rotated URL.
                reConnectTimer = Timer().apply { reConnectTimerTask = object : TimerTask() { override fun run() { connectState(true) } }; schedule(reConnectTimerTask, 5000) }
            }
        }
    }

    private fun initQuotesFormat(key: String, list: ArrayList<JsonModel.QuotationItem>?) {
        if (list.isNullOrEmpty()) return
        // Creates the map only when it is absent or empty, so symbols accumulate across messages.
        // For example, forex [EURUSD] followed by forex [USDJPY] leaves both.
        if (quotes[key].isNullOrEmpty()) quotes[key] = LinkedHashMap()
        for (item in list) quotes[key]?.put(item.symbol, item)
    }

    internal fun pusherConnect(userToken: String=""){
        // The CSRF token must exist before requestSocketToken, because the request body carries
        // it.
        if (csrfToken.isEmpty()) initCsrfToken()
        // The request is asynchronous, so this call goes on with userToken. The success callback
        // then calls pusherConnect again with the new token.
        if (socketToken.isEmpty()) requestSocketToken()

        // Create a new Pusher instance with auth
        val auth = e.g.a.c.d_2(socketAuthURL)
        val headers = mapOf(
            "refer" to "client",
            // 加入 xsrf token
            "x-token" to csrfToken,
            "token" to userToken
        )
        auth.a(headers)

        val config = e.g.a.e_2()
        config.a(auth)
        config.b(socketURL)
        config.a(8443)
        config.b(8443)

        val pusher = e.g.a.d_2(KeyStore.pusherApiKey, config)

        // Errors go to switchSocketAuthURLAndConnect, the same path used for authentication
        // failures.
        pusher.a(object : b_2 {
            override fun onConnectionStateChange(change: e.g.a.b.d_2) {
                println("echoConnect => ${change.a()}")
            }

            override fun onError(message: String, code: String, e: Exception) {
                println("echoConnect => $message, $code, $e")
                switchSocketAuthURLAndConnect()
            }
        }, c_2.ALL)

        // The result is kept in channel, and userSubscribed compares incoming users against it.
        channel = pusher.a("presence-priceHistory", eventListener, "App\\Events\\PricePush")

    }

    private val eventListener = object : e.g.a.a.e_2 {

        override fun onSubscriptionSucceeded(channelName: String) {
            println("echoConnect onSubscriptionSucceeded => ${channelName}")
        }
        // Feeds each member of the initial set through userSubscribed.
        override fun onUsersInformationReceived(channelName: String, users: Set<l_2>) {
            println("echoConnect onUsersInformationReceived => $channelName, $users")
            for (user in users) userSubscribed(channelName, user)
        }
        override fun userSubscribed(channelName: String, user: l_2) {
            println(String.format("echoConnect A new user joined channel [%s]: %s, %s", channelName, user.a(), user.b()))
            // While channel is null the right side is null, so this branch cannot match a non-null
            // user.
            if (user == channel?.a()) {
                println("echoConnect me ${channel?.a()}")
            }
        }
        override fun userUnsubscribed(channelName: String, user: l_2) {
            println("echoConnect userUnsubscribed => $channelName, $user")
        }
        override fun onEvent(event: h_2?) {
            println("echoConnect onEvent => ${event?.a()}")
        }
        override fun onAuthenticationFailure(message: String, e: Exception) {
            println("echoConnect onAuthenticationFailure => $message, $e")
            switchSocketAuthURLAndConnect()
        }
    }

    /**
     * A failed call is ignored, leaving socketToken empty so the next pusherConnect asks again.
     */
    private fun requestSocketToken() {
        val resData = APIUtils.postData(
            JsonModel.ReqSocketToken(
                csrfToken = csrfToken
            )
        )


        val call: j.d_2<JsonModel.ResponseData> = APIUtils.apiService.getSocketToken(resData)
        call.a(object : f_2<JsonModel.ResponseData> {
            override fun onResponse(
                call: j.d_2<JsonModel.ResponseData>,
                response: j.H<JsonModel.ResponseData>
            ) {
                response.a()?.apply {
                    // Only status 0 is decrypted and used. Any other status leaves socketToken as
                    // it was.
                    if (status == 0) {
                        val results =
                            EncryptUtil.responseDecrypt(response, JsonModel.ResSocketToken::class.java)
                        println("getSocketToken => ${results?.token}")
                        socketToken = results?.token ?: ""
                        pusherConnect(socketToken)
                    }
                }
            }
            override fun onFailure(call: j.d_2<JsonModel.ResponseData>, t: Throwable) {
            }
        })
    }

    /**
     * For example, when socketURL is socketURLs[1], both URLs move to index 2. An unknown URL
     * keeps both URLs, but a reconnect is still scheduled.
     */
    internal fun switchSocketAuthURLAndConnect() {
        val index = when (socketURL) {
            APIUtils.socketURLs[0] -> 1
            APIUtils.socketURLs[1] -> 2
            APIUtils.socketURLs[2] -> 3
            APIUtils.socketURLs[3] -> 0
            else -> -1
        }
        if (index >= 0) {
            socketAuthURL = APIUtils.socketAuthURLs[index]
            socketURL = APIUtils.socketURLs[index]
        }

        // Cancelling first means repeated errors leave a single pending reconnect, 5 seconds after
        // the latest one.
        pusherReConnectTimerTask?.cancel()
        pusherReConnectTimer?.cancel()
        pusherReConnectTimer = Timer().apply { pusherReConnectTimerTask = object : TimerTask(){ override fun run() { pusherConnect(socketToken) } }; schedule(pusherReConnectTimerTask, 5000) }
    }

    fun connectState(connectState: Boolean) {
        // The flag is stored before connecting so that onFailure sees the new state.
        this.connectState = connectState
        try {
            if (connectState) {
                webSocketClient.l().a(1)
                // The request is built from the current webSocketURL, so a URL rotated in
                // onFailure is used on the retry.
                webSocketClient.a(OkHttpClientUtils.newRequest(webSocketURL), webSocketListener)
            } else {
                webSocketClient.l().a()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Failure leaves quotesSymbol null, so the next quote message calls init again.
     */
    fun init() {
        APIUtils.apiService.getQuotationSymbol().a(object : f_2<JsonModel.QuotesSymbol> {
            override fun onResponse(
                call: j.d_2<JsonModel.QuotesSymbol>,
                response: j.H<JsonModel.QuotesSymbol>
            ) {
                quotesSymbol = response.a()
            }
            override fun onFailure(call: j.d_2<JsonModel.QuotesSymbol>, t: Throwable) {
            }
        })
    }
}
