// A stand-in for the Aliyun HTTPDNS SDK (com.alibaba.sdk.android.httpdns), which no registry serves.
// There is no HTTPDNS account here: the service resolves through the system resolver.
package com.alibaba.sdk.android.httpdns

import android.content.Context

object HttpDns {
    fun getService(context: Context, accountId: String, secretKey: String): HttpDnsService = HttpDnsService()
}
