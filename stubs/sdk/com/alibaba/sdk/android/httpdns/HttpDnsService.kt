// A stand-in for the Aliyun HTTPDNS SDK (com.alibaba.sdk.android.httpdns), which no registry serves.
// Host names are resolved through java.net.InetAddress (the system resolver and its cache), so the
// HTTPS, cache and expired-IP switches have nothing to change.
package com.alibaba.sdk.android.httpdns

import java.net.Inet4Address
import java.net.InetAddress

class HttpDnsService internal constructor() {

    /** The first IPv4 address of host as text, or null when it cannot be resolved. */
    fun getIpByHostAsync(host: String): String? {
        return try {
            InetAddress.getAllByName(host).firstOrNull { it is Inet4Address }?.hostAddress
        } catch (e: Exception) {
            null
        }
    }

    fun setHTTPSRequestEnabled(enabled: Boolean) {
    }

    fun setCachedIPEnabled(enabled: Boolean) {
    }

    fun setExpiredIPEnabled(enabled: Boolean) {
    }
}
