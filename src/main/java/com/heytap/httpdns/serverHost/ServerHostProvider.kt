/*
 * Gives ServerHostService its address list and success callback, passing both to the handler when
 * there is one.
 */
package com.heytap.httpdns.serverHost

import com.heytap.httpdns.EnvConfig

/** The server addresses to try: the handler's order, or the env's setting as given. */
class ServerHostProvider private constructor(
    private val envConfig: EnvConfig,
    private val handler: ServerHostHandler?
) {
    fun hosts(): List<String> = handler?.serverHosts() ?: envConfig.serverUrls()

    fun onHostSuccess(host: String) {
        // Without a handler a success changes nothing, so the order stays fixed.
        handler?.onHostSuccess(host)
    }

    companion object {
        @JvmStatic
        fun create(envConfig: EnvConfig, handler: ServerHostHandler?) = ServerHostProvider(envConfig, handler)
    }
}
