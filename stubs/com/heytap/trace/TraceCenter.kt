// Stand-in for the outside trace center: picks sampled requests, gives them a trace id header (HTTP DNS
// server requests too) and logs each traced request's result.
package com.heytap.trace

import com.heytap.dns.DnsHelper
import com.heytap.nearx.tap.TapTraceProvider
import java.util.UUID
import kotlin.random.Random

class TraceCenter(private val provider: TapTraceProvider) : DnsHelper {

    /** A trace id when this request is sampled, else null. */
    fun newTraceId(): String? =
        if (Random.nextInt(100) < provider.sampleRatio) UUID.randomUUID().toString() else null

    override fun requestHeaders(url: String): Map<String, String> =
        newTraceId()?.let { mapOf(TRACE_HEADER to it) } ?: emptyMap()

    fun record(traceId: String, url: String, code: Int, costMs: Long, error: Throwable?) {
        provider.logger.i("Trace", "${provider.productId} $traceId $url code=$code cost=${costMs}ms" +
            (error?.let { " error=$it" } ?: ""))
    }

    companion object {
        const val TRACE_HEADER = "traceId"
    }
}
