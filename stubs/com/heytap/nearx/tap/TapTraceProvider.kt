// Stand-in for the outside trace settings of one product: the sample ratio its cloud config gives.
package com.heytap.nearx.tap

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.okhttp.trace.TraceConfigService
import java.util.concurrent.ConcurrentHashMap

class TapTraceProvider private constructor(val productId: String, val logger: Logger) {
    /** Percent of requests traced; none until the config gives a ratio. */
    @Volatile
    var sampleRatio: Int = 0
        private set

    fun attach(cloudConfig: CloudConfig) {
        cloudConfig.create(TraceConfigService::class.java).load().subscribeNext { rows ->
            rows.firstOrNull { it.name == "sampleRatio" }?.value?.toIntOrNull()?.let { sampleRatio = it }
        }
    }

    companion object {
        private val providers = ConcurrentHashMap<String, TapTraceProvider>()

        /** One provider per product, so the center's trace and the cloud config task share it. */
        @JvmStatic
        fun create(productId: String, logger: Logger): TapTraceProvider =
            providers.getOrPut(productId) { TapTraceProvider(productId, logger) }
    }
}
