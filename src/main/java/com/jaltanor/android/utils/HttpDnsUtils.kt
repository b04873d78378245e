/*
 * Routes host lookups through an HTTP DNS service and uses system DNS when that service has no IP.
 * The okHttpDns resolver serves OkHttp. shouldInterceptRequest lets a WebView fetch GET media by
 * the resolved IP: recursiveRequest swaps the URL host for that IP, keeps the name in the Host
 * header and follows redirects itself. WebViewTlsSniSocketFactory and verifyHost make TLS use that
 * name for SNI and certificate checks. Both entry points build the shared App.httpDns service
 * through init on first use.
 */
package com.jaltanor.android.utils

import android.net.SSLCertificateSocketFactory
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.alibaba.sdk.android.httpdns.HttpDns
import com.alibaba.sdk.android.httpdns.InitConfig
import com.jaltanor.android.App
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import java.net.URLConnection
import java.util.HashMap
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import okhttp3.Dns

object HttpDnsUtils {

    /** As many redirects as HttpURLConnection follows by itself. */
    private const val MAX_REDIRECTS = 20

    /**
     * Resolver for OkHttp. getIpByHostAsync can give null when the service has no answer yet, and
     * then the lookup goes to the system resolver. An IP string passed to InetAddress.getAllByName
     * is parsed, not looked up again.
     */
    val okHttpDns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            if (App.httpDns == null)
                HttpDnsUtils.init()

