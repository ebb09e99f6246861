/*
 * Collects one request's query parameters, parser and validator through chained calls that each
 * return the request.
 */
package com.heytap.httpdns.serverHost

/**
 * A GET of [path] on the HTTP DNS server. With [retry] every server address is tried until the
 * validator accepts the parsed result; otherwise only the first.
 */
class ServerHostRequest<T>(val path: String, val retry: Boolean) {
    /**
     * The query keeps insertion order; a repeated key replaces its value.
     */
    val params = LinkedHashMap<String, String>()
    var check: (T?) -> Boolean = { it != null }
        private set
    /**
     * Without a parser every result is null, which the default check rejects.
     */
    var parse: (ServerHostResponse?) -> T? = { null }
        private set

    fun validator(validator: (T?) -> Boolean) = apply { check = validator }

    fun parser(parser: (ServerHostResponse?) -> T?) = apply { parse = parser }

    fun param(key: String, value: String) = apply { params[key] = value }
}
