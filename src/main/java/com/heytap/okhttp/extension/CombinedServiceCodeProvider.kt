/*
 * Answers CloudConfig's per-service config lookup when both IPv6 and trace configs are needed,
 * pairing each service's config code with -1.
 */
package com.heytap.okhttp.extension

import com.heytap.ipswitcher.config.IPv6ConfigService
import com.heytap.nearx.cloudconfig.api.ServiceCodeProvider
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.okhttp.trace.TraceConfigService
import com.heytap.trace.AppTraceConfig

/**
 * ServiceCode 特殊处理，同时需要对 ipv6Config 和 traceConfig　的code兼容
 * 仅用于 CloudConfigTask
 */
internal class CombinedServiceCodeProvider(
    private val ipv6Config: IPv6Config,
    private val appTraceConfig: AppTraceConfig
) : ServiceCodeProvider {
    /**
     * Matching is by exact class. Any service other than the two registered in CloudConfigTask
     * falls to the else branch.
     */
    override fun configInfo(service: Class<*>): Pair<String, Int> = when (service) {
        IPv6ConfigService::class.java -> ipv6Config.ipv6ConfigCode to -1
        TraceConfigService::class.java -> appTraceConfig.configCode() to -1
        else -> "" to -1
    }
}
