// Stand-in for the outside helper object: IP literal checks and the policy default.
package com.bytedance.embedapplog

object r {
    private val ipv4 = Regex("""^((25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)\.){3}(25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)$""")

    /** The policy given, 0 (local DNS) for none. */
    @JvmStatic
    fun b(policy: Int?): Int = policy ?: 0

    /** True for an IPv4 literal. */
    @JvmStatic
    fun b0(ip: String?): Boolean = ip != null && ipv4.matches(ip)

    /** True for an IPv6 literal (optionally in brackets). */
    @JvmStatic
    fun d0(ip: String?): Boolean = ip != null && ip.contains(':') &&
        ip.trim('[', ']').all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' || it == ':' || it == '.' }

    /** The four bytes of an IPv4 literal. */
    @JvmStatic
    fun h0(ip: String): ByteArray = ip.split('.').map { it.toInt().toByte() }.toByteArray()
}
