// Stand-in for the outside trace interceptor: sends a trace id on sampled requests and records their result.
package com.heytap.nearx.okhttp.trace

import com.heytap.common.Logger
import com.heytap.trace.TraceCenter
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class TraceInterceptor(private val logger: Logger, private val traceCenter: TraceCenter) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val traceId = traceCenter.newTraceId() ?: return chain.proceed(chain.request())
        val request = chain.request().newBuilder().header(TraceCenter.TRACE_HEADER, traceId).build()
        val start = System.currentTimeMillis()
        try {
            val response = chain.proceed(request)
            traceCenter.record(traceId, request.url.toString(), response.code, System.currentTimeMillis() - start, null)
            return response
        } catch (e: IOException) {
            logger.w("Trace", "request failed", e)
            traceCenter.record(traceId, request.url.toString(), -1, System.currentTimeMillis() - start, e)
            throw e
        }
    }
}
