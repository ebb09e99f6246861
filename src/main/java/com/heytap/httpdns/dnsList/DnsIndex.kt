package com.heytap.httpdns.dnsList

/** The host and port a lookup is for; a null port means 80. */
data class DnsIndex(val host: String, val port: Int?)
