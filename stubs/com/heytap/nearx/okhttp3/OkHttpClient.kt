// Stand-in for the outside OkHttp fork's client: a small wrapper that hands its requests to okhttp3, with the
// host lookups and header hooks of the HeyCenter built from its HeyConfig, and one connection pool per host.
package com.heytap.nearx.okhttp3

import com.heytap.common.iinterface.UserAgentHelper
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.okhttp.extension.ConnectionEvictor
import com.heytap.okhttp.extension.HeyCenterFactory
import okhttp3.Call
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.util.concurrent.ConcurrentHashMap

class OkHttpClient private constructor(builder: Builder) {
    /** Null when the client was built without a HeyConfig. */
    val heyCenter: HeyCenter? = HeyCenterFactory.createCenter(builder, builder.heyConfig)
    private val pool = ConnectionPool()
    private val client: okhttp3.OkHttpClient

    init {
        val okBuilder = okhttp3.OkHttpClient.Builder()
        builder.interceptors().forEach { okBuilder.addInterceptor(it) }
        heyCenter?.let { center ->
            okBuilder.addInterceptor(HeaderHooks(center))
            okBuilder.dns(object : Dns {
                override fun lookup(hostname: String) = center.lookup(hostname)
            })
            ConnectionEvictor(this)
        }
        client = okBuilder.build()
    }

    fun newCall(request: Request): Call = pool.clientFor(request.url.host).newCall(request)

    fun connectionPool(): ConnectionPool = pool

    /** okhttp3 pools per client, so each host gets its own pool and can be evicted alone. */
    inner class ConnectionPool {
        private val clients = ConcurrentHashMap<String, okhttp3.OkHttpClient>()

        internal fun clientFor(host: String): okhttp3.OkHttpClient =
            clients.getOrPut(host) { client.newBuilder().connectionPool(okhttp3.ConnectionPool()).build() }

        /** Closes the host's idle pooled connections; the next request opens a new one. */
        fun evictByHost(host: String) {
            clients[host]?.connectionPool?.evictAll()
        }
    }

    /** Puts the center's request headers and User-Agent on each request and shows it the response headers. */
    private class HeaderHooks(private val center: HeyCenter) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val url = request.url.toString()
            val withHeaders = request.newBuilder()
            // okhttp3 takes no empty header name.
            center.requestHeaders(url).forEach { (name, value) -> if (name.isNotEmpty()) withHeaders.header(name, value) }
            if (request.header("User-Agent") == null) {
                UserAgentHelper.userAgent(center)?.let { withHeaders.header("User-Agent", it) }
            }
            val response = chain.proceed(withHeaders.build())
            center.handleResponseHeaders(url) { response.header(it) }
            return response
        }
    }

    class Builder {
        internal var heyConfig: HeyConfig? = null
            private set
        private val interceptors = mutableListOf<Interceptor>()

        fun interceptors(): MutableList<Interceptor> = interceptors

        fun addInterceptor(interceptor: Interceptor): Builder = apply { interceptors += interceptor }

        fun config(config: HeyConfig): Builder = apply { heyConfig = config }

        fun build(): OkHttpClient = OkHttpClient(this)
    }
}
