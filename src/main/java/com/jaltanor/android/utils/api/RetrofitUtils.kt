package com.jaltanor.android.utils.api

import android.os.Handler
import android.os.Looper

import com.jaltanor.android.utils.HttpDnsUtils

import java.util.concurrent.TimeUnit

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitUtils {

    /**
     * The backend's cookies (the login's session cookie among them), kept while the app runs and
     * sent back with every matching request.
     */
    private val cookieJar = object : CookieJar {
        private val store = HashMap<String, Cookie>()

        @Synchronized
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            cookies.forEach { store["${it.domain}|${it.path}|${it.name}"] = it }
        }

        @Synchronized
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val now = System.currentTimeMillis()
            store.values.removeAll { it.expiresAt < now }
            return store.values.filter { it.matches(url) }
        }
    }

    /**
     * The one OkHttp client of the app. Hosts are resolved through HTTPDNS, which falls back to
     * the system DNS when it has no IP.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(HttpDnsUtils.okHttpDns)
            .cookieJar(cookieJar)
            .build()
    }

    /**
     * baseUrl must end in "/". The returned Retrofit shares the client's connections, threads and
     * cookies, with its own connect/read/write timeouts, and converts bodies with Gson. Callbacks
     * run on the main thread (Retrofit's default on a device, named here for every host).
     */
    fun getClient(baseUrl: String, timeoutSeconds: Int): Retrofit {
        val timeout = timeoutSeconds.toLong()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(
                client.newBuilder()
                    .connectTimeout(timeout, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .writeTimeout(timeout, TimeUnit.SECONDS)
                    .build()
            )
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
    }
}
