/*
 * Holds the allnet switch, region, app credentials and statistics setup; AllnetDnsClient sends the
 * app id and signs with the secret.
 */
package com.heytap.httpdns.allnet

import com.heytap.nearx.taphttp.statitics.HttpStatConfig

/** Allnet HTTP DNS (for hosts off the white list): on/off, region, app credentials, statistics. */
class AllnetDnsConfig @JvmOverloads constructor(
    val enable: Boolean = false,
    val region: String = "CN",
    val appId: String = "",
    val appSecret: String = "",
    val statConfig: HttpStatConfig? = null
) {
    fun isEnabled() = enable
}
