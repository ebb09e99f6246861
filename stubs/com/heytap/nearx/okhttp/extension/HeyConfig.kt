// Stand-in for the outside OkHttp extension's settings: what the HeyCenter of an OkHttpClient is built from.
package com.heytap.nearx.okhttp.extension

import android.content.Context
import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.common.iinterface.IUnexpectedCallback
import com.heytap.httpdns.HttpDnsOptions
import com.heytap.httpdns.allnet.AllnetDnsConfig
import com.heytap.httpdns.env.ApiEnv
import com.heytap.nearx.http.detector.DetectListener
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.trace.AppTraceConfig
import java.util.concurrent.ExecutorService

class HeyConfig @JvmOverloads constructor(
    val context: Context,
    val logLevel: LogLevel? = LogLevel.LEVEL_WARNING,
    val logHook: Logger.ILogHook? = null,
    val heyTapId: String? = null,
    val appId: String = "",
    val apiEnv: ApiEnv = ApiEnv.RELEASE,
    val httpDnsConfig: HttpDnsOptions = HttpDnsOptions(),
    val extDnsConf: AllnetDnsConfig = AllnetDnsConfig(false),
    val statConfig: HttpStatConfig = HttpStatConfig(),
    val iPv6Config: IPv6Config = IPv6Config(),
    val appTraceConfig: AppTraceConfig = AppTraceConfig(),
    val cloudProductId: String = "",
    val cloudArea: String = "",
    val channelId: String = "",
    val builderNum: String = "",
    val enableNetDetect: Boolean = false,
    val detectListener: DetectListener? = null,
    val threadPool: ExecutorService? = null,
    val defUserAgent: String? = null,
    val unexpectedCallback: IUnexpectedCallback? = null
) {
    override fun toString(): String =
        "HeyConfig(appId=$appId, apiEnv=$apiEnv, cloudProductId=$cloudProductId, cloudArea=$cloudArea, " +
            "enableNetDetect=$enableNetDetect, ipv6=${iPv6Config.useIpv6Switcher}, trace=${appTraceConfig.isEnabled()})"
}
