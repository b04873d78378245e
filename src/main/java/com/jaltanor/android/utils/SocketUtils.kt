/*
 * Keeps one live Pusher socket client that streams quote prices and, for non-guest users, client
 * message flags, and turns each update into an EventBus notice. connect() first fills the host
 * lists from AppsConfig if needed, then asks the API for a socket token with a random 39-character
 * value; on success pusherConnect() builds a client whose authorizer sends both values as headers.
 * Once connected, the client subscribes to the presence price channel and, for non-guests, to a
 * private message channel. Any failure goes through reconnect(), which moves to the next host and
 * retries after 5 seconds unless disconnect() has turned auto-reconnect off.
 */
package com.jaltanor.android.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltanor.android.App
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.PresenceChannelEventListener
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.channel.User
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import com.pusher.client.util.HttpAuthorizer
import java.security.SecureRandom
import java.util.Timer
import java.util.TimerTask
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object SocketUtils {

    /**
     * Kept in step with socketURLs: the auth URL at each index belongs to the host at the same
     * index, so reconnect() can move both with one index.
     */
    private var socketAuthURLs: ArrayList<String>? = arrayListOf()
    private var socketAuthURL: String? = null

    private var socketURLs: ArrayList<String>? = arrayListOf()
    internal var socketURL: String? = null

    var symbolStatus: LinkedHashMap<String, JsonModel.QuotesSymbol>? = null
    /**
     * A Kotlin property named symbolStatus already produces JVM methods named getSymbolStatus and
     * setSymbolStatus, so these explicit functions need different JVM names to compile.
     */
    @JvmName("getSymbolStatusFn") fun getSymbolStatus() = symbolStatus
    @JvmName("setSymbolStatusFn") fun setSymbolStatus(status: LinkedHashMap<String, JsonModel.QuotesSymbol>?) { symbolStatus = status }

    internal var symbolChannelName = "presence-priceHistoryM"
    internal var messageChannelName = "private-appEvent"

    internal var symbolEventName = "PricePushM"
    internal var symbolStatusEventName = "SymbolStatus"
    internal var messageEventName = "ClientMessageM"

    private var pusher: Pusher? = null

    /**
     * Gates reconnect(). disconnect() sets it to false; connect() changes it only when an explicit
     * argument is passed, so connect() with no argument keeps the previous setting.
     */
    private var isAutoReconnect = true

    private var reconnectTimerTask: TimerTask? = null
    private var reconnectTimer: Timer? = null
    /**
     * True while a retry is scheduled, so further failures during those 5 seconds do not advance
     * the host index again or start a second timer.
     */
    internal var reconnectTimerTaskState: Boolean = false

    fun connect(isAutoReconnect: Boolean? = null) {
        if (socketURLs.isNullOrEmpty() || socketAuthURLs.isNullOrEmpty()) initSocketURL()

        val secureRandom = SecureRandom()
        // Builds 39 characters from the 62-character pool. The same value goes in the token
        // request and later in the authorizer's x-token header.
        val csrfToken = (1..39)
                .map { tokenCharPool[secureRandom.nextInt(tokenCharPool.size)] }
                .joinToString("")

        val body = APIUtils.postData(JsonModel.ReqSocketToken(csrf_token = csrfToken))
        if (isAutoReconnect != null) this.isAutoReconnect = isAutoReconnect
        APIUtils.apiService.getSocketToken(body).enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                val data = response.body()
                // On status 0 the decrypted token is passed on, or an empty string if decryption
                // returns null. Any other status, including a null body, goes to a delayed retry.
                if (data?.status == 0) {
                    val model = EncryptUtil.responseDecrypt(response, JsonModel.ResSocketToken::class.java)
                    pusherConnect(csrfToken, model?.token ?: "")
                } else {
                    reconnect()
                }
            }

            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                EventBus.getDefault().post("onApiFailure")
                reconnect()
            }
        })
    }

    internal fun reconnect() {
        if (isAutoReconnect && !reconnectTimerTaskState) {
            reconnectTimerTaskState = true
            // Move on to the next socket host, wrapping around to the first one
            var index = (socketURLs?.indexOf(socketURL) ?: 0) + 1
            if (index >= (socketURLs?.size ?: 0)) index = 0
            socketURL = socketURLs?.getOrNull(index) ?: socketURL
            socketAuthURL = socketAuthURLs?.getOrNull(index) ?: socketAuthURL

            reconnectTimerTask?.cancel()
            reconnectTimer?.cancel()
            val timer = Timer()
            reconnectTimer = timer
            reconnectTimerTask = object : TimerTask() {
                override fun run() {
                    // The flag is cleared after connect() only starts the asynchronous token
                    // request, so a failure reported later can schedule the next retry.
                    connect()
                    reconnectTimerTaskState = false
                    timer.cancel()
                }
            }
            timer.schedule(reconnectTimerTask, 5000)
        }
    }

    fun disconnect() {
        this.isAutoReconnect = false
        reconnectTimerTask?.cancel()
        reconnectTimer?.cancel()
        reconnectTimerTaskState = false
        pusher?.unsubscribe(symbolChannelName)
        // The channel name must match the one built on subscription in pusherConnect(), including
        // the client_api_secret suffix.
        pusher?.unsubscribe(messageChannelName + "." + UserDataUtils.model().client_api_secret)
        pusher?.disconnect()
    }

    fun initSocketURL() {
        socketURLs = arrayListOf()
        socketAuthURLs = arrayListOf()

        val config = AppsConfig.get()
        config?.web_socket_url?.let {
            for (url in it) {
                socketURLs?.add(url)
                socketAuthURLs?.add("https://$url/verify")
            }
            socketURL = socketURLs?.getOrNull(0) ?: socketURL
            socketAuthURL = socketAuthURLs?.getOrNull(0) ?: socketAuthURL
        }
    }

    fun initSymbolStatus() {
        APIUtils.cmsSiteService.getQuotationSymbol(UserDataUtils.model().lang
                ?: "sc", "cn").enqueue(object : Callback<LinkedHashMap<String, JsonModel.QuotesSymbol>> {
            override fun onResponse(
                    call: Call<LinkedHashMap<String, JsonModel.QuotesSymbol>>,
                    response: Response<LinkedHashMap<String, JsonModel.QuotesSymbol>>
            ) {
                // Replaces the whole map with the response body, which may be null. In that case
                // the next price event requests it again.
                symbolStatus = response.body()
            }

            override fun onFailure(call: Call<LinkedHashMap<String, JsonModel.QuotesSymbol>>, t: Throwable) {
                EventBus.getDefault().post("onApiFailure")
            }
        })
    }

    /**
     * Keyed by each item's own symbol field, not by the key of the pushed map. Entries are
     * overwritten but never removed.
     */
    var symbolData: LinkedHashMap<String, JsonModel.QuotationItem>? = LinkedHashMap()

    internal fun initSymbolData(models: LinkedHashMap<String, ArrayList<JsonModel.QuotationItem>>?) {
        // Only symbols listed in symbolStatus are copied. If symbolStatus is null, the method
        // returns; a listed symbol with no entry in models is skipped.
        symbolStatus?.keys?.forEach {
            // When one symbol's list holds several items with the same symbol, the last one stays
            // in symbolData.
            models?.get(it)?.forEach { model ->
                symbolData?.put(model.symbol, model)
            }
        } ?: return
    }

    internal val symbolEventListener = object : PresenceChannelEventListener {
        override fun onEvent(event: PusherEvent?) {
            try {
                // The status request is asynchronous. A price push that arrives while symbolStatus
                // is still null is dropped by initSymbolData.
                if (symbolStatus.isNullOrEmpty()) initSymbolStatus()

                when (event?.eventName) {
                    symbolEventName -> {
                        val data: LinkedHashMap<String, ArrayList<JsonModel.QuotationItem>>? =
                                Gson().fromJson(event.data, object : TypeToken<LinkedHashMap<String, ArrayList<JsonModel.QuotationItem>>>() {}.type)
                        initSymbolData(data)
                    }

                    symbolStatusEventName -> initSymbolStatus()
                }
                // Posted after every event handled without an exception, including status events
                // and events with other names. A parse failure skips it.
                EventBus.getDefault().post("onQuotesPriceChanged")
            } catch (e: Exception) {
                LogUtils.println("Socket ${event?.channelName};${event?.eventName};Exception => $e")
            }
        }

        override fun onSubscriptionSucceeded(channelName: String) {
            LogUtils.println("Socket $channelName onSubscriptionSucceeded => $channelName")
        }

        override fun onUsersInformationReceived(channelName: String, users: MutableSet<User>) {
            users.forEach {
                LogUtils.println("Socket onUsersInformationReceived => ${it.info}")
            }
        }

        override fun userSubscribed(channelName: String, user: User) {}
        override fun userUnsubscribed(channelName: String, user: User) {}

        override fun onError(message: String, e: Exception) {
            LogUtils.println("Socket onError => $message, $e")
        }

        override fun onAuthenticationFailure(message: String, e: Exception) {
            LogUtils.println("Socket PricePushM onAuthenticationFailure => $message, $e")
            reconnect()
        }
    }

    internal val messageEventListener = object : PrivateChannelEventListener {
        override fun onEvent(event: PusherEvent?) {
            LogUtils.println("Socket ${event?.channelName} => ${event?.data}")
            val message = Gson().fromJson(event?.data, JsonModel.ClientMessage::class.java)
            // A missing enable_client_message_badge field clears the badge flag.
            App.Message.enableBadge = message.enable_client_message_badge ?: false
            EventBus.getDefault().post("onMessageBadgeChanged")
        }

        override fun onSubscriptionSucceeded(channelName: String) {
            LogUtils.println("Socket $channelName onSubscriptionSucceeded => $channelName")
        }

        override fun onError(message: String, e: Exception) {
            LogUtils.println("Socket onError => $message, $e")
        }

        override fun onAuthenticationFailure(message: String, e: Exception) {
            LogUtils.println("Socket appEvent onAuthenticationFailure => $message, $e")
            reconnect()
        }
    }

    internal fun pusherConnect(csrfToken: String, socketToken: String) {
        val authorizer = HttpAuthorizer(socketAuthURL)
        authorizer.setHeaders(mapOf(
                "refer" to "client",
                "x-token" to csrfToken,
                "token" to socketToken,
        ))

        val options = PusherOptions().setAuthorizer(authorizer)
        options.setHost(socketURL)
        options.setWsPort(8443)
        options.setWssPort(8443)
        // Sets the library's own reconnection attempts to 0, leaving retries to the DISCONNECTED
        // and onError handlers, which call reconnect() and rotate hosts.
        options.setMaxReconnectionAttempts(0)

        LogUtils.println("Socket pusherConnect socketAuthURL => $socketAuthURL")
        LogUtils.println("Socket pusherConnect socketURL => $socketURL")

        val pusher = Pusher("YOUR_PUSHER_APP_KEY", options)
        pusher.connect(object : ConnectionEventListener {
            override fun onConnectionStateChange(change: ConnectionStateChange?) {
                LogUtils.println("Socket onConnectionStateChange => ${change?.currentState}")
                LogUtils.println("Socket onConnectionStateChange => $socketURL")
                when (change?.currentState) {
                    ConnectionState.CONNECTED -> {
                        try {
                            pusher.subscribePresence(symbolChannelName, symbolEventListener, symbolEventName, symbolStatusEventName)
                            // Guests get only the price channel. The private channel name carries
                            // the user's client_api_secret as a suffix.
                            if (!UserDataUtils.isGuest()) pusher.subscribePrivate("$messageChannelName.${UserDataUtils.model().client_api_secret}", messageEventListener, messageEventName)
                        } catch (e: Exception) {
                            reconnect()
                        }
                    }
                    // Only the client currently stored in the field triggers a retry, so a
                    // DISCONNECTED event from a replaced client does not start one.
                    ConnectionState.DISCONNECTED -> if (this@SocketUtils.pusher === pusher) reconnect()
                    else -> {}
                }
            }

            override fun onError(message: String?, code: String?, e: Exception?) {
                LogUtils.println("Socket onError=> $message, $code, $e")
                reconnect()
            }
        }, ConnectionState.ALL)
        // Any previous client is disconnected and then replaced, so the object holds at most one
        // client reference at a time.
        this.pusher?.disconnect()
        this.pusher = pusher
    }

    /**
     * 26 lowercase + 26 uppercase + 10 digits = 62 characters for the random request token.
     */
    private val tokenCharPool: List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')
}
