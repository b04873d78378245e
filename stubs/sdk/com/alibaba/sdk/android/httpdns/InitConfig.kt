// A stand-in for the Aliyun HTTPDNS SDK (com.alibaba.sdk.android.httpdns), which no registry serves:
// the start-up options, which the system resolver behind HttpDnsService does not need.
package com.alibaba.sdk.android.httpdns

class InitConfig private constructor() {

    class Builder {
        fun setEnableHttps(enable: Boolean) = this

        fun setTimeout(timeout: Int) = this

        fun setEnableCacheIp(enable: Boolean) = this

        fun setEnableExpiredIp(enable: Boolean) = this

        fun buildFor(accountId: String) = InitConfig()
    }
}
