// Stand-in for the outside DNS lookup request: the host and port, the URL, flags and extras the chain sets.
package com.heytap.common.bean

import com.heytap.httpdns.dnsList.DnsIndex
import java.util.concurrent.ConcurrentHashMap

class DnsRequest @JvmOverloads constructor(
    val url: String,
    val dnsIndex: DnsIndex,
    val useCache: Boolean = true
) {
    private val flags = ConcurrentHashMap.newKeySet<String>()
    private val extras = ConcurrentHashMap<String, String>()

    fun addFlag(flag: String) = flags.add(flag)

    fun hasFlag(flag: String) = flags.contains(flag)

    fun putExtra(key: String, value: String) {
        extras[key] = value
    }

    fun getExtra(key: String): String? = extras[key]
}