            val ip = App.httpDns?.getIpByHostAsync(hostname)
            return if (ip != null) {
                (InetAddress.getAllByName(ip).toList()).also {
                    LogUtils.println("HttpDns IP => $it for host => $hostname")
                }
            } else {
                LogUtils.println("HttpDns SYSTEM DNS for host => $hostname")
                Dns.SYSTEM.lookup(hostname)
            }
        }
    }

    /**
     * Gets the HttpDns service for the app, turns on HTTPS queries, cached IPs and expired IPs,
     * and stores the service in App.httpDns, which every other method here reads. Callers run it
     * when App.httpDns is null.
     */
    fun init() {

        with(
            InitConfig.Builder()
                .setEnableHttps(true)
                .setTimeout(10000)
                .setEnableCacheIp(true)
                .setEnableExpiredIp(true)
                .buildFor("YOUR_HTTPDNS_ACCOUNT_ID")
        ) {

            HttpDns.getService(App.instance, "YOUR_HTTPDNS_ACCOUNT_ID", "YOUR_HTTPDNS_SECRET_KEY")
                .also { httpDnsService ->
                    with(httpDnsService) {
                        setHTTPSRequestEnabled(true)
                        setCachedIPEnabled(true)
                        setExpiredIPEnabled(true)

                        App.httpDns = this
                    }
                }
        }
    }

    /**
     * Returns a response only for a GET over http or https whose content type names both a MIME
     * type and a charset, where the MIME type is image, audio or video. Every other case, a thrown
     * exception included, returns null so the WebView loads the request itself. For example,
     * image/png has no charset and is handed back, while image/svg+xml; charset=utf-8 is served
     * from here.
     */
    fun shouldInterceptRequest(request: WebResourceRequest?): WebResourceResponse? {
        if (App.httpDns == null)
            HttpDnsUtils.init()

        try {

            val scheme = request?.url?.scheme?.trim()
            val url = request?.url.toString()

            // A null scheme or method compares unequal, so a null request falls through to null.
            if ((scheme.equals("http", true) || scheme.equals("https", true)) && request?.method.equals("get", true)) {
                val connection = recursiveRequest(url, request?.requestHeaders ?: mapOf()) ?: run {
                    LogUtils.println("HttpDns => connection null")
                    return null
                }

                val headerFieldMap: MutableMap<String, String> = HashMap()
                val mime = getMime(connection.contentType)
                val charset = getCharset(connection.contentType)

                (connection as HttpURLConnection).also {
                    if (!mime.isNullOrEmpty() && !charset.isNullOrEmpty()) {
                        //if its stream
                        if (isBinaryRes(mime)) {
                            //construct header map
                            for (headerKey in it.headerFields.keys) {
                                headerFieldMap[headerKey] = it.getHeaderField(headerKey) ?: ""
                            }

                            // The connection stays open because the WebView reads the body from
                            // its input stream; only the paths that don't return disconnect.
                            return WebResourceResponse(mime, charset, it.inputStream).apply {
                                setStatusCodeAndReasonPhrase(it.responseCode, it.responseMessage)
                                responseHeaders = headerFieldMap
                            }
                        }
                    }
                    it.disconnect()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Sends the request to the resolved IP and follows 3xx responses by hand, at most
     * MAX_REDIRECTS of them. Only a non-redirect response comes back as a connection.
     */
    private fun recursiveRequest(path: String, headers: Map<String, String>, redirects: Int = 0): URLConnection? {
        try {
            val url = URL(path)
            val ip = App.httpDns?.getIpByHostAsync(url.host)
            return if (ip != null) {
                LogUtils.println("HttpDns IP => $ip  for host: $url")
                // The first match of the host text is replaced by the IP, so the socket goes to
                // the IP. The Host header set below keeps the name that the server, SNI and the
                // certificate check need. The host is used as a regex, so its dots match any
                // character.
                val connection: HttpURLConnection = URL(
                    path.replaceFirst(url.host.toRegex(), ip)
                ).openConnection() as HttpURLConnection

                //set headers
                for ((key, value) in headers) {
                    connection.setRequestProperty(key, value)
                }

                //important when resolve by httpdns ip
                connection.setRequestProperty("Host", url.host)
                connection.connectTimeout = 30000
                connection.readTimeout = 30000
                // Redirects are followed by hand, so each new location is resolved through HttpDns
                // and gets the same headers.
                connection.instanceFollowRedirects = false

                // Over HTTPS the URL holds an IP, so both the socket factory and the verifier read
                // the Host header to get the real name.
                if (connection is HttpsURLConnection) {
                    connection.sslSocketFactory = WebViewTlsSniSocketFactory(connection)
                    connection.hostnameVerifier = HostnameVerifier { hostname, session ->
                        verifyHost(connection, hostname, session)
                    }
                }

                val responseCode: Int = connection.responseCode
                if (needRedirect(responseCode)) {
                    // A request with any header whose key contains Cookie is not followed; null
                    // hands it back to the WebView.
                    if (containCookie(headers)) {
                        connection.disconnect()
                        return null
                    }

                    connection.getHeaderField("Location")?.also {
                        // A relative Location is resolved against the current URL, so a value
                        // starting with a slash keeps the current scheme and host.
                        val location = if (it.startsWith("http://") || it.startsWith("https://")) {
                            it
                        } else {
                            URL(path).let { oldURL ->
                                URL(oldURL, it).toString()
                            }
                        }

                        connection.disconnect()
                        // A redirect loop ends here, handing the request back to WebView.
                        return if (redirects < MAX_REDIRECTS) recursiveRequest(location, headers, redirects + 1) else null
                    }

                } else {
                    return connection
                }

                // Reached when a 3xx response has no Location header, as a 304 usually has.
                connection.disconnect()
                return null
            } else {
                // no httpdns ip, request by system
                LogUtils.println("HttpDns SYSTEM DNS for host => $url")
                return null
            }
        } catch (e: Exception) {
            // Any failure, from a malformed URL to a timeout, ends in null, and the WebView loads
            // the request itself.
            return null
        }
    }

    /**
     * Every code from 300 to 399 counts, 304 included.
     */
    private fun needRedirect(code: Int): Boolean {
        return code >= 300 && code < 400
    }

    /**
     * A case-sensitive substring test on keys, so Cookie and Set-Cookie match but cookie does not.
     */
    private fun containCookie(headers: Map<String, String>): Boolean {
        for (entry in headers.entries) {
            if (entry.key.contains("Cookie")) {
                return true
            }
        }
        return false
    }

    /**
     * Takes the text before the first semicolon, so image/png; charset=utf-8 gives image/png, and
     * a type without parameters comes back whole.
     */
    private fun getMime(contentType: String?): String? {
        return contentType?.split(";".toRegex())?.toTypedArray()?.get(0)
    }

    /**
     * Only the second segment is checked. For image/png; charset=utf-8 it is " charset=utf-8", and
     * the text after its first equals sign, utf-8, is returned. Any other parameter in that
     * position is returned the same way.
     */
    private fun getCharset(contentType: String?): String? {
        return if (contentType == null) {
            null
        } else {
            val dataArray: Array<String?> = contentType.split(";".toRegex()).toTypedArray()
            if (dataArray.size <= 1) {
                null
            } else {
                val charsetKeyValue: String? = dataArray[1]
                if (!charsetKeyValue!!.contains("=")) {
                    null
                } else {
                    charsetKeyValue.substring(charsetKeyValue.indexOf("=") + 1)
                }
            }
        }
    }

    private fun isBinaryRes(mime: String?): Boolean {
        return (mime != null) && (mime.startsWith("image")
                || mime.startsWith("audio") || mime.startsWith("video"))
    }

    /**
     * The Host header is set in recursiveRequest; without it the URL host, here the IP, is checked
     * instead.
     */
    private fun verifyHost(connection: HttpURLConnection, hostname: String, session: SSLSession): Boolean {
        // The connection targets an IP, so verify against the original host kept in the "Host" header.
        val hostnameVerifier: HostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
        val sniHost = connection.getRequestProperty("Host") ?: connection.getURL().host
        return hostnameVerifier.verify(sniHost, session)
    }

    /**
     * Builds the TLS socket for one connection and reads that connection's Host header, so SNI and
     * the hostname check use the name rather than the IP.
     */
    class WebViewTlsSniSocketFactory(connection: HttpsURLConnection) : SSLSocketFactory() {
        private val conn: HttpsURLConnection = connection

        @Throws(Exception::class)
        override fun createSocket(plainSocket: Socket, host: String, port: Int, autoClose: Boolean): Socket {
            // Use the original host from the "Host" header as the SNI host.
            var host = host
            val sniHost = conn.getRequestProperty("Host")
            if (sniHost != null) {
                host = sniHost
            }
            // The new TLS socket goes to the same address the plain socket reached, which is the
            // HttpDns IP.
            val address: InetAddress = plainSocket.getInetAddress()
            if (autoClose) {
                // we don't need the plainSocket
                plainSocket.close()
            }
            // create and connect SSL socket, but don't do hostname/certificate verification yet
            val factory = SSLCertificateSocketFactory.getDefault(0) as SSLCertificateSocketFactory
            // getDefault(0) sets no handshake timeout. The socket connects here, before SNI is
            // set, and the handshake waits until the session is read.
            val ssl = factory.createSocket(address, port) as SSLSocket

            // enable all supported protocols
            ssl.enabledProtocols = ssl.supportedProtocols

            // set up SNI before the handshake
            factory.setHostname(ssl, host)

            // now, verify the hostname
            val session: SSLSession = ssl.session
            // Reading ssl.session runs the handshake, so the certificate is checked against the
            // name only after SNI has been sent. A mismatch closes the socket and fails the
            // connection.
            if (!hostnameVerifier.verify(host, session)) {
                ssl.close()
                throw SSLPeerUnverifiedException("Cannot verify hostname: $host")
            }
            return ssl
        }

        /**
         * These empty lists and the null-returning overloads below leave the wrapping createSocket
         * as the only one that makes a socket.
         */
        override fun getDefaultCipherSuites(): Array<String> {
            return arrayOf()
        }

        override fun getSupportedCipherSuites(): Array<String> {
            return arrayOf()
        }

        override fun createSocket(host: String, port: Int): Socket? {
            return null
        }

        override fun createSocket(
            host: String,
            port: Int,
            localHost: InetAddress,
            localPort: Int
        ): Socket? {
            return null
        }

        override fun createSocket(host: InetAddress, port: Int): Socket? {
            return null
        }

        override fun createSocket(
            address: InetAddress,
            port: Int,
            localAddress: InetAddress,
            localPort: Int
        ): Socket? {
            return null
        }

        override fun createSocket(): Socket? {
            return null
        }

        /**
         * Set when the instance is built, before any createSocket call can use it.
         */
        private val hostnameVerifier: HostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

    }
}
