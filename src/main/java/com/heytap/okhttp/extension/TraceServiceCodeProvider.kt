/*
 * Supplies the trace config code with -1 for every service CloudConfig asks about, since only
 * TraceConfigService is registered with this provider.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.cloudconfig.api.ServiceCodeProvider
import com.heytap.trace.AppTraceConfig

/**
 * ServiceCodeProvider
 * 仅用于需要 traceConfig 的时候
 */
internal class TraceServiceCodeProvider(
    private val appTraceConfig: AppTraceConfig
) : ServiceCodeProvider {
    override fun configInfo(service: Class<*>): Pair<String, Int> =
        appTraceConfig.configCode() to -1
}
