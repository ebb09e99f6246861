/*
 * Holds HTTP DNS settings fixed at construction, which the white-list and unit-set code read.
 */
package com.heytap.httpdns

/**
 * HTTP DNS settings: whether it is on, the region, the app's id and version, the operator group
 * (aug), whether unit sets are used, and the hosts white-listed before the server's list arrives.
 */
class HttpDnsOptions @JvmOverloads constructor(
    val enableHttpDns: Boolean = false,
    val region: String = "CN",
    val appId: String = "",
    val appVersion: String = "",
    val aug: String = "",
    val enableDnUnitSet: Boolean = true,
    val innerWhiteList: List<String> = emptyList()
) {
    fun isEnableHttpDns() = enableHttpDns

    /**
     * Upper-cases the region, so "cn" gives "CN".
     */
    fun regionCode() = region.uppercase()
}
