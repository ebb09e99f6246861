// Stand-in for the outside client center: components, services, the IO pool, the DNS lookup chain and header hooks.
package com.heytap.nearx.taphttp.core

import android.content.Context
import com.bytedance.embedapplog.r
import com.heytap.common.DnsLookup
import com.heytap.common.Logger
import com.heytap.common.bean.DnsRequest
import com.heytap.common.bean.DnsResponse
import com.heytap.common.iface.IpPredicate
import com.heytap.common.iface.RequestHeaderHandle
import com.heytap.common.iface.ResponseHeaderInterceptor
import com.heytap.httpdns.dnsList.DnsIndex
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class HeyCenter(
    @get:JvmName("context") val context: Context,
    @get:JvmName("logger") val logger: Logger
) {
    private val components = ConcurrentHashMap<Class<*>, Any>()
    private val lookupInterceptors = CopyOnWriteArrayList<DnsLookup.Interceptor>()
    private val requestHeaderHandles = CopyOnWriteArrayList<RequestHeaderHandle>()
    private val responseHeaderInterceptors = CopyOnWriteArrayList<ResponseHeaderInterceptor>()

    fun getContext(): Context = context

    fun getLogger(): Logger = logger

    /** This center's components. */
    fun <T : Any> regComponent(clazz: Class<T>, component: T) {
        components[clazz] = component
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getComponent(clazz: Class<T>): T? = components[clazz] as T?

    /** Lookup interceptors run in the order they were added, then local DNS. */
    fun addLookupInterceptors(vararg interceptors: DnsLookup.Interceptor) {
        lookupInterceptors.addAll(interceptors)
    }

    fun addRequestHeaderHandle(handle: RequestHeaderHandle) {
        requestHeaderHandles.add(handle)
    }

    fun addResponseHeaderInterceptors(interceptor: ResponseHeaderInterceptor) {
        responseHeaderInterceptors.add(interceptor)
    }

    /** The headers every hook adds to a request for [url]. */
    fun requestHeaders(url: String): Map<String, String> =
        LinkedHashMap<String, String>().apply { requestHeaderHandles.forEach { putAll(it.handleRequestHeader(url)) } }

    /** Hands a response's headers to every hook. */
    fun handleResponseHeaders(url: String, headerGet: (String) -> String?) {
        responseHeaderInterceptors.forEach { it.handleResponseHeader(url, headerGet) }
    }

    @Throws(UnknownHostException::class)
    fun lookup(request: DnsRequest): DnsResponse =
        DnsLookup.Chains.RealChain(ArrayList(lookupInterceptors), 0, request).proceed(request)

    /** The addresses the lookup chain gives for [host] (port 80). */
    @Throws(UnknownHostException::class)
    fun lookup(host: String): List<InetAddress> {
        val addresses = lookup(DnsRequest("http://$host", DnsIndex(host, null))).ipList
            .map { it.getInetAddress() ?: InetAddress.getByName(it.getIp()) }
        if (addresses.isEmpty()) throw UnknownHostException(host)
        return addresses
    }

    companion object {
        /** The shared IO pool (daemon threads). */
        @JvmField
        val IOExcPool: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "hey-io").apply { isDaemon = true }
        }

        private val services = ConcurrentHashMap<Class<*>, Any>(
            mapOf(IpPredicate::class.java to IpPredicate { r.b0(it) || r.d0(it) })
        )

        /** Process-wide services. */
        @JvmStatic
        fun <T : Any> addService(clazz: Class<T>, service: T) {
            services[clazz] = service
        }

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> getService(clazz: Class<T>): T? = services[clazz] as T?
    }
}
