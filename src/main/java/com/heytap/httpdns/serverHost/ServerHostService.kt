/*
 * Walks the provider's server addresses and sends each a GET with encoded parameters. Each
 * response runs through the request's parser and validator, and the first accepted address is
 * reported back to the provider.
 */
package com.heytap.httpdns.serverHost

import com.heytap.common.Logger
import com.heytap.dns.DnsHelper
import com.heytap.httpdns.EnvConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Sends requests to the HTTP DNS server addresses the provider gives. */
class ServerHostService(
    envConfig: EnvConfig,
    private val logger: Logger,
    private val dnsHelper: DnsHelper?,
    private val provider: ServerHostProvider
) {
    /** The first result the request's validator accepts, else the last one parsed (null for none). */
    fun <T> sendRequest(request: ServerHostRequest<T>): T? {
        var result: T? = null
        // Without retry only the first address is tried; no addresses at all gives null.
        val hosts = provider.hosts().let { if (request.retry) it else it.take(1) }
        for (host in hosts) {
            result = request.parse(get(host, request))
            if (request.check(result)) {
                provider.onHostSuccess(host)
                return result
            }
        }
        // Example: two addresses that both give an empty list, rejected by a non-empty validator,
        // return the second empty list, not null.
        return result
    }

    private fun get(host: String, request: ServerHostRequest<*>): ServerHostResponse {
        val query = request.params.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        // The address must include its scheme. Without one, URL throws MalformedURLException, an
        // IOException, which ends in a failed response below.
        val url = "$host${request.path}?$query"
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            dnsHelper?.requestHeaders(url)?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            try {
                val code = connection.responseCode
                // Codes from 400 up read the error stream, which may be null and then gives a null
                // body; only 2xx counts as success.
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                val body = stream?.bufferedReader()?.use { it.readText() }
                ServerHostResponse(code in 200..299, connection.responseMessage, body)
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            logger.warn("ServerHostService", "request $url failed", e)
            ServerHostResponse(false, e.toString(), null)
        }
    }

    private companion object {
        const val TIMEOUT_MS = 10_000
    }
}
