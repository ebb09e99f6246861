/*
 * Orders the env's server addresses so that the one that last answered, remembered in the shared
 * preferences, is tried first.
 */
package com.heytap.httpdns.serverHost

import com.heytap.httpdns.DeviceResource
import com.heytap.httpdns.DnsDao
import com.heytap.httpdns.EnvConfig
import com.heytap.httpdns.HttpDnsOptions
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/** The HTTP DNS server addresses from the env's setting, the one that last answered first. */
class ServerHostHandler(
    private val envConfig: EnvConfig,
    httpDnsConfig: HttpDnsOptions,
    private val deviceResource: DeviceResource,
    dnsDao: DnsDao,
    httpStat: HttpStatHelper?
) {
    fun serverHosts(): List<String> {
        val last = deviceResource.spConfig.getString(KEY_LAST_HOST, null)
        // The sort is stable, so [a, b, c] with b last answering gives [b, a, c]; with none stored
        // the order is unchanged.
        return envConfig.serverUrls().sortedByDescending { it == last }
    }

    fun onHostSuccess(host: String) {
        // Saved with apply, so the write completes in the background.
        deviceResource.spConfig.edit().putString(KEY_LAST_HOST, host).apply()
    }

    private companion object {
        const val KEY_LAST_HOST = "httpdns_last_server_host"
    }
}
